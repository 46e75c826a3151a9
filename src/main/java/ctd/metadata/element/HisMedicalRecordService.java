/*
 * Removes records that match a privacy rule from a query response. After the inherited query runs,
 * doAfterExec loads the rules from SYS_PrivacyRules with a null condition list and walks the
 * response "body" list. For each record it asks isFitler whether any rule matches, and it drops
 * matching records in place. The rules are read again on each call.
 */
package ctd.metadata.element;

import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.service.core.ServiceException;
import ctd.service.dao.SimpleQuery;
import ctd.util.context.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HisMedicalRecordService extends SimpleQuery{
	
	public HisMedicalRecordService(){
		
	}
	@Override
	public void doAfterExec(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ServiceException{
		// When the response has no body, nothing is filtered and no rules are loaded.
		if(res.get("body")!=null){
			SimpleDAO dao = new SimpleDAO("SYS_PrivacyRules", ctx);
			List cnd = null;
			QueryResult result = dao.find(cnd);
			List<Map<String, Object>> rules =  result.getRecords();
			
			List<Map<String, Object>>  body  = (List<Map<String, Object>>) res.get("body");
			// Removal goes through the iterator, so the list can shrink while it is being walked
			// without a ConcurrentModificationException.
			Iterator<Map<String, Object>>  it = body.iterator();
			while(it.hasNext()){
				Map<String, Object> record = it.next();
				if(isFitler(record,rules))
					it.remove();
			}
		}
		
	}
	/**
	 * Returns true at the first rule that matches. Rule 1 needs personName to equal content
	 * exactly, rule 2 does the same for workType2_text, and rule 3 needs sickContent to contain
	 * content. Other rule codes match nothing.
	 */
	private boolean isFitler(Map<String, Object>  data,List<Map<String, Object>> filters){
		for(Map<String, Object> filter:filters){
			// The rule value is turned into a string before parsing, so a numeric column and a
			// text column both work. A missing rule becomes "null", and parsing it throws
			// NumberFormatException.
			Integer rule =Integer.valueOf( String.valueOf(filter.get("rule")));
			String content = (String) filter.get("content");
			switch(rule){
			case 1:
				if(data.get("personName") != null && data.get("personName").equals(content))
					return true;
				break;
			case 2: 
				if(data.get("workType2_text") != null && data.get("workType2_text").equals(content))
					return true;
				break;
			case 3:
				// String.valueOf turns a missing sickContent into "null", so that text is searched
				// instead.
				if(String.valueOf(data.get("sickContent")).contains(content))
					return true;
				break;
			}
		}
		return false;
	}

}
