package ctd.service.core;

import ctd.util.context.Context;

import java.util.Map;

/**
 * 服务接口
 * 
 */
public interface Service {
    /** 响应状态代码 */
    public final static String RES_CODE = "x-response-code";
    /** 响应消息 */
    public final static String RES_MESSAGE = "x-response-msg";
    /** 响应正文 */
    public final static String RES_BODY = "body";

    /**
     * 执行服务.
     * 
     * @param request 请求Map对象
     * @param response 响应Map对象.包含状态码,消息,正文等内容
     * @param ctx 上下文对象
     * @throws ServiceException 服务异常
     */
    public void execute(Map<String, Object> request, Map<String, Object> response, Context ctx)
            throws ServiceException;
}
