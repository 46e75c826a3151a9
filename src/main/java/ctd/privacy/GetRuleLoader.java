/*
 * Contract, exposed over RPC, for returning the privacy rule rows stored for a domain.
 */
package ctd.privacy;

import ctd.util.annotation.RpcService;

import java.util.List;
import java.util.Map;

public interface GetRuleLoader {
	@RpcService
	public List<Map<String,Object>> getRule(String domain);
}
