/*
 * Accumulates timing statistics for one service id. add folds in one measured cost, merge folds in
 * another instance's totals, and toMap exports the figures. The setters let a collector rebuild an
 * instance from stored values.
 */
package ctd.util.collect;

import java.util.HashMap;

public class ServiceInfo implements Info{
	
	//id 为Serivce的ID
	private String id;
	
	private int totalFrequence;//使用次数
	
	private long totalCostTime;//总运行时间
	
	private long maxCostTime;//最大运行时间
	
	private long minCostTime;//最小执行时间
	
	private long avgCostTime;//平均执行时间
	
	private long lastCostTime;
	
	public ServiceInfo(String serviceId){
		this.id = serviceId;
	}
	
	/**
	 * 合并两个ServiceInfo对象的计算结果
	 * @param s
	 * @return
	 */
	public ServiceInfo merge(ServiceInfo s){
		// Sums the counts and totals and recomputes the integer average; for example, 2 calls
		// totalling 100 merged with 1 call of 50 gives a count of 3, a total of 150 and an average
		// of 50. Max and min take the extremes, and lastCostTime is kept from this instance.
		this.totalFrequence += s.getTotalFrequence();
		this.totalCostTime += s.getTotalCostTime();
		this.avgCostTime = totalCostTime/totalFrequence;
		if(this.maxCostTime < s.getMaxCostTime()){
			this.maxCostTime = s.getMaxCostTime();
		}
		if(this.minCostTime > s.getMinCostTime()){
			this.minCostTime = s.getMinCostTime();
		}
		return this;
	}
	
	/**
	 * 计算方法
	 * @param currentCostTime 当前执行时间
	 */
	public void add(long currentCostTime){
		// Example: adding 30, 10 and then 50 to a new instance gives a count of 3, a total of 90,
		// an average of 30, a max of 50, a min of 10 and a last cost of 50.
		lastCostTime = currentCostTime;
		totalFrequence++;
		totalCostTime+=currentCostTime;
		avgCostTime = totalCostTime/totalFrequence;
		if(currentCostTime > maxCostTime){
			maxCostTime = currentCostTime;
		}
		// A minimum of 0 is read as no sample yet, so the first sample becomes the minimum.
		if(minCostTime==0){
			minCostTime = currentCostTime;
		}else{
			if(currentCostTime < minCostTime){
				minCostTime = currentCostTime;
			}
		}
	}
	
	/**
	 * 获取整个对象中的属性，以HashMap的结构保存
	 * @return HashMap<String,Object>
	 */
	public HashMap<String,Object> toMap(){
		// totalCostTime is not exported; the id and the other statistics are.
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("id", this.id);
		map.put("totalFrequence", this.totalFrequence);
		map.put("maxCostTime", this.maxCostTime);
		map.put("minCostTime", this.minCostTime);
		map.put("avgCostTime", this.avgCostTime);
		map.put("lastCostTime", this.lastCostTime);
		return map;
	}
	
	public String getId() {
		return id;
	}

	public int getTotalFrequence() {
		return totalFrequence;
	}

	public long getTotalCostTime() {
		return totalCostTime;
	}

	public long getMaxCostTime() {
		return maxCostTime;
	}

	public long getMinCostTime() {
		return minCostTime;
	}

	public long getAvgCostTime() {
		return avgCostTime;
	}

	public long getLastCostTime() {
		return lastCostTime;
	}

	public void setLastCostTime(long lastCostTime) {
		this.lastCostTime = lastCostTime;
	}

	public void setTotalFrequence(int totalFrequence) {
		this.totalFrequence = totalFrequence;
	}

	public void setTotalCostTime(long totalCostTime) {
		this.totalCostTime = totalCostTime;
	}

	public void setMaxCostTime(long maxCostTime) {
		this.maxCostTime = maxCostTime;
	}

	public void setMinCostTime(long minCostTime) {
		this.minCostTime = minCostTime;
	}

	public void setAvgCostTime(long avgCostTime) {
		this.avgCostTime = avgCostTime;
	}
}
