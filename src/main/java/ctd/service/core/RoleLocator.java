/*
 * Checks a user's uid and password against the user's XML document and, on success, lists the
 * roles that user may log in as. The password is MD5-hashed and compared with the document's
 * password attribute. Each failed check writes its own x-response-code and returns: 405 for empty
 * input, 406 for an unknown user, 407 for status "1", 408 for a wrong password, and 403 for a role
 * the unit does not alias. On success, body holds key/text maps, one per usable role, and img
 * holds a photo path.
 */
package ctd.service.core;

import ctd.accredit.ManageUnit;
import ctd.accredit.Organization;
import ctd.accredit.RoleAlias;
import ctd.accredit.RolesController;
import ctd.accredit.UserFormat;
import ctd.accredit.UsersController;
import ctd.util.MD5StringUtil;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * @See ctd.service.core.Service 登录后的role接口
 */
public class RoleLocator implements Service {
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {
		String uid = (String) req.get("uid");
		String psw = MD5StringUtil.MD5Encode((String) req.get("psw"));
		if (StringUtils.isEmpty(uid) || StringUtils.isEmpty(psw)) {
			res.put("x-response-code", 405);
			res.put("x-response-msg", "password emtry");
		} else {
			Document doc = UsersController.instance().getUserDoc(uid);
			if (doc == null) {
				res.put("x-response-code", 406);
				res.put("x-response-msg", "user not found");
				return;
			}
			Element root = doc.getRootElement();
			// If the status element is missing, the user is not treated as disabled and login
			// continues.
			Element stat = (Element) root
					.selectSingleNode("proptities/p[@name='status']");
			if (stat != null) {
				String s = stat.getText().trim();
				if ("1".equals(s)) {
					res.put("x-response-code", 407);
					res.put("x-response-msg", "用户已禁用");
					return;
				}
			}
			String password = root.attributeValue("password", "");
			if (psw.equals(password)) {
				List<Element> roles = (List) root.selectNodes("roles/role");
				List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (Element rel : roles) {
					HashMap<String, Object> body = new HashMap<String, Object>();
					String rid = rel.attributeValue("id");
					String unit = rel.attributeValue("unit");
					// Role entries lacking either id or unit are skipped without any error.
					if (StringUtils.isEmpty(rid) || StringUtils.isEmpty(unit))
						continue;
					ManageUnit mu = Organization.instance().getUnit(unit);
					if (mu != null) {
						RoleAlias ra = mu.getRoleAlias(rid);
						// A known unit without an alias for this role aborts the whole call with
						// 403, and roles collected so far are not returned.
						if (ra == null) {
							res.put("x-response-code", 403);
							res.put("x-response-msg", "当前机构下未包含登录角色,请查看dic[unitType]");
							return;
						} else {
							body.put("key",
									UserFormat.convertToManageRole(unit, rid));
							StringBuilder sb = new StringBuilder();
							// For example, alias name "Doctor" in unit "Ward A" gives the text
							// "Doctor[Ward A]".
							sb.append(ra.getName()).append("[")
									.append(mu.getName()).append("]");
							body.put("text", sb.toString());
							list.add(body);
						}
					} else {
						// 当前机构树为空的情况下
						if (Organization.instance().isEmpty()) {
							Document r = RolesController.instance()
									.getConfigDoc(rid);
							if (r != null) {
								body.put("key",
										UserFormat.convertToManageRole(unit,
												rid));
								StringBuilder sb = new StringBuilder();
								// The label uses the role config's name attribute, falling back to
								// rid, followed by "[未初始化]".
								sb.append(
										r.getRootElement().attributeValue(
												"name", rid)).append(
										"[未初始化]");
								body.put("text", sb.toString());
								list.add(body);
							}
						}
					}

				}
				res.put("x-response-code", 200);
				res.put("x-response-msg", "sucess");
				res.put("body", list);
				String img = "photo/default.jpg";
				Element imgEl = (Element) root
						.selectSingleNode("proptities/p[@name='img']");
				// The default path is kept when the img property is absent or blank after
				// trimming.
				if (imgEl != null) {
					img = imgEl.getText().trim();
					if (StringUtils.isEmpty(img)) {
						img = "photo/default.jpg";
					}
				}
				res.put("img", img);
			} else {
				res.put("x-response-code", 408);
				res.put("x-response-msg", "password error");
			}
		}
	}
}
