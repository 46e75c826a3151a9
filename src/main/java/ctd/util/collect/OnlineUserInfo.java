/*
 * Holds the login record of one session. The constructor fixes the session id and logon name,
 * which have no setters, plus the connection details. Online state, role, department and the
 * access and leave times are set afterwards through setters, and toMap exports the record as a
 * plain map.
 */
package ctd.util.collect;

import java.util.Date;
import java.util.HashMap;

public class OnlineUserInfo implements Info{

	public static final String SERVER_IP = "_SERVER_IP";
	public static final String SERVER_PORT = "_SERVER_PORT";
	public static final String CLIENT_IP = "_CLIENT_IP";
	public static final String USER_AGENT = "_USER_AGENT";
	public static final String LOGON_TIME = "_LOGON_TIME";
	public static final String LAST_ACCESS_TIME = "_LAST_ACCESS_TIME";
	public static final String LEAVE_TIME = "_LEAVE_TIME";
	
	private String sessionId;//会话ID
	private String logonName;//登录名
	private String serverIP;//服务器地址
	private String serverPORT;//服务器端口号
	private String clientIP;//客户端地址
	private String userAgent;//用户的设备标志
	private Date logonTime;//登录时间
	private Date lastAccessTime;//最后访问时间
	private Date leaveTime;//离开时间
	private String role;//用户角色
	private String department;//科室
	private boolean isOnline;//是否在线
	
	/**
	 * isOnline starts false, and role, department, lastAccessTime and leaveTime start null until a
	 * setter is called.
	 */
	public OnlineUserInfo(String sessionId,String logonName,String serverIP,String serverPORT,String clientIP,String userAgent,Date logonTime){
		this.sessionId = sessionId;
		this.logonName = logonName;
		this.serverIP = serverIP;
		this.serverPORT = serverPORT;
		this.clientIP = clientIP;
		this.userAgent = userAgent;
		this.logonTime = logonTime;
	}
	
	/**
	 * 在线用户信息转换成HashMap对象
	 * @return
	 */
	public HashMap<String,Object> toMap(){
		// Keys match the field names; role and department are never included, and every other
		// field is included even when null, except the two times checked below.
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("sessionId", this.sessionId);
		map.put("logonName", this.logonName);
		map.put("serverIP", this.serverIP);
		map.put("serverPORT", this.serverPORT);
		map.put("clientIP", this.clientIP);
		map.put("userAgent", this.userAgent);
		map.put("logonTime", this.logonTime);
		map.put("isOnline", this.isOnline);
		// The access and leave times are put only when set, so the map for a session that has not
		// left lacks these keys.
		if(lastAccessTime!=null){
			map.put("lastAccessTime", this.lastAccessTime);
		}
		if(leaveTime!=null){
			map.put("leaveTime", this.leaveTime);
		}
		return map;
	}
	
	/**
	 * Session id and logon name are set only by the constructor, so changing either means building
	 * a new record, as the collector's logon does.
	 */
	public String getSessionId(){
		return this.sessionId;
	}
	
	public String getLogonName(){
		return this.logonName;
	}
	
	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getServerPORT() {
		return serverPORT;
	}

	public void setServerPORT(String serverPORT) {
		this.serverPORT = serverPORT;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Date getLogonTime() {
		return logonTime;
	}

	public void setLogonTime(Date logonTime) {
		this.logonTime = logonTime;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public Date getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(Date leaveTime) {
		this.leaveTime = leaveTime;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
	
	public boolean isOnline(){
		return this.isOnline;
	}
	
	/**
	 * The collector sets this true on logon and false on leave, and both its in-memory counts and
	 * its stored documents are based on it.
	 */
	public void setOnline(boolean isOnline){
		this.isOnline = isOnline;
	}

	
}
