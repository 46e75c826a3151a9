/*
 * Provides RPC operations for users: loading a user's XML document, reading and writing photo
 * files below the system home path, and passing user create, update and remove requests to the
 * "userService" executor. The photo methods join the caller's relative path to the home path and
 * call isUnderHome before touching any file. The three record methods share one pattern: a
 * response map preset to code 200, a request map holding op and body, and a context from
 * getContext. The executor then fills the response map, which is returned.
 */
package ctd.service.remote;

import ctd.accredit.DatabaseUserLoader;
import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.util.annotation.RpcService;
import ctd.service.core.ServiceExecutor;
import ctd.servlet.SystemInitialize;
import ctd.util.CodeTool;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;
import ctd.util.context.UserContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRemoter {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserRemoter.class);
	/**
	 * Fallback user id that getContext uses when the RPC context has no user header or the header
	 * is empty.
	 */
	public static final String USER_ID = "system";
	
	
	@RpcService
	public Document getUserDoc(String id) {
		return DatabaseUserLoader.getUserDoc(id);
	}
	
	@RpcService
	public Object getUserPhoto(String path) {
		// The caller's path is treated as relative to home; isUnderHome then rejects any result
		// that resolves outside home or into WEB-INF or META-INF.
		path = SystemInitialize.getHOME_PATH() + File.separator + path; 
		if(!isUnderHome(path))
			return null;
		FileInputStream in = null;
		try {
			in=new FileInputStream(path);
			// Copies the whole file into memory in 1024-byte chunks until read returns -1, then
			// returns the collected bytes.
			ByteArrayOutputStream out  = new ByteArrayOutputStream();
	        byte []buf =new byte[1024];
	        int t =0;
	        while((t = in.read(buf)) != -1){
	              out.write(buf, 0, t);
	        }

	        return out.toByteArray();
			
		} catch (Exception e) {
			// Any failure, including a missing file, is logged and returns null, so callers get
			// the same null for "not found" and "read error".
			LOGGER.error("get userPhoto {}" + e.getMessage());
			return null;
		}
		finally {
			try {
				if(in != null)
					in.close();
			} catch (Exception e2) {
				
			}
		}
	}
	
	@RpcService
	public void setUserPhoto(String id, Object buf) {
		if(buf == null || StringUtils.isEmpty(id))
			return;
		// The cast runs outside the try, so a non-byte[] argument throws ClassCastException to the
		// caller instead of being logged.
		byte[] b = (byte[])buf;
		// The id is used as a file path relative to home, so it may contain subdirectories, as
		// long as the result passes isUnderHome.
		String path = SystemInitialize.getHOME_PATH() + File.separator + id; 
		if(!isUnderHome(path))
			return;
		try {
		    InputStream in = new ByteArrayInputStream(b);   
		    // Rescales to exactly 134x137 pixels, ignoring aspect ratio, and writes JPEG data to
		    // the path; errors are logged and the method returns normally.
		    Thumbnails.of(in).size(134, 137).outputFormat("jpg")
		    			.keepAspectRatio(false).toFile(path);
		} catch (Exception e) {
			LOGGER.error("set userPhoto {}" + e.getMessage());
		}
	}
	
	@RpcService
	public Map<String, Object> update(Map<String, Object> rec) throws Exception {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		// Code 200 is set first and stays unless userService writes another code into res.
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_USERS");
		req.put("op", "update");
		req.put("body", rec);
		ServiceExecutor.execute("userService", req, res, ctx);
		return res;
	}

	@RpcService
	public Map<String, Object> save(Map<String, Object> rec) throws Exception {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		req.put("schema", "SYS_USERS");
		req.put("op", "create");
		req.put("body", rec);
		ServiceExecutor.execute("userService", req, res, ctx);
		return res;
	}
	
	@RpcService
	public Map<String, Object> remove(String roleId, String userId, String domain) throws Exception {
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> req = new HashMap<String, Object>();
		Map<String, Object> body = new HashMap<String, Object>();
		CodeTool.setCodeToResponse(res, 200);
		Context ctx = getContext();
		body.put("queryField", "jobId");
		body.put("jobId", roleId);
		body.put("userId", userId);
		body.put("domain", domain);
		req.put("body", body);
		req.put("op", "remove");
		ServiceExecutor.execute("userService", req, res, ctx);
		return res;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, so "/app/../etc" under home "/app" becomes "/etc"
	 * and fails the prefix test. Adding the separator keeps "/app2/x" from matching "/app". Home
	 * itself fails, because "/app" does not start with "/app/". The first segment after home is
	 * compared case-insensitively on its first 7 or 8 characters, so "web-inf" and "WEB-INFX" are
	 * rejected too. An IOException gives false.
	 */
	public static boolean isUnderHome(String path) {
		try {
			String home = new File(SystemInitialize.getHOME_PATH()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = home.endsWith(File.separator) ? home : home + File.separator;
			return target.startsWith(prefix) && !target.regionMatches(true, prefix.length(), "WEB-INF", 0, 7)
					&& !target.regionMatches(true, prefix.length(), "META-INF", 0, 8);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Attaches a UserContext for the user named in the "$rpcUserHeader$" entry, or for "system" if
	 * that entry is missing or empty. If the user lookup returns null, the context is returned
	 * with no "user" entry added.
	 */
	private Context getContext() {
		Context ctx = ContextUtils.getContext();
		String userId = null;
		if(ctx.has("$rpcUserHeader$"))
			userId = (String)ctx.get("$rpcUserHeader$");
		if(StringUtils.isEmpty(userId))
			userId = USER_ID;
		User user = UsersController.instance().getUser(userId);
		if (user != null) {
			UserContext userCtx = new UserContext(user);
			ctx.putCtx("user", userCtx);
		}
		return ctx;
	}
}
