/*
 * Serializable configuration item with an id, named properties and a last-modified time; a
 * property can also be read back as a requested type.
 */
package ctd.controller;

import java.io.Serializable;
import java.util.HashMap;

public interface Configurable extends Serializable {

	String getId();//返回id
	
	void setId(String id);//设置id
	
	void setProperty(String propName, Object value);//设置属性
	
	Object getProperty(String propName);//返回属性
	
	@SuppressWarnings("unchecked")
	HashMap<String, Object> getProperties();//getProperties全用HashMap
	
	Long getlastModify();//最后修改
	
	void setLastModify(Long lastModify);//设置最后修改
	
	<T> T getProperty(String key, Class<T> valueType);//按指定类型返回属性
}
