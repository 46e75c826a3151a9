/*
 * Ends the web session taken from the context, ignoring the IllegalStateException an already
 * invalidated session throws; res is left unchanged.
 */
package ctd.service.core;

import ctd.util.context.Context;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class LogonOut implements Service{

	@Override
	public void execute(Map<String,Object> req,Map<String,Object> res,Context ctx) {
		HttpSession session =(HttpSession)ctx.get("$webSession");
		try{
			session.invalidate();
		}catch(IllegalStateException e){
			//session already invalidated, nothing to do
		}
	}

}
