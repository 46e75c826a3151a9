/*
 * Finds this machine's IPv4 address and does reverse name lookups, falling back to fixed or given
 * text instead of throwing.
 */
package ctd.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 本机网络信息
 */
public class NetUtils {

	/**
	 * 本机的IPv4地址,优先取非回环地址
	 */
	public static String getLocalHost() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> as = ni.getInetAddresses();
				while (as.hasMoreElements()) {
					InetAddress a = as.nextElement();
					// Only 4-byte addresses are IPv4; 16-byte IPv6 ones are passed over, and the
					// first match in enumeration order wins.
					if (a.getAddress().length == 4) {
						return a.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// 取不到网卡时使用回环地址
		}
		return "127.0.0.1";
	}

	public static String getHostName(String ip) {
		try {
			// For an IP literal, getHostName does a reverse lookup and gives back the address text
			// itself when no name is found.
			return InetAddress.getByName(ip).getHostName();
		} catch (UnknownHostException e) {
			return ip;
		}
	}
}
