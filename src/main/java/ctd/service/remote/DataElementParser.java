/*
 * Translates custom data-element identifiers to standard identifiers by querying RES_DataElement
 * through a HibernateTemplate built from the mySessionFactory bean. The single-name overload
 * returns the first StandardIdentify found, or null. The list overload returns a map from
 * CustomIdentify to StandardIdentify. Both return null for empty input or on any exception, which
 * is logged at error level.
 */
package ctd.service.remote;

import ctd.util.annotation.RpcService;
import ctd.util.AppContextHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class DataElementParser {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataElementParser.class);

	@RpcService
	@SuppressWarnings({ "unchecked" })
	public String parse(String name) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		ApplicationContext wac = AppContextHolder.get();
		try {
			SessionFactory sf = (SessionFactory) wac
					.getBean("mySessionFactory");
			HibernateTemplate ht = new HibernateTemplate(sf);
			List<String> ls = (List<String>) ht
					.find("select a.StandardIdentify from RES_DataElement a where a.CustomIdentify=?",
							name);
			// If several rows share the custom identifier, the first one returned by the query is
			// used.
			if (ls.size() <= 0) {
				return null;
			}
			return ls.get(0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}

	@RpcService
	@SuppressWarnings({ "unchecked" })
	public Map<String, String> parse(List<String> names) {
		if(names==null || names.size()==0){
			return null;
		}
		ApplicationContext wac = AppContextHolder.get();
		try {
			SessionFactory sf = (SessionFactory) wac
					.getBean("mySessionFactory");
			HibernateTemplate ht = new HibernateTemplate(sf);
			StringBuffer s = new StringBuffer();
			for(String name:names){
				// One placeholder per name: three names build ",?,?,?", and substring(1) leaves
				// "?,?,?" so each name binds to its own position.
				s.append(",").append("?");
			}
			String in = s.substring(1);
			List<Object[]> ls = (List<Object[]>) ht
					.find("select a.CustomIdentify,a.StandardIdentify from RES_DataElement a where a.CustomIdentify in("
							+ in + ")", names.toArray());
			// Names without a matching row are simply absent from the map. If two rows share a
			// CustomIdentify, the later put wins.
			Map<String,String> m = new HashMap<String,String>();
			for(Object[] ss:ls){
				// String.valueOf turns a null column into the text "null".
				m.put(String.valueOf(ss[0]), String.valueOf(ss[1]));
			}
			return m;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;
	}
}
