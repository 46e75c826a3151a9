/*
 * Coded RPC failure with HTTP-like codes: 404 service not found, 405 method not found, 500
 * invocation failed; RpcServlet also uses 403 for refused nodes.
 */
package ctd.net.rpc.exception;

import ctd.util.exception.CodedBaseException;

/**
 * RPC调用异常
 */
public class RpcException extends CodedBaseException {
	private static final long serialVersionUID = 1L;

	public static final int SERVICE_NOT_FOUND = 404;
	public static final int METHOD_NOT_FOUND = 405;
	public static final int INVOKE_FAILED = 500;

	public RpcException(int code, String msg) {
		super(code, msg);
	}

	public RpcException(int code, String msg, Throwable t) {
		super(code, msg, t);
	}
}
