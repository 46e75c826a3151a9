/*
 * Dispatches an RPC by a service id of the form domain.beanName. A bean present on this node is
 * invoked directly through reflection; otherwise the call is serialized and posted over HTTP to a
 * live node of that domain found through ServerNode, whose RpcServlet then runs invoke. Only
 * public methods marked RpcService, either directly or on an interface method with the same
 * signature, can be called. Failures at every stage surface as RpcException with a not-found or
 * invoke-failed code.
 */
package ctd.net.rpc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import ctd.net.rpc.exception.RpcException;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.converter.ConversionUtils;

/**
 * RPC客户端:服务标识为"域.bean名",本节点持有该bean时直接调用其标注了RpcService的方法;
 * 否则(以及应用域节点上配置域的服务)经活动存储找到该域的一个活节点,由其RpcServlet调用
 */
public class Client {

	public static Object rpcInvoke(String serviceId, String method, Object[] args) throws RpcException {
		if (!AppContextHolder.containBean(serviceId) || isOfConfigServer(serviceId)) {
			return remoteInvoke(serviceId, method, args);
		}
		return invoke(serviceId, method, args);
	}

	/**
	 * 应用域节点(活动存储开启时)不以本地bean应答配置域的服务:同一份Spring配置的各节点都有这些bean
	 */
	private static boolean isOfConfigServer(String serviceId) {
		// Applies only on application-domain nodes with the store open; the part of the id before
		// the first "." names the domain being checked.
		return AppContextHolder.isZkOpen() && !AppContextHolder.isConfigServer()
				&& AppContextHolder.isConfigServer(S.substringBefore(serviceId, "."));
	}

	/**
	 * 把调用(本节点地址,服务,方法,参数)以Java序列化POST给该域一个活节点的RpcServlet,应答为结果或RpcException
	 */
	private static Object remoteInvoke(String serviceId, String method, Object[] args) throws RpcException {
		String address = ServerNode.findNode(S.substringBefore(serviceId, "."));
		if (address == null) {
			throw new RpcException(RpcException.SERVICE_NOT_FOUND, "service[" + serviceId + "] not found.");
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + RpcServlet.PATH).openConnection();
			// The connection must open within 5 s and the answer arrive within 60 s.
			c.setConnectTimeout(5000);
			c.setReadTimeout(60000);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", RpcServlet.CONTENT_TYPE);
			try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream())) {
				// The element order is fixed and read back the same way by RpcServlet: this node's
				// host:port first, for authentication, then the service, the method and the
				// arguments.
				out.writeObject(new Object[] { ServerNode.getHost(), serviceId, method, args });
			}
			Object answer;
			try (ObjectInputStream in = new ObjectInputStream(c.getInputStream())) {
				answer = in.readObject();
			}
			// The server sends failures back as an RpcException object, which is rethrown here
			// with the server's code.
			if (answer instanceof RpcException) {
				throw (RpcException) answer;
			}
			return answer;
		} catch (IOException | ClassNotFoundException e) {
			throw new RpcException(RpcException.INVOKE_FAILED, serviceId + "." + method + " at [" + address + "] failed:" + e.getMessage(), e);
		}
	}

	/**
	 * 调用本节点的bean
	 */
	static Object invoke(String serviceId, String method, Object[] args) throws RpcException {
		if (!AppContextHolder.containBean(serviceId)) {
			throw new RpcException(RpcException.SERVICE_NOT_FOUND, "service[" + serviceId + "] not found.");
		}
		Object bean = AppContextHolder.getBean(serviceId);
		// Null arguments are treated as an empty argument list, both for matching and for the
		// call.
		Method m = findMethod(bean.getClass(), method, args == null ? new Object[0] : args);
		if (m == null) {
			throw new RpcException(RpcException.METHOD_NOT_FOUND, "method[" + serviceId + "." + method + "] not found.");
		}
		try {
			return m.invoke(bean, args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			// The target exception is unwrapped so that the message and cause come from the called
			// method itself.
			Throwable t = e.getTargetException();
			throw new RpcException(RpcException.INVOKE_FAILED, serviceId + "." + method + " failed:" + t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new RpcException(RpcException.INVOKE_FAILED, serviceId + "." + method + " failed:" + e.getMessage(), e);
		}
	}

	/**
	 * 按名称与参数找到标注了RpcService的公共方法(标注可在实现类或其接口上)
	 */
	static Method findMethod(Class<?> cls, String name, Object[] args) {
		for (Method m : cls.getMethods()) {
			// When several overloads accept the arguments, the one chosen depends on the order of
			// getMethods, which the JVM does not specify.
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), args) && isRpcService(cls, m)) {
				return m;
			}
		}
		return null;
	}

	private static boolean isRpcService(Class<?> cls, Method m) {
		if (m.isAnnotationPresent(RpcService.class)) {
			return true;
		}
		// Checks the interfaces declared by the class and by each of its superclasses, looking up
		// a method with the same name and exact parameter types.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				try {
					if (i.getMethod(m.getName(), m.getParameterTypes()).isAnnotationPresent(RpcService.class)) {
						return true;
					}
				} catch (NoSuchMethodException e) {
					// 该接口没有此方法
				}
			}
		}
		return false;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			// A null argument matches any parameter; primitive parameters are compared through
			// their wrapper, so an int parameter accepts an Integer.
			if (args[i] != null && !ConversionUtils.wrapper(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
