/*
 * Tracks logged-in sessions through a single instance. It keeps OnlineUserInfo records in memory
 * by session id and, when Mongo is ready, mirrors each record as a document in SYS_Onliner with
 * the session id as _id. logon and leave update both stores, while the count and list queries read
 * Mongo when it is ready and the in-memory map otherwise. Building the instance marks every stored
 * session of this server offline, and the collector never gets a thread.
 */
package ctd.util.collect;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ctd.servlet.SystemInitialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineUserInfoCollector extends InfoCollector{
	private static final Logger LOGGER = LoggerFactory.getLogger(OnlineUserInfoCollector.class);
	
	/**
	 * Guarded by synchronizing on the map itself; records are changed outside the lock after
	 * lookup.
	 */
	protected HashMap<String,OnlineUserInfo> users = new HashMap<String,OnlineUserInfo>();
	
	private static OnlineUserInfoCollector oic = null;
	
	public static OnlineUserInfoCollector instance(){
		if(oic==null){
			// KIND must be set before construction so that the base constructor opens the
			// online-user collection.
			KIND = ONLINEUSERINFO;
			oic = new OnlineUserInfoCollector();
		}
		return oic;
	}
	
	protected OnlineUserInfoCollector(){
		super();
		// startCollect skips collectors whose allowRun is false, so the empty run never gets a
		// thread.
		this.allowRun = false;
		if(this.mongoReady){
			DBObject query = new BasicDBObject();
			DBObject query1 = new BasicDBObject();
			BasicDBList list = new BasicDBList();
			list.add(SystemInitialize.getSERVER_IP());
			// Matches documents whose serverIP equals this server's IP, through an $in list
			// holding that one value; $set then flips isOnline to false on all of them, so
			// sessions stored before this instance was built no longer count as online.
			query1.put("$in", list);
			query.put("serverIP", query1);
			DBObject update = new BasicDBObject();
			DBObject update1 = new BasicDBObject();
			update1.put("isOnline", false);
			update.put("$set", update1);
			c.updateMulti(query, update);
			LOGGER.info("server["+SystemInitialize.getSERVER_IP()+"] has cleared online users.");
		}
	}
	
	
	public long getOnlineUsersAmount(){
		if(this.mongoReady){
			DBObject o = new BasicDBObject();
			o.put("isOnline", true);
			// The Mongo count covers every server writing to the collection, while the in-memory
			// fallback counts only this instance's sessions.
			return c.getCount(o);
		}else{
			long a = 0;
			synchronized(this.users){
			for(OnlineUserInfo oi : this.users.values()){
				if(oi.isOnline()){
					a++;
				}
			}
			}
			return a;
		}
	}
	
	
	public List<HashMap<String,Object>> getOnlineUsers(){
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		if(this.mongoReady){
			DBObject o = new BasicDBObject();
			o.put("isOnline", true);
			DBCursor cs = c.find(o);
			while(cs.hasNext()){
				DBObject d = cs.next();
				list.add((HashMap<String,Object>)d.toMap());
			}
			return list;
		}else{
			synchronized(this.users){
			for(OnlineUserInfo oi : this.users.values()){
				if(oi.isOnline()){
					list.add(oi.toMap());
				}
			}
			}
			return list;
		}
	}
	
	public void logon(String sessionId,String logonName,String serverIP,String serverPORT,String clientIP,String userAgent,Date logonTime){
		OnlineUserInfo u;
		synchronized(this.users){
			u = this.users.get(sessionId);
			// An existing record is reused only when both the session and the logon name match,
			// and a new name replaces the record; logonName must be non-null once the session has
			// a record.
			if(u==null || !logonName.equals(u.getLogonName())){
				u = new OnlineUserInfo(sessionId,logonName,serverIP,serverPORT,clientIP,userAgent,logonTime);
				this.users.put(sessionId,u);
			}
		}
		u.setOnline(true);
		if(this.mongoReady){
			// save upserts by _id, so the whole document for the session is replaced.
			c.save(process(u));
		}
	}
	
	public void leave(String sessionId,Date lastAccessTime,Date leaveTime){
		OnlineUserInfo u;
		synchronized(this.users){
			u = this.users.get(sessionId);
		}
		// Unknown sessions are ignored; known ones stay in the map, marked offline.
		if(u!=null){
			u.setLeaveTime(leaveTime);
			u.setLastAccessTime(lastAccessTime);
			u.setOnline(false);
			if(this.mongoReady){
				c.save(process(u));
			}
		}
	}
	
	private DBObject process(OnlineUserInfo u){
		DBObject d = new BasicDBObject();
		d.put("_id", u.getSessionId());
		d.put("logonName", u.getLogonName());
		d.put("isOnline", u.isOnline());
		// Empty or null strings and null dates are left out, so a saved document carries only the
		// fields that hold values.
		if(!StringUtils.isEmpty(u.getRole())){
			d.put("role",u.getRole());
		}
		if(!StringUtils.isEmpty(u.getDepartment())){
			d.put("department", u.getDepartment());
		}
		if(!StringUtils.isEmpty(u.getServerIP())){
			d.put("serverIP", u.getServerIP());
		}
		if(!StringUtils.isEmpty(u.getServerPORT())){
			d.put("serverPORT", u.getServerPORT());
		}
		if(!StringUtils.isEmpty(u.getClientIP())){
			d.put("clientIP", u.getClientIP());
		}
		if(!StringUtils.isEmpty(u.getUserAgent())){
			d.put("userAgent", u.getUserAgent());
		}
		if(u.getLogonTime() != null){
			d.put("logonTime", u.getLogonTime());
		}
		if(u.getLastAccessTime() != null){
			d.put("lastAccessTime", u.getLastAccessTime());
		}
		if(u.getLeaveTime() != null){
			d.put("leaveTime", u.getLeaveTime());
		}
		return d;
	}

	@Override
	public void run() {
	}

}
