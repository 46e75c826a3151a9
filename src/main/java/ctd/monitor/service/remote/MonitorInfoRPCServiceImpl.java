/*
 * Receives monitor snapshots by RPC, as a direct upload or a subscribed message, and stores each
 * in MonitorInfoHolder.
 */
package ctd.monitor.service.remote;

import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.MonitorInfoHolder;
import ctd.util.annotation.RpcService;

public class MonitorInfoRPCServiceImpl implements MonitorInfoService {

	@Override
	@RpcService
	public void uploadMonitorInfo(MonitorInfoBean mib) {
		MonitorInfoHolder.setMonitorInfo(mib);
	}
	
	@RpcService
	public void onSubscribeMessage(Object mib){
		// A message that is not a MonitorInfoBean makes this cast throw.
		MonitorInfoHolder.setMonitorInfo((MonitorInfoBean)mib);
	}
}
