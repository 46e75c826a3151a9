package ctd.bshiip;

/**
 *HIP平台常量类 
 *
 */
public class PlatformHipConstant {

	/**
	 * 消息体options属性type定义
	 */
	public static final String OPTIONTYPE="sender";
	
	/**
	 * 消息体options属性sender值定义
	 */
	public static final String SENDER="bship-mdm";
}
