/*
 * Declares an @RpcService upload taking an object, file name and path.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

public interface FileUploadLoader {
	@RpcService
	void upload(Object obj, String fileName, String path);
}
