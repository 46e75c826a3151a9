/*
 * Report configuration loaded from XML by ReportSchemaLocalLoader. It holds a title, query
 * argument items, one or more ReportDefine parts, drill-down targets and chart settings. Column
 * headers are derived lazily from the defines. run either delegates to a single define or merges
 * rows from several defines. json packs the title, headers, arguments, diggers and chart map for a
 * client.
 */
package ctd.chart;

import ctd.chart.define.ReportDefine;
import ctd.controller.support.AbstractConfigurable;
import ctd.schema.DataTypes;
import ctd.schema.SchemaItem;
import ctd.util.JSONUtils;
import ctd.util.StringValueParser;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReportSchema extends AbstractConfigurable {
	
	private static final long serialVersionUID = -3033516956702849086L;

	protected String title;
	
	protected List<SchemaItem> headers;
	
	protected List<ReportDefine> defines = new ArrayList<ReportDefine>();
	
	/**
	 * Maps a match key to a drill-down target; stays null until addDigger is first called.
	 */
	protected HashMap<String, String> diggers;
	
	/**
	 * Holds template, chartType and limit; stays null until addChartInfo runs, which
	 * getChartTemplate and getChartLimit rely on.
	 */
	protected HashMap<String, String> chartInfo;
	
	/**
	 * Condition list set by the loader, which also passes it to every define.
	 */
	protected List<Object> cnds;
	
	protected Context ctx;
	
	// 查询参数schema
	protected List<SchemaItem> queryArgs = new ArrayList<SchemaItem>();
	
	public void addQueryArg(SchemaItem si) {
		queryArgs.add(si);
	}
	
	public void setCnds(List<Object > cnds){
		this.cnds=cnds;
	}
	
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Computed once and then cached, so defines added after the first call do not appear. The
	 * first define supplies getHeaders(true) and the later ones append getHeaders(false). With no
	 * defines the result is an empty list.
	 */
	public List<SchemaItem> getHeaders() {
		if(headers == null) {
			headers = new ArrayList<SchemaItem>();
			int i = 0;
			for(ReportDefine define : defines) {
				if(i == 0) {
					headers = define.getHeaders(true);
				} else {
					headers.addAll(define.getHeaders(false));
				}
				i++;
			}
		}
		return headers;
	}
	
	/**
	 * Numeric header types default to Integer 0 and all others to an empty string, keyed by header
	 * id.
	 */
	public HashMap<String, Object> createEmptyRecord() {
		HashMap<String, Object> record = new HashMap<String, Object>();
		List<SchemaItem> headers = this.getHeaders();
		for(SchemaItem h : headers) {
			String type = h.getType();
			String id = h.getId();			
			if(DataTypes.isNumberType(type))
				record.put(id, new Integer(0));
			else
				record.put(id, "");
		}
		return record;
	}
	
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> run(Context ctx){
		List<Map<String, Object>> data=null;
		if(defines.size() == 1) {
			data = defines.get(0).runSingleMode(ctx);
		}
		else {
			Map<String, Map<String, Object>> container = new LinkedHashMap<String, Map<String, Object>>();
			for(ReportDefine def : defines) {
				def.runMutiMode(container, ctx);
			}
			//处理多行合并的情况
			data = new ArrayList<Map<String, Object>>();
			data.addAll(container.values());
			ctx.put("totalCount", data.size());
			ctx.put("pageSize", data.size());
			ctx.put("pageNo", 1);
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	public String getSubTitle(Context ctx){
		StringBuffer subCaption=new StringBuffer(); 
		for(SchemaItem item:queryArgs){
			String argName="q."+item.getId();
			if(item.getProperty("hidden")!=null)continue;
			subCaption.append(item.getAlias()).append(":");
			if(item.isCodedValue()){
				subCaption.append( item.toDisplayValue(ctx.value(argName)));
			}else{
				subCaption.append(ctx.value(argName));
			}
			subCaption.append(" ");
		}
		return subCaption.toString();
	}
	
	public ReportDefine getReportDefine() {
		return getReportDefine(0);
	}

	/**
	 * Returns null when the index is past the end; a negative index makes List.get throw.
	 */
	public ReportDefine getReportDefine(int i) {
		if(i>=defines.size())
			return null;
		return defines.get(i);
	}
	
	public HashMap<String, String> getDiggers() {
		return diggers;
	}
	
	public String getChartTemplate() {
		return (String)this.chartInfo.get("template");
	}
	
	/**
	 * The limit attribute is parsed as an int, so an absent limit gives 0 and a non-numeric one
	 * throws NumberFormatException.
	 */
	public int getChartLimit() {
		Object value = this.chartInfo.get("limit");
		if(value != null)
			return Integer.valueOf((String)value);
		
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> json(){
		HashMap<String, Object> data=new HashMap<String, Object>();
		List<HashMap<String, Object>> args=new ArrayList<HashMap<String, Object>>();
		try {
			List<SchemaItem> list=getHeaders();
			data.put("title", title);
			data.put("items", list);
			data.put("args", args);
			for(SchemaItem arg:queryArgs){
				HashMap<String, Object> argMap = (HashMap<String, Object>)JSONUtils.parse(JSONUtils.toString(arg),HashMap.class);
				
				if(argMap.containsKey("dic")){
					HashMap<String,Object> dic = (HashMap<String,Object>)argMap.get("dic");
				
					if(dic.containsKey("parentKey")){
							String v = StringValueParser.parse((String)dic.get("parentKey"));
						dic.put("parentKey", v);
					}
					
				}
				args.add(argMap);
			}
				
			data.put("diggers", diggers);
			data.put("chart", chartInfo);
		} catch (Exception e) {
		}
		
		return data;
	}

	public List<SchemaItem> getQueryArgs() {
		return queryArgs;
	}

	public void addDefine(ReportDefine define) {
		this.defines.add(define);
	}
	
	public void addDigger(String key, String target) {
		if(diggers == null) {
			diggers = new HashMap<String, String>();
		}
		diggers.put(key, target);
	}
	
	public void addChartInfo(String key, String value) {
		if(chartInfo == null) {
			chartInfo = new HashMap<String, String>();
		}
		chartInfo.put(key, value);
	}
}
