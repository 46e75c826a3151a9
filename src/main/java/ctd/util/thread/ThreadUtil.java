/*
 * Runs submitted tasks on one static thread pool shared by every caller.
 */
package ctd.util.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtil{

	private final static int DEFAULT_SIZE=50;
	private final static int DEFAULT_MAX_SIZE=150;
	/**
	 * Past 50 running tasks, five wait in the queue before extra threads start; with 150 busy and
	 * five queued, execute throws RejectedExecutionException.
	 */
	private static ThreadPoolExecutor tpe=new ThreadPoolExecutor(DEFAULT_SIZE, DEFAULT_MAX_SIZE, 5,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5),
				new ThreadPoolExecutor.AbortPolicy());
	/**
	 * 执行一个任务
	 * @param r
	 */
	public static void execute(Runnable r){
		tpe.execute(r);
	}
	
}
