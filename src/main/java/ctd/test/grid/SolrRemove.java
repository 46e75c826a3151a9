/*
 * After a successful simple remove, deletes the matching document from the "core1" index by the
 * request's "pkey"; index errors are printed and leave the response unchanged.
 */
package ctd.test.grid;

import ctd.service.core.ServiceException;
import ctd.service.dao.SimpleRemove;
import ctd.util.context.Context;

import java.util.Map;

import wl.searchcore.helper.SolrHelper;

public class SolrRemove extends SimpleRemove {
	@Override
	public void doAfterExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		if(((Integer)res.get("x-response-code")).intValue() == 200){
			try {
				SolrHelper sh = new SolrHelper("core1");
				Object pkey = req.get("pkey");
				sh.remove(String.valueOf(pkey), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
