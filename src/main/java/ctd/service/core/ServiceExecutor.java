/*
 * Runs a named service bean for one request. A replaceable route gets the first chance to handle
 * it. Otherwise the bean is looked up in the application context and run with its before and after
 * aspect services. The Hibernate session kept in the context is then committed or rolled back, and
 * always closed. Results travel in the response map under the code and message keys, and any code
 * above 200 becomes a ServiceException.
 */
package ctd.service.core;

import ctd.service.dao.DBService;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.validator.ValidateException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

public class ServiceExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceExecutor.class);

    /**
     * Key in the response map for the before aspect's own result map.
     */
    public static final String BEFORE = "$before$";

    public static final String AFTER = "$after$";

    /**
     * Static and shared by every call; setRoute replaces it for all callers.
     */
    private static ServiceRoute route = new DefaultServiceRoute();

    public static ServiceRoute getRoute() {
        return route;
    }

    public static void setRoute(ServiceRoute route) {
        ServiceExecutor.route = route;
    }

    /**
     * 执行服务的入口
     * 
     * @param id 服务名
     * @param req 请求Map对象
     * @param res 响应Map对象
     * @param ctx 上下文对象
     */
    public static void execute(String id, Map<String, Object> req, Map<String, Object> res,
            Context ctx) {

        // A route that returns true owns the response, and no session commit, rollback or close
        // happens here.
        if (route.route(id, req, res, ctx)) {
            return;
        }
        if (StringUtils.isEmpty(id)) {
            setCode(401, "MissingServiceId", res);
            return;
        }
        Service sv = getServiceById(id);
        String msg = "Success";
        int code = 200;
        // Success is written before the run, so a service that sets no code reports 200.
        setCode(code, msg, res);
        try {
            invoke(sv, req, res, ctx);
            // Commit runs only after the main service and both aspects have returned without
            // throwing.
            commit(ctx);
        } catch (ServiceException e) {
            if(AppContextHolder.isDevMode())
            e.printStackTrace();
            rollback(ctx);
            // The code and message from the exception replace the 200 set above, for example 404
            // with a null message.
            code = e.getCode();
            msg = e.getMessage();
            setCode(code, msg, res);
            if (e instanceof ValidateException) {
                LOGGER.error("************Validate Error Msg*************\n" + e.getMessage()
                        + "\n**************************************");
                // For validation failures, the body is replaced with the validation messages.
                res.put(Service.RES_BODY, ((ValidateException) e).getValidMessage());
                return;
            }

            return;
        } catch (Exception e) {
            if(AppContextHolder.isDevMode())
                e.printStackTrace();
            rollback(ctx);
            LOGGER.error("service[" + id + "] execute failure.", e);
            code = 500;
            // The message prefers the cause's message when there is a cause.
            if (e instanceof ConstraintViolationException) {
                msg = "主键冲突:"
                        + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            } else {
                msg = "ServiceExecuteFailed:"
                        + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
            }
            setCode(code, msg, res);
            return;
        } finally {
            // Runs on every path after the route check; the closed session stays under $dbSession
            // in ctx.
            close(ctx);
        }
    }

    /**
     * Recursive, so an aspect service can have aspects of its own; all levels share req and ctx.
     */
    private static void invoke(Service sv, Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {

        if (sv instanceof AOPService) {
            // before
            AOPService as = (AOPService) sv;
            String bid = as.getBeforeAspect();
            if (!StringUtils.isEmpty(bid)) {
                Service aspsv = getServiceById(bid);
                // Sets 406 and returns without throwing, so the main service is skipped, execute
                // still commits, and 406 stays in res.
                if (aspsv == null) {
                    setCode(406, "ServiceIsNULL", res);
                    return;
                }
                // The aspect writes its result into its own map, nested in res under BEFORE.
                HashMap<String, Object> beforeRes = new HashMap<String, Object>();
                beforeRes.put("serviceId", bid);

                res.put(BEFORE, beforeRes);
                invoke(aspsv, req, beforeRes, ctx);
                // An aspect whose own code exceeds 200 has already thrown from the recursive call;
                // this check reads the outer res map.
                ExecuteResult r = digResult(200, "Success", res);
                if (r.getCode() > 200) {
                    LOGGER.error("AOPService[" + bid + "] beforeAspect execute failure.error info:"
                            + r.toString());
                    throw new ServiceException(r.getCode(), r.getMsg());
                }
            }
        }
        if(sv instanceof DBService){
            DBService dbsv = (DBService)sv;
            // The session is opened once per context and shared by every DBService in the call,
            // aspects included.
            if (!ctx.has("$dbSession")) {
    		    SessionFactory sf = (SessionFactory) AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
    		    ctx.put("$dbSession", sf.openSession());
    		}
    		Session ss = (Session) ctx.get("$dbSession");
    		// A transaction starts only for services that support it and only if none is active;
    		// clear first drops entities cached in the session.
    		if(ss.isOpen() && dbsv.isTransactionSupport()){
    			Transaction tc = ss.getTransaction();
    			if(!tc.isActive()){
    				ss.clear();
        			tc.begin();
    			}
    		}
        }

        sv.execute(req, res, ctx);
        // Codes above 200 fail, so 201 or 500 throw while 200, 199 or 0 pass.
        ExecuteResult er = digResult(200, "Success", res);
        if (er.getCode() > 200) {
            LOGGER.error("Service[" + sv.getClass() + "] execute failure.error info:"
                    + er.toString());
            throw new ServiceException(er.getCode(), er.getMsg());
        }
        
        if (sv instanceof AOPService) {
            // after
            AOPService as = (AOPService) sv;
            String bid = as.getAfterAspect();
            if (!StringUtils.isEmpty(bid)) {
                Service aspsv = getServiceById(bid);
                if (aspsv == null) {
                    setCode(406, "ServiceIsNULL", res);
                    return;
                }
                HashMap<String, Object> afterRes = new HashMap<String, Object>();
                afterRes.put("serviceId", bid);
                res.put(AFTER, afterRes);
                invoke(aspsv, req, afterRes, ctx);
                ExecuteResult r = digResult(200, "Success", res);
                if (r.getCode() > 200) {
                    LOGGER.error("AOPService[" + bid + "] afterAspect execute failure.error info:"
                            + r.toString());
                    throw new ServiceException(r.getCode(), r.getMsg());
                }
            }
        }
    }

    /**
     * Returns null when no bean has that id or the bean is not a Service; both cases are only
     * logged.
     */
    private static Service getServiceById(String serviceId) {
        try {
            Service sv = (Service) AppContextHolder.getBean(serviceId);
            return sv;
        } catch (BeansException e) {
            LOGGER.info("LookupServiceBeanFailed[" + serviceId + "]:{}", e.getMessage());
        } catch (ClassCastException e) {
            LOGGER.info("ServiceCastFailed[" + serviceId + "]:{}", e.getMessage());
        }
        return null;
    }

    /**
     * RES_CODE is parsed from its string form, so Integer 404 and "404" both give 404, and a
     * non-numeric value throws NumberFormatException. An empty map gives (200, "Success"), and a
     * code of 404 with no message gives (404, null).
     */
    private static ExecuteResult digResult(int defaultCode, String defaultMsg,
            Map<String, Object> res) {
        if (res.get(Service.RES_CODE) != null) {
            defaultCode = Integer.parseInt(res.get(Service.RES_CODE).toString());
        }
        if (res.get(Service.RES_MESSAGE) != null) {
            defaultMsg = res.get(Service.RES_MESSAGE).toString();
        } else if (200 != defaultCode) {
            defaultMsg = null;
        }
        return new ExecuteResult(defaultCode, defaultMsg);
    }
    
    private static void commit(Context ctx){
    	// Does nothing if no DBService ran in this context, because then no session was stored.
    	if(ctx.has("$dbSession")){
    		Session ss = (Session) ctx.get("$dbSession");
    		if(ss.isOpen()){
    			Transaction tc = ss.getTransaction();
    			if(tc.isActive()){
    				tc.commit();
    			}
    		}
    	}
    }
    
    private static void rollback(Context ctx){
    	if(ctx.has("$dbSession")){
    		Session ss = (Session) ctx.get("$dbSession");
    		if(ss.isOpen()){
    			Transaction tc = ss.getTransaction();
    			if(tc.isActive()){
    				// Undoes everything done in the shared transaction, including work by aspect
    				// services.
    				tc.rollback();
    			}
    		}
    	}
    }
    
    private static void close(Context ctx){
    	if(ctx.has("$dbSession")){
    		Session ss = (Session) ctx.get("$dbSession");
    		if(ss != null){
    			if(ss.isOpen()){
    				ss.close();
    			}
    		}
    	}
    }

    public static void setCode(int code, String msg, Map<String, Object> res) {
        // The code is stored as an Integer; both keys are overwritten.
        res.put(Service.RES_CODE, code);
        res.put(Service.RES_MESSAGE, msg);
    }
}
