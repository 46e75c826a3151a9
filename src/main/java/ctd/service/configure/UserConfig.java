/*
 * Dispatches user-account requests by the "op" key to load, create, update, remove or
 * profile-change handlers, each writing a "code", "msg" and optional "body" into the response map.
 * Create and update share one path: checkData validates the request body against the user schema,
 * then saveOrUpdate hashes the password, persists through UserUtilService, reloads dictionaries
 * and the cached user, and publishes the change when a "platformDataPub" bean exists. Create and
 * remove then set the matching SYS_Personnel row's logoff flag through the Hibernate session the
 * context carries under "$dbSession", which doLoad also reads.
 */
package ctd.service.configure;

import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.bshiip.PlatformDataPubInterface;
import ctd.controller.watcher.WatchHelper;
import ctd.dao.exception.DataAccessException;
import ctd.dictionary.DictionaryController;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.MD5StringUtil;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.validator.ValidateException;
import ctd.validator.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * @desc 用户服务类
 */
public class UserConfig extends DBService {

	public UserConfig() {
		// Enables the transaction support inherited from DBService; changePerson and doLoad roll
		// back the context session's transaction when their query fails.
		transactionSupport = true;
	}

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// Only a missing or empty op gets code 401; an unrecognised non-empty op falls through
		// every branch and leaves the response untouched.
		String cmd = (String) req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			int code = 401;
			String msg = "op missing";
			setCode(res, code, msg, null);
			return;
		}
		if (cmd.equals("loaddata")) {
			doLoad(req, res, ctx);
		} else if (cmd.equals("create")) {
			doSave(req, res, ctx);
		} else if (cmd.equals("update")) {
			doUpdate(req, res, ctx);
		} else if (cmd.equals("remove")) {
			doRemove(req, res, ctx);
		} else if (cmd.equals("changeValue")) {
			changeValue(req, res, ctx);
		}
	}

	/**
	 * 修改用户资料
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	private void changeValue(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// The body is passed to UserUtilService.updateUserProfile as is; a true result becomes
		// code 200 and a false one code 500.
		Map<String, Object> data = (Map<String, Object>) req.get("body");
		boolean result = UserUtilService.updateUserProfile(data);
		if (result) {
			setCode(res, 200, "success", null);
		} else {
			setCode(res, 500, "changeValue failure", null);
		}
	}

	/**
	 * 保存
	 */
	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {

		// 校验数据
		Map<String, Object> rec = checkData(req, res, ctx);
		// checkData has already written the error code into res when it returns null.
		if (rec == null) {
			return;
		}
		String id = (String) rec.get("id");
		// The pattern accepts one or more letters, digits, underscores or hyphens, so "u-01"
		// passes while "u.01" or "u 01" is rejected with code 405.
		if (!id.matches("[\\w-]+")) {
			int code = 405;
			String msg = "工号只能由数字、字母、_、- 组成！";
			setCode(res, code, msg, null);
			return;
		}
		// checkUser returns false when the id is already taken, which is reported as code 550
		// before any role is examined.
		boolean f = UserUtilService.checkUser(id, ctx);
		if (!f) {
			int code = 550;
			String msg = "用户名已经存在,不允许保存！";
			setCode(res, code, msg, null);
			return;
		}
		List<Map<String, Object>> props = (List<Map<String, Object>>) rec
				.get("roles");
		if (props == null || props.size() == 0) {
			int code = 403;
			String msg = "No prop Data";
			setCode(res, code, msg, null);
			return;
		} else {

			// Each role is validated against the BASE_UserRoles schema, then manageUnitId and id
			// are required explicitly, throwing ValidateException on the first role lacking
			// either; a missing logoff defaults to "0". The role maps are changed in place, so
			// these defaults reach saveOrUpdate through the same body map.
			for (Map<String, Object> role : props) {
				Schema sc = SchemaController.instance().getSchema(
						"platform.reg.schemas.BASE_UserRoles");
				Validator.validate(sc, role, ctx);
				String manageUnitId = (String) role.get("manageUnitId");
				if (S.isEmpty(manageUnitId)) {
					throw new ValidateException("不能为空",
							sc.getItem("manageUnitId"), sc.getId());
				}
				String userId = (String) role.get("id");
				if (S.isEmpty(userId)) {
					throw new ValidateException("不能为空", sc.getItem("id"),
							sc.getId());
				}
				String logoff = (String) role.get("logoff");
				if (S.isEmpty(logoff)) {
					role.put("logoff", "0");
				}
			}
		}

		// saveOrUpdate catches its own DataAccessException and records code 501, so changePerson
		// still runs afterwards; a changePerson failure rolls back and propagates.
		saveOrUpdate(req, res, ctx);
		// 将人员的logoff置为2（待注册）
		changePerson(id, "2", ctx);
	}

	/**
	 * 更新
	 */
	public void doUpdate(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ValidateException {
		Map<String, Object> rec = checkData(req, res, ctx);
		if (rec == null) {
			return;
		}
		String id = (String) rec.get("id");
		// Only when the edited id is the logged-in user is a status of "0" refused with code 404;
		// other users may be set to "0", and without a token no check is made.
		UserRoleToken token = UserRoleToken.getCurrent();
		if (token != null && id.equals(token.getUserId())) {
			String status = (String) rec.get("status");
			if ("0".equals(status)) {
				int code = 404;
				setCode(res, code, "当前用户不能禁用", null);
				return;
			}
		}

		saveOrUpdate(req, res, ctx);
		// Notifies watchers under "userUpdate" with the user id once saveOrUpdate has returned.
		WatchHelper.send("userUpdate", id, 0);
	}

	/**
	 * 逻辑删除
	 */
	@SuppressWarnings("unchecked")
	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		Map<String, Object> rec = (HashMap<String, Object>) req.get("body");
		if (rec == null) {
			int code = 403;
			String msg = "NoDataFound";
			setCode(res, code, msg, null);
			return;
		}
		// Removal is keyed by "userId" in the body, whereas create and update read "id".
		String userId = (String) rec.get("userId");
		if (StringUtils.isEmpty(userId)) {
			int code = 601;
			String msg = "userId missing";
			setCode(res, code, msg, null);
			return;
		}
		// 当前登录用户不允许删除
		UserRoleToken token = UserRoleToken.getCurrent();
		// The currently logged-in user cannot be removed; this is answered with code 405.
		if (token != null && userId.equals(token.getUserId())) {
			int code = 405;
			String msg = "当前登陆用户不能删除";
			setCode(res, code, msg, null);
			return;
		}
		try {
			// The personnel row is marked "0" only when removeUser reports success, but the cache
			// reload and the "remove" publish run either way.
			boolean f = UserUtilService.removeUser(rec, ctx);
			if (f) {
				// 删除成功则将人员置为注销状态（0 注销）
				changePerson(userId, "0", ctx);
			}
			// 刷新用户信息
			UserController.instance().reload(userId);
			if (AppContextHolder.containBean("platformDataPub")) {
				PlatformDataPubInterface pub = (PlatformDataPubInterface) AppContextHolder
						.getBean("platformDataPub");
				pub.pubUserData(rec, "remove");
			}
		} catch (DataAccessException e) {
			// A DataAccessException from removeUser or changePerson becomes code 501 in res
			// instead of propagating.
			int code = 501;
			String msg = "DataAccessException:" + e.getMessage();
			setCode(res, code, msg, null);
		}
	}

	@SuppressWarnings("unchecked")
	private void saveOrUpdate(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		// Reads the same body map that checkData validated and stores the op in it, so
		// UserUtilService.saveOrUpdate and the publisher can tell "create" from "update".
		Map<String, Object> rec = (HashMap<String, Object>) req.get("body");
		String cmd = (String) req.get("op");
		rec.put("op", cmd);
		// 未加密的密码做MD5
		String psw = (String) rec.get("password");
		// A 32-character password is taken as already hashed and kept; any other length, such as a
		// 6-character plain password, is hashed with MD5StringUtil.MD5Encode and written back into
		// the body.
		if (psw.length() != 32) {
			psw = MD5StringUtil.MD5Encode(psw);
			rec.put("password", psw);
		}
		String id = (String) rec.get("id");
		try {
			Map<String, Object> genValues = UserUtilService.saveOrUpdate(rec,
					ctx);
			// The stored password hash is added to the generated values returned as the response
			// body.
			if (genValues != null) {
				genValues.put("password", psw);
				res.put("body", genValues);
			}
			// 刷新相关字典
			DictionaryController.instance().reloadDicByEntityName(
					"UserRoleToken a,User b,SYS_Personnel c");
			// 刷新缓存中的用户
			UserController.instance().reload(id);
			if (AppContextHolder.containBean("platformDataPub")) {
				PlatformDataPubInterface pub = (PlatformDataPubInterface) AppContextHolder
						.getBean("platformDataPub");
				pub.pubUserData(rec, cmd);
			}
		} catch (DataAccessException e) {
			int code = 501;
			String msg = "DataAccessException:" + e.getMessage();
			setCode(res, code, msg, null);
		}
	}

	/**
	 * 同步SYS_Personnel表中的值
	 * 
	 * @param userId
	 * @param flag
	 *            logoff的值
	 * @param ctx
	 * @throws DataAccessException
	 */
	private void changePerson(String userId, String flag, Context ctx)
			throws DataAccessException {
		// Positional HQL parameters: index 0 is the logoff flag and index 1 the personId, which is
		// given the user id.
		StringBuffer hql = new StringBuffer();
		hql.append("update ").append("SYS_Personnel")
				.append(" set logoff=? where personId=?");
		Session ss = null;
		// Requires the Hibernate session carried under "$dbSession"; without it the call fails
		// with DataAccessException rather than opening a session of its own.
		if (ctx.has("$dbSession")) {
			ss = (Session) ctx.get("$dbSession");
			try {
				ss.createQuery(hql.toString()).setParameter(0, flag)
						.setParameter(1, userId).executeUpdate();
			} catch (Exception e) {
				ss.getTransaction().rollback();
				throw new DataAccessException(e.getMessage(), e);
			}
		} else {
			throw new DataAccessException("MissingDatebaseConnection");
		}
	}

	// 装载表数据
	@SuppressWarnings("unchecked")
	private void doLoad(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws DataAccessException {
		int code = 200;
		String msg = "success";
		// "pkey" carries the user id and "schema" names the schema whose "status" item supplies
		// the display text.
		String uid = (String) req.get("pkey");
		String schemaId = (String) req.get("schema");
		if (S.isEmpty(uid)) {
			code = 401;
			msg = "userId is null";
			setCode(res, code, msg, null);
			return;
		}

		Session ss = null;
		if (ctx.has("$dbSession")) {
			ss = (Session) ctx.get("$dbSession");
			try {
				// The User entity is serialised to JSON and parsed back into a map so its fields
				// can be edited; "status" is then replaced by a map holding the raw value as "key"
				// and its display value as "text". Any exception in these steps rolls back and is
				// rethrown as DataAccessException.
				User user = (User) ss.get(User.class, uid);
				Schema sc = SchemaController.instance().get(schemaId);
				SchemaItem item = sc.getItem("status");
				Map<String, Object> body = (Map<String, Object>) JSONUtils
						.parse(JSONUtils.toString(user), Map.class);
				Map<String, Object> status = new HashMap<String, Object>();
				status.put("key", body.get("status"));
				status.put("text", item.toDisplayValue(body.get("status")));
				body.put("status", status);
				setCode(res, code, msg, body);
			} catch (Exception e) {
				ss.getTransaction().rollback();
				throw new DataAccessException(e.getMessage(), e);
			}
		} else {
			throw new DataAccessException("MissingDatebaseConnection");
		}
	}

	/**
	 * 保存时校验数据，有误抛出异常
	 * 
	 * @param res
	 * @param ctx
	 * @throws ValidateException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> checkData(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ValidateException {
		int code = 200;
		String msg = "Success";
		// Returns null after writing an error code when the body, its "id" or its "personName" is
		// missing or empty; otherwise validates the whole body against BASE_User, which throws
		// ValidateException on failure, and returns the same map.
		Map<String, Object> rec = (HashMap<String, Object>) req.get("body");
		if (rec == null) {
			code = 403;
			msg = "NoSaveDataFound";
			setCode(res, code, msg, null);
			return null;
		}
		String id = (String) rec.get("id");
		if (StringUtils.isEmpty(id)) {
			code = 601;
			msg = "userId missing";
			setCode(res, code, msg, null);
			return null;
		}
		String personName = (String) rec.get("personName");
		if (StringUtils.isEmpty(personName)) {
			code = 601;
			msg = "personName不能为空";
			setCode(res, code, msg, null);
			return null;
		}

		Schema sc = SchemaController.instance().getSchema(
				"platform.reg.schemas.BASE_User");
		Validator.validate(sc, rec, ctx);
		return rec;
	}

	/**
	 * body is written only when non-null, so a body set earlier, such as saveOrUpdate's generated
	 * values, survives a later error code.
	 */
	protected void setCode(Map<String, Object> res, int code, String msg,
			Object body) {
		res.put("code", code);
		res.put("msg", msg);
		if (body != null) {
			res.put("body", body);
		}
	}

}
