/*
 * Exception carrying a numeric code that defaults to 500; the constructors that take a code first
 * build through the message-only or message-and-cause form and then overwrite that default.
 */
package ctd.service.core;

import ctd.util.exception.CodedBaseException;

/**
 * 服务运行异常
 * 
 */
public class ServiceException extends CodedBaseException {
    private static final long serialVersionUID = -4608644698891895140L;
    protected static final int SERVICE_EXCEPTION_FAILED_CODE = 500;
    protected static final String SERVICE_EXCEPTION_FAILED_MSG = "ServiceExecuteFailed";

    public ServiceException(final int code, final String msg) {
    	this(msg);
    	this.code = code;
    }

    public ServiceException(final int code, final String msg, final Throwable t) {
    	this(msg,t);
    	this.code = code;
    }

    /**
     * The message comes from the cause, so a cause without a message gives a null message.
     */
    public ServiceException(Throwable t) {
        this(t.getMessage(),t);
    }

    public ServiceException(final String msg,final Throwable t) {
    	super(t,msg);
        this.code = SERVICE_EXCEPTION_FAILED_CODE;
    }

    public ServiceException(final String msg) {
        super(msg);
        this.code = SERVICE_EXCEPTION_FAILED_CODE;
    }

}
