/*
 * Declares two RPC upload methods, each taking a list of record maps and returning a Boolean
 * result.
 */
package ctd.service.remote.base;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface QualityDataUpload {
	@RpcService
	public Boolean uploadData(List<Map<String, Object>> mongo);
	
	@RpcService
	public Boolean uploadUnFinishData(List<Map<String, Object>> mongo);
}
