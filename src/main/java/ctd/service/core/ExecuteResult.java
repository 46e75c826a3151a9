/*
 * Immutable pair of a status code and a message.
 */
package ctd.service.core;

/**
 * 服务执行结果:状态码与消息
 */
public class ExecuteResult {
	private final int code;
	private final String msg;

	public ExecuteResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		// Example: code 200 and msg "ok" give {code:200,msg:ok}; the message is not quoted or
		// escaped.
		return "{code:" + code + ",msg:" + msg + "}";
	}
}
