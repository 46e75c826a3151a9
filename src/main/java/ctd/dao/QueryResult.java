/*
 * Holder for one page of query rows together with the total count, offset, limit, elapsed time and
 * query text.
 */
package ctd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryResult {
	/**
	 * Count of all matching rows, kept apart from records, which hold only the requested page.
	 */
	private long totalCount;
	private long offset;
	private long limit;
	private long costTime;
	private String hql;
	private List<Map<String, Object>> records;
	
	public QueryResult(long totalCount, long offset, long limit, String hql, long costTime, List<Map<String, Object>> records){
		this.totalCount = totalCount;
		this.offset = offset;
		this.limit = limit;
		this.costTime = costTime;
		this.hql = hql;
		// A null records argument becomes an empty list, so getRecords never returns null.
		if (records == null){
			records = new ArrayList<Map<String, Object>>();
		}
		this.records = records;

	}
	
	public long getTotalCount(){
		return totalCount;
	}
	
	public long getOffset(){
		return offset;
	}
	
	public long getLimit(){
		return limit;
	}
	
	public long getCostTime(){
		return costTime;
	}
	
	public String getHql(){
		return hql;
	}
	
	public List<Map<String, Object>> getRecords(){
		return records;
	}
}
