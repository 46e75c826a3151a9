/*
 * Builds the rows of a notification panel as label/value maps: a user row, a server date row, one
 * row per storage entry whose "notify" condition matches records, and a closing row. The entries
 * come from the first role's "storage" accredit list. Each entry's "exp" condition becomes an HQL
 * where clause and is counted in one Hibernate session, which is closed in finally. Module titles
 * and ids come from the app definition document, cached in a static map. A failure during counting
 * is logged, and the rows gathered so far still go out with code 200.
 */
package ctd.service.core;

import ctd.accredit.Role;
import ctd.accredit.User;
import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;
import ctd.accredit.result.AuthorizeResult;
import ctd.config.app.AppConfigController;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class GetNotifyInfo implements Service{
	private static final Logger LOGGER = LoggerFactory.getLogger(GetNotifyInfo.class);

	/**
	 * Filled on the first initNotifyData call and not refreshed after that; maps the text of each
	 * module's entryName init arg to its module element.
	 */
	private static HashMap<String,Element> modules;
	
	@Override
	public void execute(Map<String, Object> req,
			Map<String, Object> res, Context ctx) {
		int code = 200;
		String msg = "Success";
		User user = (User)ctx.get("user.instance");
		WebApplicationContext wac = (WebApplicationContext)ctx.get("$applicationContext");
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
		Session ss = null;
		List notify = new ArrayList();
		// These two rows are added before the try block, so they lead the list even when the
		// counting loop fails.
		initUserInfo(notify,ctx);
		initSystemInfo(notify,ctx);
		// Sum of the matched records over all entries; a zero sum fills in the placeholder row at
		// the end.
		int allNotifyEvent = 0;
		try{
			// Only the first role is read, for both the user row and the storage list.
			Role role = (Role)user.getRoles().get(0);
			AccreditList al = role.getAccreditList("storage");
			HashMap stores = al.containers();
			Set<String> entryNames = stores.keySet();
			ss = sf.openSession();
			for(String entryName : entryNames){
				// The "$others$" container key is skipped rather than authorized and counted.
				if(entryName.equals("$others$"))
					continue;
				AuthorizeResult r = al.authorize(entryName);
				int count = r.conditionCount();
				// An entry is counted only if authorizing it yields at least one condition and one
				// of them is named "notify".
				if(count>0){
					Condition c = r.getCondition("notify");
					if(c!=null){
						List o = (List)c.data().get("exp");
						long notifyCount = getNotifyCount(ss,entryName,o,ctx);
						if(notifyCount>0){
							allNotifyEvent = (int)(allNotifyEvent + notifyCount);
							HashMap<String,String> nt = initNotifyData(entryName,notifyCount);
							notify.add(nt);
						}
					}
				}
			}
		}catch (Exception e1) {
			e1.printStackTrace();
			LOGGER.error("loadMemberInfoFailed");
		}finally{
			if(ss!=null && ss.isOpen())
				ss.close();
		}
		HashMap<String,String> ui = new HashMap<String,String>();
		// With no pending records, the last row carries fixed label text. Otherwise an empty map
		// is still appended as the final element.
		if(allNotifyEvent==0){
			ui.put("eventName", "工作提醒");
			ui.put("eventValue","当前未有待办事件");
		}
		notify.add(ui);
		res.put("body", notify);
		res.put("x-response-code", code);
		res.put("x-response-msg", msg);
	}
	
	private HashMap<String, String> initNotifyData(String entryName,long count) {
		HashMap<String, String> nt = new HashMap<String, String>();
		// The cache is built once. "//module" matches module elements at any depth. Modules
		// without an entryName arg are left out, and a later module with the same entryName text
		// replaces an earlier one.
		if(modules==null){
			modules = new HashMap<String,Element>();
			Element apps = AppConfigController.instance().getDefineDoc().getRootElement();
			List<Element> ls = (List) apps.selectNodes("//module");
			for(Element m : ls){
				Element arg = (Element)m.selectSingleNode("initArgs/arg[@name='entryName']");
				if(arg!=null)
					modules.put(arg.getText(), m);
			}
		}
		Element m = modules.get(entryName);
		// An entry with no matching module yields an empty map, and execute still adds it to the
		// list.
		if(m!=null){
			nt.put("eventName", "<span style='font:bold 9pt arial!important;color:blue'>" + m.attributeValue("title") + "</span>");
			nt.put("eventValue","待处理事件数量 " + "<span style='font:bold 9pt arial!important;color:red'>" +  count + "</span> 条记录");
			// refModule carries the module id, so a client can open the module the count belongs
			// to.
			nt.put("refModule", m.attributeValue("id"));
		}
		return nt;
	}
	
	private long getNotifyCount(Session ss, String entryName,List notifyCnd,Context ctx) throws ExpException {
		
		StringBuffer hql = new StringBuffer();
		// The entry name is used as the HQL entity name; entry "X" with where clause "a=1" gives
		// "select count(*) from X where a=1".
		hql.append("select count(*) from ").append(entryName).append(" where ");
		String where = ExpRunner.toString(notifyCnd, ctx);
		hql.append(where);
		Query q = ss.createQuery(hql.toString());
		List ls = q.list();
		// count(*) returns a single Long row, and its first element is taken as the result.
		long max = (Long)ls.iterator().next();
		return max;
	}
	
	private void initUserInfo(List notify, Context ctx) {		
		User user = (User)ctx.get("user.instance");
		StringBuffer userInfo = new StringBuffer();
		// The user's manageUnit id is shown as its text from the "manageUnit" dictionary.
		String unit = user.get("manageUnit.id");
		Dictionary dic = Dictionaries.instance().getDic("manageUnit");
		userInfo.append(dic.getText(unit)).append(" ");
		userInfo.append("<span style='color:green'>").append(((Role)user.getRoles().get(0)).getRoleName()).append("</span> ");
		userInfo.append("<span style='color:#980878'>").append(user.getName()).append("</span>,欢迎你使用本系统");
		HashMap<String,String> ui = new HashMap<String,String>();
		ui.put("eventName", "基本信息");
		ui.put("eventValue", userInfo.toString());
		notify.add(ui);
	}

	private void initSystemInfo(List notify,Context ctx){
		HashMap<String,String> ui = new HashMap<String,String>();
		ui.put("eventName", "系统时间");
		ui.put("eventValue", ctx.value("server.date.date"));
		notify.add(ui);
	}
}
