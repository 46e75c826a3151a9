/*
 * Returns the service information that ServiceInfoCollector's singleton reports, under body; the
 * request is ignored.
 */
package ctd.service.core;

import ctd.util.collect.ServiceInfoCollector;
import ctd.util.context.Context;

import java.util.Map;

public class ServiceInfoHandler implements Service {
	public void execute(Map<String, Object> request,
			Map<String, Object> response, Context ctx) {
		response.put("body", ServiceInfoCollector.instance().getServiceInfos());
	}
}
