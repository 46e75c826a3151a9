/*
 * Keeps a list of listeners for each event name and fires an event in one of two ways.
 * Synchronously, listeners run in order until one returns false. Asynchronously, one EventExcutor
 * per listener goes to ThreadUtil.execute. on and un lock the service instance, but fireEvent
 * reads the lists without that lock.
 */
package ctd.service.core;

import ctd.util.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持事件的Service基类,支持多种AOP
 * 
 * @see ctd.service.core.AOPService
 * 
 */
public abstract class EventSupportService extends AOPService {
    /**
     * Names keep insertion order and each list keeps registration order; nothing stops one
     * listener being registered twice for the same name.
     */
    private Map<String, List<ServiceListener>> listeners = Collections
                                                                 .synchronizedMap(new LinkedHashMap<String, List<ServiceListener>>());

    public synchronized void on(String evName, ServiceListener sl) {
        List<ServiceListener> lsl = listeners.get(evName);
        if (lsl == null) {
            lsl = new ArrayList<ServiceListener>();
            listeners.put(evName, lsl);
        }
        lsl.add(sl);
    }

    public synchronized void un(String evName, ServiceListener sl) {
        List<ServiceListener> lsl = listeners.get(evName);
        if (lsl == null)
            return;
        // indexOf matches by equals, so only the first registration of a listener is removed.
        int i = lsl.indexOf(sl);
        if (i < 0)
            return;
        lsl.remove(i);
    }

    /**
     * Synchronously, the result is false once a listener returns false, and true otherwise,
     * including when no listener exists; the async path always returns true.
     */
    public boolean fireEvent(String evName, Map<String, Object> args, boolean async) {
        boolean ret = true;
        if (async) {
            fireEvent(evName, args);
            return ret;
        }
        List<ServiceListener> ls = listeners.get(evName);
        if (ls != null) {
            for (ServiceListener l : ls) {
                if (!l.onMessage(args)) {
                    ret = false;
                    break;
                }
            }

        }
        return ret;
    }

    public void fireEvent(String evName, Map<String, Object> args) {
        List<ServiceListener> ls = listeners.get(evName);
        if (ls != null) {
        	// Every task gets the same args map instance.
        	for(ServiceListener l : ls){
        		EventExcutor e = new EventExcutor(l,args);
        		ThreadUtil.execute(e);
        	}
        }
    }
}
