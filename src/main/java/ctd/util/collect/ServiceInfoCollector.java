/*
 * Collects per-service call timings through a single instance and flushes them to Mongo. add
 * records each call in an all-time map keyed by service id and, when Mongo is ready, in per-day
 * and per-month maps keyed by the formatted date. run, on its own thread, merges the buffered
 * figures into stored documents every 10 seconds and then clears the buffers. Mongo holds one
 * totals document per service in SYS_ServiceMonitor, plus one document per day or month, whose
 * fields are the service ids, in the _diary and _month collections. All access to the maps is
 * synchronized on the instance.
 */
package ctd.util.collect;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ctd.util.T;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInfoCollector extends InfoCollector{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInfoCollector.class);
	
	private static final long wait = 10000;//ms
	 
	
	private HashMap<String,ServiceInfo> serviceInfos = new HashMap<String,ServiceInfo>();
	
	/**
	 * Date string to service id to statistics; filled only when Mongo is ready.
	 */
	private HashMap<String,HashMap<String,ServiceInfo>> diaryServiceInfos = new HashMap<String,HashMap<String,ServiceInfo>>();
	
	private HashMap<String,HashMap<String,ServiceInfo>> monthServiceInfos = new HashMap<String,HashMap<String,ServiceInfo>>();
	
	private static final String  DIARY_SERVICEINFO = ServiceInfoCollector.SERVICEINFO + "_diary";
	private static final String  MONTH_SERVICEINFO = ServiceInfoCollector.SERVICEINFO + "_month";
	private static DBCollection c_diary;
	private static DBCollection c_month;
	
	private static ServiceInfoCollector sic = null;

	public static ServiceInfoCollector instance(){
		if(sic==null){
			// KIND must be set first so that the base constructor opens SYS_ServiceMonitor.
			KIND = SERVICEINFO;
			sic = new ServiceInfoCollector();
		}
		return sic;
	}
	
	private ServiceInfoCollector(){
		super();
		if(this.mongoReady){
			c_diary = db.getCollection(ServiceInfoCollector.DIARY_SERVICEINFO);
			c_month = db.getCollection(ServiceInfoCollector.MONTH_SERVICEINFO);
		}
	}
	
	public synchronized void add(String serviceId,long timeCost,Date date){
		this.addToTotal(serviceId, timeCost,date);
		// Ids with a dot or a leading $ are kept out of the day and month maps, because those ids
		// become field names in Mongo documents, where such names are not allowed.
		if(this.mongoReady && serviceId.indexOf('.') < 0 && !serviceId.startsWith("$")){
			this.addToDiary(serviceId, timeCost, date);
			this.addToMonth(serviceId, timeCost, date);
		}
	}
	
	private void addToTotal(String serviceId,long timeCost,Date date){
		ServiceInfo si = addOrUpdateServiceInfoInMap(serviceId,this.serviceInfos);
		si.add(timeCost);
	}
	
	private void addToDiary(String serviceId,long timeCost,Date date){
		String dt = T.formatDate(date);
		ServiceInfo si = addOrUpdateServiceInfoMapInMap(dt,serviceId,this.diaryServiceInfos);
		si.add(timeCost);
	}
	
	private void addToMonth(String serviceId,long timeCost,Date date){
		// The month key uses year-month form, so all calls of one month share a document.
		String dt = T.format(date, "yyyy-MM");
		ServiceInfo si = addOrUpdateServiceInfoMapInMap(dt, serviceId, this.monthServiceInfos);
		si.add(timeCost);
	}
	
	private ServiceInfo addOrUpdateServiceInfoInMap(String serviceId,HashMap<String,ServiceInfo> map){
		ServiceInfo si = map.get(serviceId);
		if(si==null){
			si = new ServiceInfo(serviceId);
			map.put(serviceId, si);
		}
		return si;
	}
	
	private ServiceInfo addOrUpdateServiceInfoMapInMap(String date,String serviceId,HashMap<String,HashMap<String,ServiceInfo>> map){
		HashMap<String,ServiceInfo> m = map.get(date);
		if(m==null){
			m = new HashMap<String,ServiceInfo>();
			map.put(date, m);
		}
		return addOrUpdateServiceInfoInMap(serviceId,m);
	}
	
	/**
	 * Rebuilds a ServiceInfo from a stored document; the casts match the types written by the
	 * other process overload, an int count and long times.
	 */
	private ServiceInfo process(DBObject o){
		ServiceInfo s = new ServiceInfo((String)o.get("id"));
		if(o.get("totalCostTime") != null){
			s.setTotalCostTime((Long)o.get("totalCostTime"));
		}
		if(o.get("totalFrequence") != null){
			s.setTotalFrequence((Integer)o.get("totalFrequence"));
		}
		if(o.get("maxCostTime")!= null){
			s.setMaxCostTime((Long)o.get("maxCostTime"));
		}
		if(o.get("minCostTime") != null){
			s.setMinCostTime((Long)o.get("minCostTime"));
		}
		if(o.get("avgCostTime") != null){
			s.setAvgCostTime((Long)o.get("avgCostTime"));
		}
		if(o.get("lastCostTime") != null){
			s.setLastCostTime((Long)o.get("lastCostTime"));
		}
		return s;
	}
	
	private DBObject process(ServiceInfo s){
		DBObject d = new BasicDBObject();
		// _id and id both hold the service id, so save replaces the stored totals for that
		// service.
		d.put("_id", s.getId());
		d.put("id", s.getId());
		d.put("totalCostTime", s.getTotalCostTime());
		d.put("totalFrequence",s.getTotalFrequence());
		d.put("maxCostTime", s.getMaxCostTime());
		d.put("minCostTime", s.getMinCostTime());
		d.put("avgCostTime", s.getAvgCostTime());
		d.put("lastCostTime", s.getLastCostTime());
		return d;
	}
	
	public List<Map<String,Object>> getServiceInfos(){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		if(this.mongoReady){
			// With Mongo, only flushed totals are returned, and calls added since the last flush
			// are not yet included.
			DBCursor cs = c.find();
			while(cs.hasNext()){
				DBObject d = cs.next();
				list.add(d.toMap());
			}
			return list;
		}else{
			synchronized(this){
			for(ServiceInfo si : this.serviceInfos.values()){
				list.add(si.toMap());
			}
			}
			return list;
		}
	}

	@Override
	public void run() {
		while(true){
			if(this.mongoReady){
				// The lock is held across all Mongo reads and writes, so add calls block until the
				// flush ends.
				synchronized(this){
				for(ServiceInfo s : this.serviceInfos.values()){
					DBObject o = c.findOne(new BasicDBObject("id",s.getId()));
					if(o==null){
						c.save(process(s));
					}else{
						// The stored totals are read back into a ServiceInfo, merged into the
						// buffered one and saved over the stored document.
						c.save(process(s.merge(process(o))));
					}
				}
				// Clearing after saving means the next flush carries only new calls, which the
				// merge then adds to the stored totals.
				this.serviceInfos.clear();
				Iterator<String> dit = this.diaryServiceInfos.keySet().iterator();
				while(dit.hasNext()){
					String dateOfKey = dit.next();
					DBObject o = c_diary.findOne(new BasicDBObject("id",dateOfKey));
					if(o==null){
						o = new BasicDBObject("id",dateOfKey);
						o.put("_id", dateOfKey);
					}
					
					HashMap<String,ServiceInfo> si = this.diaryServiceInfos.get(dateOfKey);
					if(si==null){
						si = new HashMap<String,ServiceInfo>();
					}
					for(ServiceInfo s : si.values()){
						// Each service's figures sit under a field named by its id inside the day
						// document; an absent field is created, and a present one is merged with
						// the buffered figures.
						DBObject so = (DBObject)o.get(s.getId());
						if(so==null){
							so = process(s);
							o.put(s.getId(), so);
						}else{
							o.put(s.getId(), process(process(so).merge(s)));
						}
					}
					c_diary.save(o);
				}
				this.diaryServiceInfos.clear();
				
				// Month documents get the same merge as day documents.
				Iterator<String> mit = this.monthServiceInfos.keySet().iterator();
				while(mit.hasNext()){
					String monthOfKey = mit.next();
					DBObject o = c_month.findOne(new BasicDBObject("id",monthOfKey));
					if(o==null){
						o = new BasicDBObject("id",monthOfKey);
						o.put("_id", monthOfKey);
					}
					
					HashMap<String,ServiceInfo> si = this.monthServiceInfos.get(monthOfKey);
					if(si==null){
						si = new HashMap<String,ServiceInfo>();
					}
					for(ServiceInfo s : si.values()){
						DBObject so = (DBObject)o.get(s.getId());
						if(so==null){
							so = process(s);
							o.put(s.getId(), so);
						}else{
							o.put(s.getId(), process(process(so).merge(s)));
						}
					}
					c_month.save(o);
				}
				this.monthServiceInfos.clear();
				}
			}
			
			try {
				// Without Mongo nothing is flushed and the thread only sleeps; an interrupt is
				// logged and the loop keeps going.
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				LOGGER.error("sleep failed.",e);
			}
			
			
		}
		
	}

	
}
