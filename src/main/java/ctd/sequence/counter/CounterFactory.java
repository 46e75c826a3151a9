/*
 * Registry of counters keyed by token, guarded by a read-write lock so lookups can run in parallel
 * while additions are exclusive. Each constructor call replaces the shared instance, and
 * instance() creates one only when none exists yet.
 */
package ctd.sequence.counter;

import ctd.sequence.exception.CounterException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Counter工厂类
 * 
 */
public class CounterFactory {
	private Map<String, Counter> counters = new HashMap<String, Counter>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock r = lock.readLock();
	private final Lock w = lock.writeLock();
	private static CounterFactory instance;

	public CounterFactory() {
		instance = this;
	}

	public static CounterFactory instance() {
		if (instance == null) {
			instance = new CounterFactory();
		}
		return instance;
	}

	/**
	 * 添加计数器
	 * 
	 * @param token
	 * @param counter
	 */
	public void add(String token, Counter counter) {
		w.lock();
		// The first counter registered for a token is kept and later ones for the same token are
		// ignored.
		if (!counters.containsKey(token)) {
			counters.put(token, counter);
		}
		w.unlock();
	}

	/**
	 * 获取计数器
	 * 
	 * @param token
	 * @return
	 * @throws CounterException
	 */
	public Counter get(String token) throws CounterException {
		try {
			r.lock();
			if (!counters.containsKey(token)) {
				// A missing token throws code 404, which CounterException reports through
				// isCounterNotFound.
				throw new CounterException(404, "Counter[" + token
						+ "] not found.");
			}
			return counters.get(token);
		} finally {
			r.unlock();
		}

	}

	public boolean has(String token) {
		try {
			r.lock();
			return counters.containsKey(token);
		} finally {
			r.unlock();
		}
	}

}
