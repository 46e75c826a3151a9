/*
 * Decides whether a host given as "ip:port" may act as a node, and returns true or false to the
 * RPC caller. The public auth method first waits until the application context reports ready. In
 * the config domain it then checks the R_SLAVE table directly; elsewhere it forwards the same host
 * string to the remote configuration.nodeAuthProvide service. Every failure, from a missing row to
 * a database or RPC exception, is logged where it is caught and reported as false rather than
 * thrown.
 */
package ctd.core.rpc.auth;

import ctd.util.annotation.RpcService;
import ctd.net.rpc.Client;
import ctd.net.rpc.auth.NodeAuthProvide;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableNodeAuthProvide implements NodeAuthProvide{
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TableNodeAuthProvide.class);
	private boolean configDomainAuth(String host) {
		String ip = StringUtils.substringBefore(host, ":");
		String port = StringUtils.substringAfter(host, ":");
		SessionFactory factory = AppContextHolder.getBean("mySessionFactory",
				SessionFactory.class);
		Session ss = null;
		try {
			ss = factory.openSession();
			String sql = "select a.ISACCREDIT from R_SLAVE a where a.HOST_NAME = ? and a.PORT = ?";
			Query q= ss.createQuery(sql);
			q.setString(0, ip);
			q.setString(1, port);
			List<Object> list = q.list();
			if (list.size() == 0)
				return false;
			Object ISACCREDIT = list.get(0);
			// Only the exact string "1" grants access; a null column or any other value denies it.
			if (ISACCREDIT == null || !String.valueOf(ISACCREDIT).equals("1"))
				return false;
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
		finally{
			// Runs on both the success and failure paths; ss stays null if openSession itself
			// threw.
			if (ss!=null&&ss.isOpen()){
				ss.close();
			}
		}
	}
	private boolean otherDomainAuth(String host) {
		boolean f = false;
		try {
			Object[] parameters = new Object[1];
			parameters[0] = host;
			// A null reply fails when unboxed into f, lands in the catch and ends as false.
			f = (Boolean) Client.rpcInvoke(
					"configuration.nodeAuthProvide", "auth", parameters);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			f = false;
		}
		return f;
	}
	@RpcService
	public boolean auth(String host) {
		// Polls once a second with no timeout. An interrupt is only logged, and the loop keeps
		// waiting.
		while (!AppContextHolder.isReady()) {
			try {
				TimeUnit.SECONDS.sleep(1);
				LOGGER.info("waiting for session factory inited.");
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		String domain = AppContextHolder.getName();
		if (DomainUtil.isConfigDomain()) {
			return this.configDomainAuth(host);
		} else {
			return this.otherDomainAuth(host);
		}
	}
}
