/*
 * Loads privacy rule rows for a domain from SYS_PrivacyRules. It opens a Hibernate session from
 * the mySessionFactory bean, builds a context for the system user and an equality condition on
 * domain, and returns the records found.
 */
package ctd.privacy;

import ctd.account.AccountCenter;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;

public class GetRuleRemoter implements GetRuleLoader {
	private static String Rule = "SYS_PrivacyRules";

	@Override
	@RpcService
	public List<Map<String,Object>> getRule(String domain){
		ApplicationContext wac = AppContextHolder.get();
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		Session ss = null;
		List<Map<String,Object>> list = null;
		try{
			ss = sf.openSession();
			SimpleDAO dao = new SimpleDAO(ss, Rule, createContext());
			List cnd = getQuertCnd("domain", domain);
			list = dao.find(cnd).getRecords();

		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (ss != null && ss.isOpen()){
				ss.close();
			}
		}
		return list;
	}

	private Context createContext() {
		Context ctx = ContextUtils.getContext();
		try {
			// Stores the first role token of the user system under $userRoleToken through
			// ContextUtils.
			ContextUtils.put("$userRoleToken", AccountCenter.getUser("system")
					.getUserRoleTokens().iterator().next());
			return ctx;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the nested list ["eq", ["$", key], ["s", value]], for example ["eq", ["$","domain"],
	 * ["s","d1"]] for domain d1.
	 */
	private List getQuertCnd(String key, String value) throws Exception {
		List<Object> field = new ArrayList<Object>();
		field.add("$");
		field.add(key);
		List<Object> str = new ArrayList<Object>();
		str.add("s");
		str.add(value);
		List<Object> cnd = new ArrayList<Object>();
		cnd.add("eq");
		cnd.add(field);
		cnd.add(str);
		return cnd;
	}
}
