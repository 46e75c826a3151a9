/*
 * Tracks the configured cluster servers and the ordered server list that nodes exchange. The
 * configured servers live in st, sorted by host name then port, each with an alive flag (1 alive,
 * -1 not) and a counter. lk is the exchanged list: a placeholder at its head whose counter serves
 * as the list's version, followed by servers, with recently moved ones at the tail.
 * setServerList(null) builds the first list once setLocalHost has run. setMemberCount advances
 * counters on each heartbeat and calls createServerList to move servers that stopped reporting to
 * the tail.
 */
package ctd.keyserver;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 服务列表，提供操作接口.
 *
 */
public class Membership implements Serializable {

    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(Membership.class);

    private ServerInfo localHost = null;

    private ServerInfo serverHost = null;

    private TreeSet<ServerInfo> st = new TreeSet<ServerInfo>(new Comparator<ServerInfo>() {
        @Override
        public int compare(ServerInfo s1, ServerInfo s2) {
            if (s1.getHostName().compareTo(s2.getHostName()) == 0) {
                return s1.getPort() - s2.getPort();
            }
            return s1.getHostName().compareTo(s2.getHostName());
        }
    });

    private LinkedList<ServerInfo> lk = new LinkedList<ServerInfo>();

    public Membership() {

    }

    public Membership(Element root) {
        List<Element> els = root.elements();
        for (Element el : els) {
            String ip = el.attributeValue("ip", "127.0.0.1");
            int port = Integer.valueOf(el.attributeValue("port", "0"));
            st.add(new ServerInfo(ip, port, -1));
        }
    }

    /**
     * 返回服务列表.
     * @return TreeSet
     */
    public TreeSet<ServerInfo> getServers() {
        return this.st;
    }

    /**
     * 本地主机设置.
     * @param si 本机ip和端口
     */
    public void setLocalHost(ServerInfo si) {
        // Marks the matching configured entry alive but stores si itself; reset passes null to
        // clear the local host.
        Iterator<ServerInfo> it = st.iterator();
        while (it.hasNext()) {
            ServerInfo s = it.next();
            if (s.equals(si)) {
                s.setIsAlive(1);
                break;
            }
        }
        this.localHost = si;
    }

    public ServerInfo getLocalHost() {
        return this.localHost;
    }

    /**
     * 创建或者更新连接列表.
     * @param list 服务列表
     */
    public void setServerList(LinkedList<ServerInfo> list) {
        // With no list, builds the initial one: a copy of st with the local host moved to the tail
        // and a placeholder with counter 0 in front. Example: st A, B, C with local B gives
        // placeholder, A, C, B. Otherwise the given list's contents replace the current ones in
        // place.
        if (list == null) {
            ServerInfo check = new ServerInfo();
            check.setCounter(0);
            this.lk = new LinkedList<ServerInfo>(st);
            this.lk.remove(localHost);
            this.lk.add(localHost);
            this.lk.addFirst(check);
        } else {
            this.lk.clear();
            this.lk.addAll(list);
        }
    }

    public void createServerList(ServerInfo si, int counter) {
        // Stamps the current counter on the head placeholder and moves si to the tail; does
        // nothing when si is already last. The list must be non-empty, since getLast throws on an
        // empty LinkedList.
        if (lk.getLast().equals(si)) {
            return;
        }
        lk.getFirst().setCounter(counter);
        lk.remove(si);
        lk.add(si);
        logger.debug("列表刷新: " + lk);
    }

    public LinkedList<ServerInfo> getServerList() {
        return this.lk;
    }

    /**
     * 查找服务.
     * @param ip IP地址.
     * @return ServerInfo
     */
    public ServerInfo findServer(String ip) {
        // Claims the first entry for this ip that is not yet alive, so repeated calls for one
        // address hand out different ports in sort order; returns null once all are alive.
        Iterator<ServerInfo> it = this.st.iterator();
        while (it.hasNext()) {
            ServerInfo si = it.next();
            if (si.getHostName().equals(ip) && si.getIsAlive() == -1) {
                si.setIsAlive(1);
                logger.info("找到服务器: " + si);
                return si;
            }
        }
        return null;
    }

    public ServerInfo getServerHost() {
        return serverHost;
    }

    /**
     * 服务主机设置.
     * @param serverHost 服务主机
     */
    public void setServerHost(ServerInfo serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * 成员计数，判断存活服务.
     * @param clientIP 客户端IP
     * @param clientPort 客户端端口
     */
    public synchronized void setMemberCount(String clientIP, int clientPort) {
        // Called once per heartbeat and needs the local host set. The local counter rises by one
        // per call and the sender's entry is stamped with it. Any other alive entry lagging by
        // more than the number of configured servers is marked dead, moved to the tail and turns
        // the service off. Example: 3 servers, counter 10, entry last stamped 6: 10 - 6 = 4 > 3,
        // so it is marked dead.
        MsockServer.isService = true;
        boolean flag = true;
        int counter = this.localHost.getCounter();
        counter++;
        this.localHost.setCounter(counter);

        Iterator<ServerInfo> it = this.st.iterator();
        while (it.hasNext()) {
            ServerInfo si = it.next();
            if (si.equals(this.localHost)) {
                continue;
            }
            if (si.getHostName().equals(clientIP) && si.getPort() == clientPort) {
                si.setIsAlive(1);
                si.setCounter(counter);
                continue;
            }
            int isAlive = si.getIsAlive();
            int c = si.getCounter();
            if (isAlive != -1 && counter - c > st.size()) {
                si.setIsAlive(-1);
                createServerList(si, counter);
                flag = false;
                MsockServer.isService = false;
                continue;
            }
            // Dead entries lagging by more than size + 5 are moved to the tail again; any dead
            // entry keeps flag false.
            if (isAlive == -1) {
                if (counter - c > st.size() + 5) {
                    createServerList(si, counter);
                }
                flag = false;
            }
        }
        // When every other server is reporting, the local host is moved to the tail.
        if (flag && !lk.getLast().equals(this.localHost)) {
            createServerList(this.localHost, counter);
        }
    }

    /**
     * 服务重置.
     */
    public void reset() {
        // Returns to the unconfigured state: empty list, no local or server host, and every
        // configured entry dead with counter 0.
        lk.clear();
        setLocalHost(null);
        setServerHost(null);
        Iterator<ServerInfo> it = this.st.iterator();
        while (it.hasNext()) {
            ServerInfo si = it.next();
            si.setIsAlive(-1);
            si.setCounter(0);
        }
    }

    public static void main(String[] args) {
    }

}
