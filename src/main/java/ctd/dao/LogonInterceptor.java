/*
 * Wraps an intercepted method call, logging before and after it and printing each argument and the
 * method to standard output.
 */
package ctd.dao;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogonInterceptor implements MethodInterceptor{
	private static final Logger LOGGER=LoggerFactory.getLogger(LogonInterceptor.class);
	public Object invoke(MethodInvocation invocation) throws Throwable {
		LOGGER.info("before...");
		Object[] os=invocation.getArguments();
		for (Object o:os){
			System.out.println(o);
		}
		System.out.println(invocation.getMethod());
		
		// The target's result or exception passes through unchanged; "after..." is not logged when
		// it throws.
		Object result=invocation.proceed();
		LOGGER.info("after...");
		return result;
	}

}
