/*
 * Packs a key request into a positional list and passes it to the subclass transport,
 * invokeRemote.
 */
package ctd.keyserver.invoker;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class Client {

	/**
	 * List order is entryName, rec, pkey only if non-empty, then the Context or Map; an obj of
	 * neither type adds nothing.
	 */
	public String remoteCall(String entryName,List<HashMap<String,String>> rec,String pkey,Object obj){
		List<Object> list = new ArrayList<Object>();
		list.add(entryName);
		list.add(rec);
		if(!StringUtils.isEmpty(pkey))
		 list.add(pkey);
		// 兼容Context和Map<String,Object>
		if (obj instanceof Context) {
			Context c = (Context) obj;
			@SuppressWarnings("unchecked")
			Context userCtx = (Context) c.getSubCtxs().get("user");			
			// Only the "user" sub-context is sent on.
			Context ctx = new Context();
			ctx.putCtx("user", userCtx);
			list.add(ctx);
		}
		if (obj instanceof Map<?, ?>)
			list.add(obj);

		return invokeRemote(list);
	}
	
	abstract protected String invokeRemote(List<?> requset);
	
}
