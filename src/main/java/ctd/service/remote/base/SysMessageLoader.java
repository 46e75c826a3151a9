/*
 * Declares an @RpcService call sending a message between two users.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

public interface SysMessageLoader {
	@RpcService
	void sendMessage(String sendUser, String receiveUser, String message);
}
