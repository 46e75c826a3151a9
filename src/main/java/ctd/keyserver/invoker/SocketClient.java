/*
 * Sends a packed key request over a new socket to the host MsockServer reports and reads back one
 * serialized reply, accepting only a String. A missing server or host, a connection error or a
 * rejected reply ends in null.
 */
package ctd.keyserver.invoker;

import ctd.keyserver.MsockServer;
import ctd.keyserver.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketClient extends Client {
	private static Log logger = LogFactory.getLog(SocketClient.class);

	@SuppressWarnings("unchecked")
	@Override
	public String invokeRemote(List<?> requset) {
		MsockServer mcs = MsockServer.getInstance();
		if (mcs == null) {
			return null;
		}
		ServerInfo si = mcs.getServerHost();
		if(si==null){
			logger.error("serverHost not found");
			return null;
		}
			

		ObjectInputStream in = null;
		ObjectOutputStream out = null;
		Socket socket = null;
		try {
			socket = new Socket(si.getHostName(), si.getPort());
			in = openKeyStream(socket.getInputStream());
			out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(requset);
			Object keyId = in.readObject();
			if (keyId == null) {
				return null;
			}
			return (String) keyId;
		} catch (Exception e) {
			logger.error(e.getMessage());
			
		}finally{
			close(in,out,socket);
		}
		return null;
	}
	
	/**
	 * Strings arrive without a class descriptor, so any reply needing class resolution other than
	 * String, and every proxy, raises InvalidClassException inside readObject.
	 */
	private static ObjectInputStream openKeyStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected type in key response");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "unexpected type in key response");
			}
		};
	}
	
	/**
	 * Closes output, input, then socket, ignoring IOException.
	 */
	private void close(ObjectInputStream in,ObjectOutputStream out,Socket so){
		try{
			if(out!=null)
				out.close();
			if(in!=null)
				in.close();
			if(so!=null)
				so.close();
		}catch(IOException e){
			
		}
	}

}
