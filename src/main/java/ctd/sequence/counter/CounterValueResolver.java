/*
 * Resolves a counter token to its value, or throws CounterException.
 */
package ctd.sequence.counter;

import ctd.sequence.exception.CounterException;

/**
 * Counter的值解析器
 * 
 */
public interface CounterValueResolver {
	public String getValue(String token) throws CounterException;
}
