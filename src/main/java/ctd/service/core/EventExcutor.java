/*
 * Wraps one listener call as a Runnable for asynchronous event delivery; the listener's boolean
 * result is dropped.
 */
package ctd.service.core;

import java.util.Map;

public class EventExcutor implements Runnable{
	private ServiceListener sl;
	private Map<String,Object> args;
	
	public EventExcutor(ServiceListener sl,Map<String,Object> args){
		this.sl = sl;
		this.args = args;
	}
	@Override
	public void run() {
		sl.onMessage(args);
	}

}
