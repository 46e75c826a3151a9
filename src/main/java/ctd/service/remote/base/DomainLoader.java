/*
 * Declares @RpcService lookups for active domain beans keyed by string and for domain records as
 * maps.
 */
package ctd.service.remote.base;

import ctd.domain.DomainBean;
import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface DomainLoader {
	@RpcService
	Map<String, DomainBean> getActiveDomainBeans();
	
	@RpcService
	List<Map<String,Object>> getDomains();
}
