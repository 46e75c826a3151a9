/*
 * Declares @RpcService user operations: storing and loading a photo as an untyped Object, fetching
 * a User by name, details or roles by id or name, and creating, updating, finding and logging off
 * users as maps.
 */
package ctd.service.remote.base;

import ctd.accredit.User;
import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface UserLoader {
	
	@RpcService
	void uploadUserPhoto(String userId, Object photo);
	
	@RpcService
	Object loadUserPhoto(String userId);
	
	@RpcService
	User getUser(String name);
	
	@RpcService
	Map<String, Object> getUserById(String idOrName) ;
	
	@RpcService
	String getRolesById(String idOrName) ;
	
	@RpcService
	Map<String,Object> createUser(Map<String,Object> user);
	
	@RpcService
	Map<String,Object> updateUser(Map<String,Object> user);
	
	@RpcService
	List<Map<String, Object>> find(Map<String,Object> parm);
	
	@RpcService
	List<Map<String, Object>> find(List<Object> ids);
	
	@RpcService
	Map<String, Object> logoff(List<Object> ids);
}
