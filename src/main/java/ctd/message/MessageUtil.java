package ctd.message;

import com.google.common.collect.Maps;

import ctd.account.UserRoleToken;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.service.remote.base.UserLoader;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.converter.ConversionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends and queries SYS_MESSAGE rows. Receiver ids take the form "domain.userId".
 */
public class MessageUtil {
	private static MessageUtil messageUtil;

	private MessageUtil() {
	}

	public static MessageUtil getInstance() {
		if (messageUtil == null) {
			messageUtil = new MessageUtil();
		}
		return messageUtil;
	}

	private static final Logger LOGGER = LoggerFactory
			.getLogger(MessageUtil.class);

	/**
	 * 发送消息主方法
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void createMessage(Map<String, Object> req, Map<String, Object> res,
							  Context ctx) {

		// body must be a HashMap because it is cloned below. RECEIVER_USERS, RECEIVER_ROLES and
		// RECEIVER_UNITS must all be present, and an empty string means none. PERIOD is converted
		// to a Date in place.
		HashMap<String, Object> ob = (HashMap<String, Object>) req.get("body");
		ob.put("PERIOD", ConversionUtils.convert(ob.get("PERIOD"), Date.class));
		// 要发送的用户
		Map<String, List<String>> domainUser = new HashMap<String, List<String>>();

		Set<String> users = new HashSet<String>();
        //筛选出不重复的用户域信息
		if (!ob.get("RECEIVER_USERS").equals("")) {
			// Comma-separated "domain.userId" entries. The set drops duplicates.
			String[] us = ((String) ob.get("RECEIVER_USERS")).split(",");
			users.addAll(Arrays.asList(us));
		}
		// "allUsers" adds every user id from getUserList and skips role and unit selection.
		// getUserList reads neither req nor ctx, so the nulls are accepted.
		if (users.contains("allUsers")) {
			HashMap<String, Object> allUsers = new HashMap<String, Object>();
			getUserList(null, allUsers, null);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> allUser = (List<Map<String, Object>>) allUsers
					.get("body");
			for (Map<String, Object> m : allUser) {
				users.add(S.obj2String(m.get("id")));
			}
			users.remove("allUsers");
		} else {
			if (!ob.get("RECEIVER_ROLES").equals("")) {
				String role = S.obj2String(ob.get("RECEIVER_ROLES"));
				users.addAll(getUsersByRole(role));
			}

			if (!ob.get("RECEIVER_UNITS").equals("")) {
				String unit = S.obj2String(ob.get("RECEIVER_UNITS"));
				users.addAll(getUsersByUnit(unit));
			}
		}

		// Removed so that sendMessage's putAll(parms) cannot overwrite each receiver's own
		// RECEIVER_USERS value.
		ob.remove("RECEIVER_USERS");
		for (String u : users) {
			// Each entry must contain a "."; "G.u1" gives domain G and user u1. Any later segments
			// are ignored.
			String domain = u.split("\\.")[0];
			String userId = u.split("\\.")[1];
			if (!domainUser.containsKey(domain)) {
				domainUser.put(domain, new ArrayList<String>());
			}
			List<String> list = domainUser.get(domain);
			list.add(userId);
			users.add(u);
		}

        // The current domain saves its rows locally. Each other domain gets a remote call to
        // "<domain>.sysMessageLoader" sendMessage with the same arguments.
        for(String domain : domainUser.keySet()){
            if(getCurrentDomain().equals(domain)){
                sendMessage(domainUser.get(domain),
                        S.obj2String(ob.get("SUBJECT")),
                        S.obj2String(ob.get("CONTENT")), ob);
            }else{
                try {
                	// Shallow copy, so removing SENDER affects only the remote payload. The local
                	// send still carries SENDER.
                	HashMap<String, Object> data=(HashMap<String, Object>) ob.clone();
                    data.remove("SENDER");
                    // rpcInvoke is called reflectively with the class as receiver. A failure is
                    // logged and the remaining domains are still sent.
                    Class c = Class.forName("ctd.net.rpc.Client");
                    Method m = c.getMethod("rpcInvoke", new Class[]{
							String.class, String.class, Object[].class});
					m.invoke(c, domain + ".sysMessageLoader", "sendMessage",
							new Object[] { domainUser.get(domain),
									S.obj2String(data.get("SUBJECT")),
									S.obj2String(data.get("CONTENT")), data });
				} catch (Exception e) {
					LOGGER.error(e.getMessage(),e);
				}
            }
        }
	}

	/**
	 * 获取用户信息，当前用户是否有未读短息
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void showMessage(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// flag is 1 when the current user has at least one unread, undeleted message, and num
		// holds the count. On failure res is left unchanged.
		int flag = 0;
		UserRoleToken token = UserRoleToken.getCurrent();
		String uid = token.getUserId();
		Session ss = (Session) ctx.get("$dbSession");
		Query q = ss
				.createQuery("select count(*) from SYS_MESSAGE where READFLAG=0 and RECEIVER_USERS = ? and DELFLAG=0");
		q.setString(0, uid);
		try {
			long count = (Long) q.list().get(0);
			if (count > 0) {
				flag = 1;
			}
			res.put("flag", flag);
			res.put("num", count);
		} catch (Exception e) {
			LOGGER.error("show message error!", e);
		}
	}

	/**
	 * 我的工作台，待办信息数
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void treeNum(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		UserRoleToken token = UserRoleToken.getCurrent();
		String uid = token.getUserId();
		Session ss = (Session) ctx.get("$dbSession");
		// Unread messages are counted twice: without BACKLOG, and with BACKLOG.
		Query q = ss
				.createQuery("select count(*) from SYS_MESSAGE where READFLAG=0 and RECEIVER_USERS = ? and BACKLOG is null and DELFLAG=0");
		q.setString(0, uid);
		res.put("message", q.list().get(0));
		q = ss.createQuery("select count(*) from SYS_MESSAGE where READFLAG=0 and RECEIVER_USERS = ? and BACKLOG is not null and DELFLAG=0");
		q.setString(0, uid);
		res.put("backlog", q.list().get(0));
	}

	/**
	 * 阅读消息
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void readMessage(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		Session ss = (Session) ctx.get("$dbSession");
		// messageId must be an Integer. The READFLAG change on the loaded entity is written by the
		// session on flush.
		Integer messageId = (Integer) req.get("messageId");
		HashMap<String, Object> o = (HashMap<String, Object>) ss.get(
				"SYS_MESSAGE", messageId);
		o.put("READFLAG", 1);
		showMessage(req, res, ctx);
	}

	/**
	 * 删除消息 type=3:管理员删除     type=4:物理删除     其他:逻辑删除
	 * @param req
	 * @param res
	 * @param ctx
	 */
	public void deleteMessages(Map<String, Object> req,
			Map<String, Object> res, Context ctx) {
		// type "4" deletes rows, "3" sets SYS_DELFLAG, and any other value sets DELFLAG. Each id
		// passes through Long.parseLong, so a non-numeric id throws before any query is built.
		String type = req.get("type").toString();
		List<Integer> list = (List<Integer>) req.get("messageId");
		String hql = "";
		Query q;
		// 只拼接数字id
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				hql = hql + Long.parseLong(String.valueOf(list.get(i)));
			} else {
				hql = hql + "," + Long.parseLong(String.valueOf(list.get(i)));
			}
		}
		Session ss = (Session) ctx.get("$dbSession");
		if (type.equals("4")) {
			q = ss.createQuery("delete SYS_MESSAGE where ID in ("
					+ hql + ")");
		} else if (type.equals("3")) {
			q = ss.createQuery("update  SYS_MESSAGE set SYS_DELFLAG=1 where ID in ("
					+ hql + ")");
		} else {
			q = ss.createQuery("update  SYS_MESSAGE set DELFLAG=1 where ID in ("
					+ hql + ")");
		}
		q.executeUpdate();
		showMessage(req, res, ctx);
	}

	/**
	 * 保存消息方法，在rpc发消息时不用上下文。
	 * @param receiver
	 * @param title
	 * @param content
	 * @param parms
	 */
	@RpcService
	public void sendMessage(List<String> receiver, String title,
						   String content, Map<String, Object> parms) {

		// Returns without opening a session when there are no receivers.
		if(receiver==null||receiver.size()==0)
			return;

		SessionFactory sf=(SessionFactory)AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
		Session ss=null;
		try{
			ss=sf.openSession();
			// One transaction covers all receivers, so any failure rolls back every row.
			Transaction tc=ss.beginTransaction();
			for(String re : receiver){
				HashMap<String, Object> ob = new HashMap<String, Object>();
				ob.put("RECEIVER_USERS", re);
				ob.put("SUBJECT", title);
				ob.put("CONTENT", content);
				ob.put("SENDDATE", new Date());
				ob.put("READFLAG", 0);
				ob.put("DELFLAG", 0);
				ob.put("SYS_DELFLAG", 0);
				// parms is applied last, so its keys override the defaults set above.
				ob.putAll(parms);
				ss.save("SYS_MESSAGE", ob);
			}
			tc.commit();
		}catch(Exception e){
			if(ss!=null)
				ss.getTransaction().rollback();
			LOGGER.error(e.getMessage(),e);
		}finally{
			if(ss!=null && ss.isOpen())
				ss.close();
		}
	}

	/**
	 * 获取发消息用户列表，全部和部分
	 * @param req
	 * @param res
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	public void getUserList(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// Produces one row per user per role, with id "domain.userId", the form createMessage
		// splits. If the dictionary fails to load, the raw domain serves as its text.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Dictionary domainDic = null;
		try {
			domainDic = DictionaryController.instance().get(
					"platform.reg.dictionary.domain");
		} catch (Exception e) {
			LOGGER.error("get domain dictionary error!");
		}
		UserLoader loader = (UserLoader) AppContextHolder
				.getBean("platform.userLoader");
		List<Map<String, Object>> list = loader.find(new HashMap<String, Object>());
		for (Map<String, Object> m : list) {
			List<Map<String, Object>> roles = (List<Map<String, Object>>) m
					.get("roles");
			for (Map<String, Object> role : roles) {
				Map<String, Object> user = new HashMap<String, Object>();
				user.put("userId", m.get("id"));
				user.put("name", m.get("name"));
				user.put("role",S.obj2String( role.get("roleId")));
				String domain = S
						.obj2String(role.get("domain"));
				user.put("domain", domain);
				user.put("domain_text", domainDic == null ? domain : domainDic
						.getText(domain));
				user.put("id", domain + "." + m.get("id"));
				result.add(user);
			}
		}
		res.put("body", result);
	}

	/**
	 * 获取未注销的用户列表
	 * @param req
	 * @param res
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	public void getUserListByMessage(Map<String, Object> req,
			Map<String, Object> res, Context ctx) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		Dictionary domainDic = null;
		try {
			domainDic = DictionaryController.instance().get(
					"platform.reg.dictionary.domain");
		} catch (Exception e) {
			LOGGER.error("get domain dictionary error!");
		}
		UserLoader loader = (UserLoader) AppContextHolder
				.getBean("platform.userLoader");
		// Same output as getUserList, but only users whose logoff is "0".
		Map<String,Object> params=Maps.newHashMap();
		params.put("logoff","0");
		List<Map<String, Object>> list = loader.find(params);
		for (Map<String, Object> m : list) {

			List<Map<String, Object>> roles = (List<Map<String, Object>>) m
					.get("roles");
			for (Map<String, Object> role : roles) {
				Map<String, Object> user = new HashMap<String, Object>();
				user.put("userId", m.get("id"));
				user.put("name", m.get("name"));
				user.put("role", S.obj2String(role.get("roleId")));
				String domain = S.obj2String(role.get("domain"));
				user.put("domain", domain);
				user.put("domain_text", domainDic == null ? domain : domainDic
						.getText(domain));
				user.put("id", domain + "." + m.get("id"));
				result.add(user);
			}
		}
		res.put("body", result);
	}

	/**
	 * 通过roleId获取用户
	 * @param roles
	 * @return
	 */
	private Set<String> getUsersByRole(String roles) {
		String[] r = roles.split(",");
		Set<String> userSet = new HashSet<String>();
		UserLoader loader = (UserLoader) AppContextHolder
				.getBean("platform.userLoader");
		for (String role : r) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("roleId", role);
			List<Map<String, Object>> list = loader.find(map);
			for (Map<String, Object> m : list) {
				// The domain is the role id's prefix: role "G.admin" yields "G." plus the user id.
				userSet.add(role.split("\\.")[0]+"."+m.get("id"));
			}
		}
		return userSet;
	}

	/**
	 * 根据机构获取用户
	 * @param units
	 * @return
	 */
	private Set<String> getUsersByUnit(String units) {
		String[] u = units.split(",");
		Set<String> userSet = new HashSet<String>();
		UserLoader loader = (UserLoader) AppContextHolder
				.getBean("platform.userLoader");
		for (String unit : u) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Each unit must be "domain.unitId". Users are looked up by both parts.
			String domain=unit.split("\\.")[0];
			map.put("manageUnitId", unit.split("\\.")[1]);
			map.put("domain", domain);
			List<Map<String, Object>> list = loader.find(map);
			for (Map<String, Object> m : list) {
				userSet.add(domain+"."+m.get("id"));
			}
		}
		return userSet;
	}

	/**
	 * 获取当前机构域
	 * @return
	 */
	private String getCurrentDomain() {
		// Same fallback as DomainUtil.init: the application name, else the config server name.
		String CurDmain=AppContextHolder.getName();
		if(StringUtils.isEmpty(CurDmain))
			CurDmain=AppContextHolder.getConfigServerName();
		return CurDmain;
	}
	
	

}
