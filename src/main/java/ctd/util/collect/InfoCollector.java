/*
 * Base for runnable collectors that write to the INFO database. Each constructor copies the shared
 * Mongo client when MongoUtil is ready and opens the collection named by the static KIND, so a
 * subclass must set KIND before calling it. startCollect gives a new thread to each registered
 * collector whose allowRun is true.
 */
package ctd.util.collect;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;

import ctd.util.MongoUtil;

import java.util.ArrayList;
import java.util.List;

public  abstract class InfoCollector implements Runnable{
	
	public static final String INFO = "INFO";
	public static final String SERVICEINFO = "SYS_ServiceMonitor";
	public static final String ONLINEUSERINFO = "SYS_Onliner";
	
	protected static String KIND = "";
	
	private static List<InfoCollector> cols = new ArrayList<InfoCollector>();
	
	protected boolean allowRun = true;

	public static void addCollector(InfoCollector ic){
		cols.add(ic);
	}
	
	public static void startCollect(){
		for(InfoCollector ic : cols){
			if(ic.allowRun){
				Thread t = new Thread(ic);
				if(!t.isAlive()){
					t.start();
				}
			}
		}
	}
	
	protected boolean mongoReady = false;
	protected Mongo m;
	protected DB db;
	protected DBCollection c;
	
	
	public InfoCollector(){
		this.mongoReady = MongoUtil.isReady();
		if(mongoReady){
			this.m = MongoUtil.getMongo();
			this.db = m.getDB(INFO);
			this.c = db.getCollection(KIND);
		}
	}

}
