/*
 * Exposes two RPC lookups that return a single personnel or organization record by id. Each gets
 * the mySessionFactory bean from the Spring context held by AppContextHolder and queries it
 * through a HibernateTemplate. Each returns the first matching row, or null when nothing matches
 * or any exception occurs; exceptions are printed to standard error.
 */
package ctd.service.remote;

import ctd.util.annotation.RpcService;
import ctd.util.AppContextHolder;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class BaseInfoRemoter {

	@SuppressWarnings({ "all" })
	@RpcService
	public Map<String, Object> getPersonnel(String id) {
		ApplicationContext wac = AppContextHolder.get();
		try {
			SessionFactory sf = (SessionFactory) wac
					.getBean("mySessionFactory");
			HibernateTemplate ht = new HibernateTemplate(sf);
			// The id binds to the single positional parameter, matched against personId.
			List<Map<String, Object>> ls = (List<Map<String, Object>>) ht.find("from SYS_Personnel where personId=?", id);
			if(ls.size()<=0){
				return null;
			}
			// The query sets no order, so with several matches which row comes first is not fixed.
			return ls.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings({ "all" })
	@RpcService
	public Map<String, Object> getOrganization(String id) {
		ApplicationContext wac = AppContextHolder.get();
		try {
			SessionFactory sf = (SessionFactory) wac
					.getBean("mySessionFactory");
			HibernateTemplate ht = new HibernateTemplate(sf);
			// The id is matched against organizCode; the same null-on-empty and null-on-error
			// handling as getPersonnel applies.
			List<Map<String, Object>> ls = (List<Map<String, Object>>) ht.find("from SYS_Organization where organizCode=?", id);
			if(ls.size()<=0){
				return null;
			}
			return ls.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
