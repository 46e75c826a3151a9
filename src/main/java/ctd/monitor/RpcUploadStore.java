/*
 * Uploads this node's monitor information by one RPC call. An RpcException is logged with its
 * message and swallowed, so a failed upload never reaches the caller.
 */
package ctd.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ctd.monitor.entity.MonitorUploadStore;
import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;

/**
 * 将本节点的监控数据上传到配置域(configuration.monitorInfoRPCServiceImpl),供MonInfo、ActiveNodeQuery查看
 */
public class RpcUploadStore implements MonitorUploadStore {
	private static final Logger LOGGER = LoggerFactory.getLogger(RpcUploadStore.class);

	@Override
	public void uploadAll() {
		try {
			// The bean is fetched at call time, so each upload sends the information as it is
			// then.
			Client.rpcInvoke("configuration.monitorInfoRPCServiceImpl", "uploadMonitorInfo",
					new Object[] { MonitorInfoUtil.getCurrentMonitorInfoBean() });
		} catch (RpcException e) {
			LOGGER.error("monitor info upload failed:" + e.getMessage());
		}
	}
}
