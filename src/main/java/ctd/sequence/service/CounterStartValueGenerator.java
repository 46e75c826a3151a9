/*
 * RPC service that gives counters their starting value for a sequence.
 */
package ctd.sequence.service;

import ctd.util.annotation.RpcService;

/**
 * 自增长计数器初始值计算服务，发布到rpc，当前始终返回0。
 *
 */
public class CounterStartValueGenerator {
	
	@RpcService
	public int getStartValue(String sequenceId, String[] seq) {
		// The sequence id must contain a dot; otherwise lastIndexOf returns -1 and substring
		// throws.
		int i = sequenceId.lastIndexOf(".");
		String bind = sequenceId.substring(0, i);
		String field = sequenceId.substring(i + 1);
		return 0;
	}
}
