package ctd.service.core;

import java.util.Map;

/**
 * 服务监听器
 * 
 * @see ctd.service.core.EventSupportService
 * 
 */

public interface ServiceListener {
    /**
     * 事件消息处理.
     * 
     * @param args 事件参数
     * @return 如果为false,同步触发时不再通知后续监听器
     */
    boolean onMessage(Map<String,Object> args);
}
