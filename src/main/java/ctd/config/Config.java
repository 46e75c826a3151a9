package ctd.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 配置信息对象接口
 * 
 */
public interface Config extends Serializable, Sortable,Remotable {

	/**
	 * 获取对象标识
	 * 
	 * @return
	 */
	public String getId();
	
	/**
	 * 设置对象标识
	 * @param id
	 */
	public void setId(String id);
	
	/**
	 * 获取对象版本号
	 * 
	 * @return
	 */
	public long getVersion();

	/**
	 * 设置对象版本
	 * 
	 * @param v
	 */
	public void setVersion(long v);

	/**
	 * 设置对象属性
	 * 
	 * @param k
	 * @param v
	 */
	public void setProperty(String k, Object v);

	/**
	 * 获取对象属性
	 * 
	 * @param k
	 * @return
	 */
	public Object getProperty(String k);

	/**
	 * 获取对象属性，强制转型成制定对象
	 * 
	 * @param k
	 * @param cls
	 * @return
	 */
	public <T> T getProperty(String k, Class<T> cls);

	/**
	 * 获取所有对象属性
	 *
	 * @return
	 */
	public HashMap<String, Object> getProperties();
}
