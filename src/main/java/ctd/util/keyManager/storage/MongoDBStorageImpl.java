/*
 * Keeps key seeds as documents in one MongoDB collection: one document per id, with optional child
 * entries per related value. doSave finds the document by tag name or creates it. It then updates
 * either the document's own seed text or the matching child, and saves the whole document back.
 * The read methods fetch that same document and read its text, time or children. Only
 * getSeed(String) and exit have behaviour from the storage interface; the other interface methods
 * return null.
 */
package ctd.util.keyManager.storage;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;

import ctd.util.MongoUtil;
import ctd.util.keyManager.KeyMgtInitException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MongoDBStorageImpl implements KeyManagerStorage {


	private static Log logger = LogFactory.getLog(MongoDBStorageImpl.class);

	/**
	 * Field names of the stored layout: tag name, seed text, child list and the Mongo primary key.
	 */
	public static final String FN_TAG_NAME = "_TAGNAME";

	public static final String FN_ELEMENT_TEXT = "_TEXT";

	public static final String FN_CHILDREN = "_CHILDREN";

	public static final String SYS_ID = "_id";

	/**
	 * mongDB数据库名
	 */
	private String dbName = "Storagedb";
	/**
	 * MongoDB服务Ip
	 */
	private String host = "localhost";
	/**
	 * DB服务器端启动端口号
	 */
	private int port = 9001;

	private DBCollection storage;

	private String collectionName = "SYS_Storage";
	/**
	 * 数据入库时间间隔
	 */
	private long mWriteFre = 100L;

	/**
	 * Set by doSave and cleared by writeToDB, so the writer only saves after a change.
	 */
	private boolean mNeedWrite = false;

	private DBWriter dbWriter;

	private DBObject dbobj;

	private final Map<String, DBObject> cache = new ConcurrentHashMap<String, DBObject>();
	
	/**
	 * Reuses the shared MongoUtil client, initialising it first if none exists; the database and
	 * collection names come from the field defaults.
	 */
	public MongoDBStorageImpl() throws KeyMgtInitException {
		Mongo svr;
		svr = MongoUtil.getMongo();
		if(svr == null){
			try{
				MongoUtil.init();
				svr = MongoUtil.getMongo();
			}catch (Exception e) {
				throw new KeyMgtInitException("mongodb: 无法正常启动,请检查配置!");
			}
		}
		DB db = svr.getDB(dbName);
		this.storage = db.getCollection(collectionName);
	}

	public MongoDBStorageImpl(String host, int port)
			throws KeyMgtInitException {
		this.host = host;
		this.port = port;
		boolean flag = connect();
		if (!flag)
			throw new KeyMgtInitException("mongodb: 无法正常启动,请检查配置!");
	}

	/**
	 * findOne forces a round trip, so an unreachable server shows up here as false rather than on
	 * first use; every exception is logged and mapped to false.
	 */
	public boolean connect() {
		try {
			Mongo svr = new Mongo(host, port);
			DB db = svr.getDB(dbName);
			this.storage = db.getCollection(collectionName);
			storage.findOne();
		} catch (UnknownHostException e) {
			logger.error("UnknownHostException:" + e.getMessage());
			return false;
		} catch (MongoException e) {
			logger.error("MongoException:" + e.getMessage());
			return false;
		} catch(Exception e){
			logger.error("Exception:" + e.getMessage());
			return false;
		}
		return true;
	}

	
	public void doSave(String id, String val, String seed, String time){
		// Serialises doSave calls on this instance, so two threads cannot read the same document
		// and overwrite each other's change.
		synchronized (this.storage) {
			DBObject seedElt = getDBObjectById(id);
			// A new document uses id as both _TAGNAME and _id, so the later save replaces it
			// instead of inserting a duplicate.
			if (seedElt == null) {
				seedElt = new BasicDBObject();
				seedElt.put(FN_TAG_NAME, id);
				seedElt.put(SYS_ID, id);
				seedElt.put("time", time);
			}
			// With val null the seed goes on the document itself; otherwise, e.g.
			// doSave("X","A","5","t") ends with a child {_TAGNAME "leef", val "A", _TEXT "5", time
			// "t"} under document X.
			if (val == null) {
				seedElt.put(FN_ELEMENT_TEXT, seed);
				seedElt.put("time", time);
			} else {
				DBObject leefElt = getLeefDBObject(seedElt, val);
				if (leefElt == null) {
					leefElt = new BasicDBObject();
					List<DBObject> child = new ArrayList<DBObject>();
					// An existing child list is appended to in place and put back on the document.
					if (seedElt.containsField(FN_CHILDREN))
						child = (List<DBObject>) seedElt.get(FN_CHILDREN);
					child.add(leefElt);
					seedElt.put(FN_CHILDREN, child);
				}
				leefElt.put(FN_TAG_NAME, "leef");
				leefElt.put("val", val);
				leefElt.put(FN_ELEMENT_TEXT, seed);
				leefElt.put("time", time);
			}
			this.storage.save(seedElt);
			this.mNeedWrite = true;
		}
	}

	/**
	 * Interrupting makes DBWriter flush once more and leave its loop.
	 */
	public void exit() {
		// 写线程只在startWrite后存在
		if (dbWriter != null)
			dbWriter.interrupt();
	}

	public String getSeed(String id) {
		DBObject qu = getDBObjectById(id);
		if (qu != null)
			return (String) qu.get(FN_ELEMENT_TEXT);
		return null;
	}

	/**
	 * Matches on _TAGNAME, not _id; findOne returns the first match or null.
	 */
	private DBObject getDBObjectById(String id) {
		DBObject qu = new BasicDBObject();
		qu.put(FN_TAG_NAME, id);
		DBObject r = storage.findOne(qu);
		if (r != null) {
			return r;
		}
		return null;
	}

	/**
	 * Finds the child whose val equals the argument; null when val is null, no child list exists
	 * or nothing matches.
	 */
	private DBObject getLeefDBObject(DBObject parent, String val) {
		if (val != null && parent.containsField(FN_CHILDREN)) {
			List<DBObject> qlist = (List<DBObject>) parent.get(FN_CHILDREN);
			for(DBObject o:qlist){
				String v = (String) o.get("val");
				if(val.equals(v))
					return o;
			}
		}
		return null;
		
	}

	/**
	 * Maps each child's val to its seed text parsed as a long, e.g. a child {val "A", _TEXT "7"}
	 * gives {A=7}; the map is empty when the document or its children are missing, and
	 * Long.parseLong throws on non-numeric text.
	 */
	public Map<String, Long> getSeedRelations(String id) {
		Map<String, Long> seedMap = new HashMap<String, Long>();
		DBObject parent = getDBObjectById(id);
		if (parent != null) {
			List<DBObject> qlist = (List<DBObject>) parent.get(FN_CHILDREN);
			if (qlist != null)
			for (DBObject o : qlist)
				seedMap.put((String) o.get("val"), Long.parseLong((String)o
						.get(FN_ELEMENT_TEXT)));
		}
		return seedMap;
	}

	/**
	 * Returns 0 when no document exists; otherwise the stored time string must be numeric.
	 */
	public long getTime(String id) {
		DBObject qu = getDBObjectById(id);
		if (qu != null)
			return Long.parseLong((String)qu.get("time"));
		return 0;
	}

	public Map<String, Long> getTimeRelation(String id) {
		Map<String, Long> seedMap = new HashMap<String, Long>();
		DBObject parent = getDBObjectById(id);
		if (parent != null) {
			List<DBObject> qlist = (List<DBObject>) parent.get(FN_CHILDREN);
			if (qlist != null)
			for (DBObject o : qlist)
				seedMap.put((String) o.get("val"), Long.parseLong((String)o.get("time")));
		}
		return seedMap;
	}

	/**
	 * Starts the background writer; exit only has a thread to interrupt after this has run.
	 */
	private void startWrite() {
        this.dbWriter = new DBWriter();
        this.dbWriter.start();
    }
	
	/**
	 * Does nothing unless doSave has set mNeedWrite since the last pass.
	 */
	private void writeToDB(){
		if (!this.mNeedWrite)
            return;
		for (DBObject r : this.cache.values()) {
			storage.save(r);
        }
		this.mNeedWrite = false;
	}
	
	/**
	 * Runs writeToDB every mWriteFre milliseconds until interrupted, then writes one final time
	 * and ends.
	 */
	private class DBWriter extends Thread {

        @Override
        public void run() {
            while ( true ) {
            	MongoDBStorageImpl.this.writeToDB();
                try {
                    Thread.sleep(MongoDBStorageImpl.this.mWriteFre);
                } catch (InterruptedException e) {
                	MongoDBStorageImpl.this.writeToDB();
                    return;
                }
            }
        }
    }

	/**
	 * Writes 50000 successive root seeds for the same id to localhost:9001, each save replacing
	 * the previous one.
	 */
	public static void main(String[] args) throws KeyMgtInitException {
		
		MongoDBStorageImpl mdb = new MongoDBStorageImpl(
				"localhost", 9001);
		
		for (int i = 0; i < 50000; i++) {
			mdb.doSave("CDH_Checkup_1", null, i+"","0");
		}
	}

	@Override
	public String getSeedRelation(String id) {
		return null;
	}

	@Override
	public String getSeedRelation(String id, int index, String val) {
		return null;
	}

	@Override
	public String getSeed(String entryName, String pkey) {
		return null;
	}

	@Override
	public String getSeedRelation(String id, int index, String val,
			String pkey) {
		return null;
	}
}
