/*
 * Reports online users from OnlineUserInfoCollector: op "count" returns the amount, an empty op
 * returns the user list, and any other op leaves body unset.
 */
package ctd.service.core;

import ctd.util.collect.OnlineUserInfoCollector;
import ctd.util.context.Context;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OnlineHandler implements Service{

	@Override
	public void execute(Map<String,Object> req,Map<String,Object> res,Context ctx) {
			String op = (String)req.get("op");
			if(!StringUtils.isEmpty(op)){
				if(op.equals("count")){
					res.put("body", OnlineUserInfoCollector.instance().getOnlineUsersAmount());
				}
			}else{
				res.put("body", OnlineUserInfoCollector.instance().getOnlineUsers());
			}
	}
}
