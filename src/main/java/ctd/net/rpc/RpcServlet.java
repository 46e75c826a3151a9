/*
 * Receives a Java-serialized call array from another node, reads it through PeerObjectInputStream
 * and checks the caller with configuration.nodeAuthProvide. It then invokes the named bean method
 * through Client.invoke. The result is serialized back as the response body, or an RpcException
 * when the call is refused, fails or is malformed.
 */
package ctd.net.rpc;

import ctd.net.rpc.auth.NodeAuthProvide;
import ctd.net.rpc.exception.RpcException;
import ctd.util.AppContextHolder;
import ctd.util.PeerObjectInputStream;
import ctd.util.S;
import ctd.util.context.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点间RPC的服务端:请求体为Java序列化的 {来访节点主机:端口, 服务ID, 方法, 参数},
 * 来访节点(连接的来源地址与其所报端口)经 configuration.nodeAuthProvide 认证后调用本节点的bean,应答为结果或RpcException
 */
public class RpcServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(RpcServlet.class);

	public static final String PATH = "/rpc";
	public static final String CONTENT_TYPE = "application/x-java-serialized-object";
	public static final int FORBIDDEN = 403;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Object answer;
		try (ObjectInputStream in = new PeerObjectInputStream(req.getInputStream())) {
			Object[] call = (Object[]) in.readObject();
			String host = req.getRemoteAddr() + ":" + S.substringAfter((String) call[0], ":");
			if (!AppContextHolder.getBean("configuration.nodeAuthProvide", NodeAuthProvide.class).auth(host)) {
				throw new RpcException(FORBIDDEN, "node[" + host + "] not accredited.");
			}
			answer = Client.invoke((String) call[1], (String) call[2], (Object[]) call[3]);
		} catch (RpcException e) {
			logger.error(e.getMessage());
			// A new exception carrying only the code and message is sent back, not the caught one.
			answer = new RpcException(e.getCode(), e.getMessage());
		} catch (ClassNotFoundException | InvalidClassException | ClassCastException | ArrayIndexOutOfBoundsException e) {
			answer = new RpcException(RpcException.INVOKE_FAILED, "bad rpc request:" + e.getMessage());
		} finally {
			ContextUtils.clear();
		}
		byte[] body;
		try {
			body = serialize(answer);
		} catch (IOException e) {
			body = serialize(new RpcException(RpcException.INVOKE_FAILED, "answer not serializable:" + e.getMessage()));
		}
		resp.setContentType(CONTENT_TYPE);
		resp.getOutputStream().write(body);
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
			out.writeObject(o);
		}
		return buf.toByteArray();
	}
}
