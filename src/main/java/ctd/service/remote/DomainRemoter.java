/*
 * Exposes the domain cache kept by DomainUtil over RPC so other nodes can load domains from the
 * configuration domain. Both map-returning methods build new HashMaps instead of handing out
 * DomainUtil's own map.
 */
package ctd.service.remote;

import ctd.domain.DomainBean;
import ctd.service.remote.base.DomainLoader;
import ctd.util.DomainUtil;
import ctd.util.annotation.RpcService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置域的应用域服务(configuration.domainLoader):应用域节点的DomainUtil由此取得域缓存
 */
public class DomainRemoter implements DomainLoader {

	/**
	 * SYS_DOMAIN中未停用的域
	 */
	@Override
	@RpcService
	public List<Map<String, Object>> getDomains() {
		return DomainUtil.query();
	}

	/**
	 * 配置域当前缓存的全部域
	 */
	@RpcService
	public Map<String, DomainBean> getAsyncDomains() {
		// The copy keeps callers from changing the shared map.
		return new HashMap<String, DomainBean>(DomainUtil.getAllDomains());
	}

	/**
	 * 有活节点的已知域
	 */
	@Override
	@RpcService
	public Map<String, DomainBean> getActiveDomainBeans() {
		Map<String, DomainBean> m = new HashMap<String, DomainBean>();
		// Active names with no entry among all known domains are skipped.
		for (String d : DomainUtil.getActiveDomains()) {
			if (DomainUtil.getAllDomains().containsKey(d)) {
				m.put(d, DomainUtil.getAllDomains().get(d));
			}
		}
		return m;
	}
}
