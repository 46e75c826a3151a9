/*
 * RPC contract for pushing one MonitorInfoBean to the receiver.
 */
package ctd.monitor.service.remote;

import ctd.monitor.entity.MonitorInfoBean;
import ctd.util.annotation.RpcService;

public interface MonitorInfoService {
	
	@RpcService
	void uploadMonitorInfo(MonitorInfoBean mib);
}
