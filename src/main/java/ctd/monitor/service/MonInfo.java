/*
 * Serves monitor details for one node, picked by domain and ip, in the view named by op. execute
 * reads the node's MonitorInfoBean from MonitorInfoHolder and hands it to one private builder,
 * which fills the response body from the bean's SQL, service, data source, connection or system
 * data. The setWarnningLevel op skips the lookup and instead stores two warning thresholds in the
 * active store.
 */
package ctd.monitor.service;

import ctd.monitor.entity.DayCycleDataBean;
import ctd.monitor.entity.MonitorInfoBean;
import ctd.monitor.entity.MonitorInfoHolder;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.store.ActiveStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonInfo implements Service{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MonInfo.class);
	
	private void getService(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		List<Map<String,Object>> serviceInfo = mib.getServiceInfo();
		res.put("body", serviceInfo);
	}
	
	/**
	 * Each connection string becomes a row whose info label carries its 1-based position, so the
	 * second entry is numbered 2; an empty list gives an empty body.
	 */
	private void getActiveConInfo(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		List<String> conInfo = mib.getActiveConnectionInfo();
		List<Map<String,String>> body = new ArrayList<Map<String,String>>();
		Map<String,String> o = null;
		for(int i = 0; i< conInfo.size(); i++){
			o = new HashMap<String,String>();
			o.put("info", "当前正在工作的连接"+(i+1)+"(点击查看详细信息)");
			o.put("content", conInfo.get(i));
			body.add(o);
		}
		res.put("body", body);
	}
	
	/**
	 * Every SQL entry must hold ExecuteCount, MaxTimespan and SQL, because a missing key makes
	 * toString throw; MaxTimespan is sent as timespan.
	 */
	private void getSql(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		List<Map<String,String>> body = new ArrayList<Map<String,String>>();
		List<Map<String,Object>> getSql = mib.getSQLInfo();
		Map<String,String> o = null;
		for(Map<String,Object> m:getSql){
			o = new HashMap<String,String>();
			o.put("ExecuteCount", m.get("ExecuteCount").toString());
			o.put("timespan", m.get("MaxTimespan").toString());
			o.put("content", m.get("SQL").toString());
			body.add(o);
		}
		res.put("body", body);
	}
	
	/**
	 * Merges SQL rows first, then service rows, into one list with shared type, timespan and
	 * content columns; service rows take their time from maxCostTime and their content from id.
	 */
	private void getSqlAndService(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		List<Map<String,String>> body = new ArrayList<Map<String,String>>();
		//sql
		List<Map<String,Object>> sqlInfo = mib.getSQLInfo();
		Map<String,String> o = null;
		for(Map<String,Object> m:sqlInfo){
			o = new HashMap<String,String>();
			o.put("type", sqlType);
			o.put("timespan", m.get("MaxTimespan").toString());
			o.put("content", "SQL:"+m.get("SQL").toString());
			body.add(o);
		}
		//service
		List<Map<String,Object>> serviceInfo = mib.getServiceInfo();
		for(Map<String,Object> m:serviceInfo){
			o = new HashMap<String,String>();
			o.put("type", serType);
			o.put("timespan", m.get("maxCostTime").toString());
			o.put("content", "serviceId:"+m.get("id").toString());
			body.add(o);
		}
		res.put("body", body);
	}
	
	private void getDs(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		res.put("body", mib.getDataSourceInfo());
	}
	/**
	 * Adds the online count, and the holder's day cycle data for the same domain and ip when
	 * present, to the map from getSystemArgsInfo, then sends that map as body.
	 */
	private void getAppInfo(MonitorInfoBean mib, Map<String,Object> req, Map<String,Object> res,Context ctx){
		Map<String,Object> body = mib.getSystemArgsInfo();
		body.put("onLines", mib.getOnlineInfo().size());
		DayCycleDataBean dcdb = MonitorInfoHolder.getDayCycleDataBean(mib.getDomain(), mib.getIpAddress());
		if(dcdb!=null){
			body.put("dayCycleDataBean",dcdb);
		}
		res.put("body", body);
	}
	
	/**
	 * Labels written to the type column by getSqlAndService.
	 */
	private static final String sqlType = "sql执行超时";
	private static final String serType = "service执行超时";
	
	/**
	 * Code and msg start as success and are written in finally, so every return below, early ones
	 * included, reports them.
	 */
	public void setWarnningLevel(Map<String,Object> req, Map<String,Object> res,Context ctx){
		int code = 200;
		String msg = "预警值修改成功";
		try{
			if(!AppContextHolder.isZkOpen()){
				code = 500;
				msg = "预警值修改失败";
				return;
			}
			// Both levels must be present and parse as long, for example "3000" becomes 3000.
			long sqlLevel = Long.parseLong(req.get("sqlLevel").toString());
			long serLevel = Long.parseLong(req.get("serLevel").toString());
			Map<String,Long> lvlMap = new HashMap<String,Long>();
			lvlMap.put("sqlLevel", sqlLevel);
			lvlMap.put("serLevel", serLevel);
			ActiveStore store = AppContextHolder.getActiveStore();
			if (null == store) {
				LOGGER.warn("ActiveStore is not inited,set warnning level failed");
				code = 500;
				msg = "预警值修改失败";
				return;
			} else {
				// Joining without a separator gives /ssdev/monitor; the levels go there as JSON
				// bytes of a map keyed sqlLevel and serLevel, overwriting an existing node or
				// creating a new one.
				String monitorPath = StringUtils.join(new String[] { "/ssdev", "/", "monitor" });
				try{
					if(store.isPathExist(monitorPath)){
						store.setData(monitorPath, JSONUtils.toBytes(lvlMap));
					}else{
						//如果节点不存在就创建节点
						store.createPath(monitorPath, JSONUtils.toBytes(lvlMap));
					}
				}catch(Exception e){
					LOGGER.error("set warnning level failed", e);
					code = 500;
					msg = "预警值修改失败";
					return;
				}
			}
		}finally{
			res.put("code", code);
			res.put("msg", msg);
		}
	}
	
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String domain = (String) req.get("domain");
		String ip = (String) req.get("ip");
		String op = (String) req.get("op");
		
		// Handled before the lookup, so this op needs no domain or ip.
		if("setWarnningLevel".equals(op)){
			this.setWarnningLevel(req, res, ctx);
			return;
		}
		
		MonitorInfoBean mib = MonitorInfoHolder.getMonitorInfo(domain, ip);
		
		// A missing op or no held info answers code 506 with an empty string body.
		if(StringUtils.isEmpty(op)||mib==null){
			res.put("code", 506);
			res.put("msg", "No mon info.");
			res.put("body", "");
			return;
		}
		
		// At most one branch matches; an unknown op with existing info leaves res untouched.
		if("getSql".equals(op)){
			getSql(mib,req,res,ctx);
		}
		if("getService".equals(op)){
			getService(mib,req,res,ctx);
		}
		if("getDs".equals(op)){
			getDs(mib,req,res,ctx);
		}
		if("getAppInfo".equals(op)){
			getAppInfo(mib,req,res,ctx);
		}
		if("getSqlAndService".equals(op)){
			getSqlAndService(mib,req,res,ctx);
		}
		if("getActiveConInfo".equals(op)){
			getActiveConInfo(mib,req,res,ctx);
		}
	}
}
