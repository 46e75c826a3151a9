/*
 * Limits Java deserialization of inter-node messages to classes whose names start with an ALLOWED
 * package prefix, to arrays of those classes and to primitive arrays. Any other class, and every
 * proxy class, is rejected with InvalidClassException.
 */
package ctd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.lang3.StringUtils;

/**
 * 节点间Java序列化消息(RPC调用、主键服务)的输入流:只还原JDK的基本类型、集合、日期与数值,本项目(ctd.)与dom4j的类
 * 及其数组,其余类与代理类答以InvalidClassException
 */
public class PeerObjectInputStream extends ObjectInputStream {
	private static final String[] ALLOWED = { "java.lang.", "java.util.", "java.math.", "java.sql.", "ctd.", "org.dom4j." };

	public PeerObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String name = desc.getName().replaceFirst("^\\[+L", "");
		if (name.startsWith("[") || StringUtils.startsWithAny(name, ALLOWED)) {
			return super.resolveClass(desc);
		}
		throw new InvalidClassException(desc.getName(), "unexpected type in a message between nodes");
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		throw new InvalidClassException("proxy", "unexpected type in a message between nodes");
	}
}
