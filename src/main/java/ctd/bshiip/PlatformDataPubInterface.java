package ctd.bshiip;

/**
 * 该接口提供给上层应用来使用，可对系统平台更新的数据进行分发
 *
 */
public interface PlatformDataPubInterface {
	
	/**
	 * 从平台更新人员信息后，可分发出去
	 * 
	 * @param data
	 */
	public void pubPersonnelData(Object data,String type);
	
	/**
	 * 从平台更新人员注销信息后，可分发出去
	 * 
	 * @param personnellId
	 */
	public void pubPersonnelLogoff(String personnellId);
	
	/**
	 * 从平台更新用户信息后，可分发出去
	 * 
	 * @param operatorInfo
	 */
	public void pubUserData(Object operatorInfo,String type);
	
	/**
	 * 从平台更新人员属性信息后，可分发出去
	 * 
	 * @param data
	 */
	public void pubUserPropData(Object data,String type);
	
	/**
	 * 从平台更新人员属性注销信息后，可分发出去
	 * 
	 * @param data
	 */
	public void pubUserPropLogoff(Object data);

	
	/**
	 * 从平台更新机构和科室更新信息后，可分发出去
	 * 
	 * @param data
	 */
	public void pubOrganizationOrOfficeData(Object data,String type);
	
	/**
	 * 从平台更新机构和科室注销信息后，可分发出去
	 * 
	 * @param data
	 */
	public void pubOrganizationOrOfficeLogoff(Object data);
	
}
