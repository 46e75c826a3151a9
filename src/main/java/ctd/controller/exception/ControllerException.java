/*
 * Controller failures as coded exceptions; each constructor passes its code, message or cause
 * unchanged to the matching CodedBaseException constructor.
 */
package ctd.controller.exception;

import ctd.util.exception.CodedBaseException;

/**
 * 控制器异常:配置找不到(404)、定义有误(401)、读取失败(409)等,带错误代码
 */
public class ControllerException extends CodedBaseException {
	private static final long serialVersionUID = 1L;

	public ControllerException(int code, String msg) {
		super(code, msg);
	}

	public ControllerException(Throwable e) {
		super(e);
	}

	public ControllerException(Throwable e, String msg) {
		super(e, msg);
	}

	public ControllerException(Throwable e, int code, String msg) {
		super(e, code, msg);
	}
}
