/*
 * Elects one host of a configured cluster and keeps the other hosts as followers, exchanging
 * Java-serialized objects over TCP. setDefineDoc reads the XML configuration and either marks this
 * node standalone or builds a Membership and runs init on a new thread; start then probes the
 * listed servers, binds its own listening socket, and hands each accepted socket to a ServerThread
 * on a fixed pool. A follower also runs a ClientThread that polls the host; after repeated
 * failures, searchServer picks a successor from the server list. The static flags isHost,
 * isService and isConnection are shared between these threads and decide what ServerThread
 * answers.
 */
package ctd.keyserver;

import ctd.keyserver.util.MsockUtil;
import ctd.util.PeerObjectInputStream;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务解析类.
 *
 */
public class MsockServer implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsockServer.class);

    private ServerSocket serverSocket = null;

    private Membership ms = null;

    /**
     * Set by initFlag and searchServer; ServerThread reads it to choose between registering a
     * member and answering as a follower.
     */
    public static boolean isHost = false;

    /**
     * On the host, the first registering member triggers a WAIT_TIME sleep before this becomes
     * true.
     */
    public static boolean isConnection = false;

    /**
     * ServerThread answers key lookups only while this is true and replies null otherwise.
     */
    public static volatile boolean isService = false;

    /**
     * Accept timeout in milliseconds, set once a member registers; after that, six seconds without
     * a connection makes accept throw, which sends init into searchServer.
     */
    private static final int TIME_OUT = 6000;

    private static final int REQ_TIME = 2000;

    private static final int WAIT_TIME = 10000;

    /**
     * Failure and retry counter, written by start, connection and ClientThread; ClientThread
     * reacts once it reaches 2.
     */
    private int count = 0;

    /**
     * Local address, sent to peers as the first half of the "IP-port" identity string.
     */
    private String IP;

    private Document defineDoc;

    private ExecutorService pool;

    private static MsockServer mservice = null;

    /**
     * Lazily creates the single instance; getInstance returns null until this has been called.
     */
    public static MsockServer newInstance() {
        if (mservice == null) {
            mservice = new MsockServer();
        }
        return mservice;
    }

    private MsockServer() {
    }

    @Override
    public void run() {
        init();
    }

    /**
     * 设置配置信息.
     * @param fileName 服务配置文件路径
     */
    public void setDefineDoc(String fileName) {
        File f = new File(fileName);
        if (f != null && f.exists()) {
            this.defineDoc = XMLHelper.getDocument(f);
            if (this.defineDoc != null) {
                Element root = this.defineDoc.getRootElement();
                // A missing attribute defaults to "false", and Boolean.valueOf accepts only "true"
                // in any case, so anything else disables clustering.
                String cluster = root.attributeValue("isCluster", "false");
                boolean isCluster = Boolean.valueOf(cluster);
                if (!isCluster) {
                    // Standalone mode sets every flag true, so this node answers key lookups
                    // without listening for peers.
                    initFlag(true);
                    LOGGER.info("msockServer not open...");
                    return;
                }
                ms = new Membership(root);
                if (ms != null) {
                    // start blocks in its accept loop, so it runs on its own thread rather than
                    // the caller's.
                    new Thread(this).start();
                    LOGGER.info("msockServer start...");
                }

            }
        } else {
            // A missing configuration file is treated the same as clustering switched off.
            this.initFlag(true);
        }
    }

    public void init() {
        try {
            InetAddress ia = InetAddress.getLocalHost();
            IP = ia.getHostAddress();
            // start returns normally only if no port could be bound; otherwise it ends by
            // throwing, and a failure on an open server socket hands control to searchServer.
            start();
        } catch (IOException e) {
            LOGGER.error("MsockService: " + e.getMessage());
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                    pool.shutdown();
                } catch (IOException e1) {
                }
                searchServer();
            }
        }
    }

    public void start() throws IOException {
        Socket socket = null;
        ServerInfo ser = null;
        // 主机监听占用端口，从服务循环扫描服务IP列表。
        TreeSet<ServerInfo> hosts = ms.getServers();
        // The first server that accepts a connection and does not answer false becomes the server
        // host.
        for (ServerInfo si : hosts) {
            try {
                // socket keeps the last successfully opened connection, so it is null afterwards
                // only if no listed server could be reached at all.
                socket = new Socket(si.getHostName(), si.getPort());
                setTcpNoDelay(socket);
                boolean flag = connection(socket);
                if (!flag) {
                    LOGGER.info(si.toString() + " not server");
                    continue;
                }
                ms.setServerHost(si);
                LOGGER.info("find server: [" + si.toString() + "]");
                break;
            } catch (Exception e) {
            }
        }

        if (socket == null) {// 没找到服务，该台主机为服务主机。
            initFlag(true);
            // The new host listens, but key lookups stay disabled until searchServer sets
            // isService.
            isService = false;
            ser = findHost();
            // Null means the local IP is not in the configured list, so this node neither serves
            // nor listens.
            if (ser == null) {
                return;
            }
            ms.setLocalHost(ser);
            ms.setServerList(null);
        } else {// 该台主机为从服务。
            ser = ms.getLocalHost();
            // The follower's own ServerInfo comes from the host inside connection; without it,
            // start retries each second and gives up once count reaches the server count plus 3,
            // for example 5 with two servers.
            if (ser == null) {
                LOGGER.info("search server: " + count);
                count++;
                sleepTime(1000);
                if (count >= hosts.size() + 3) {
                    return;
                }
                start();
                return;
            }
            // connection closed this socket, so each poll by ClientThread reopens one to the
            // server host.
            ClientThread ct = new ClientThread(socket);
            ct.start();
        }
        // Every node listens on its own configured address with a backlog of 10, followers
        // included.
        serverSocket = new ServerSocket(ser.getPort(), 10, InetAddress.getByName(ser.getHostName()));

        // For example, 4 processors give 20 handler threads.
        int nThreads = Runtime.getRuntime().availableProcessors() * 5;
        pool = Executors.newFixedThreadPool(nThreads);
        if (serverSocket != null) {
            // The loop ends only when accept throws, for example on the timeout set by
            // ServerThread.
            while (true) {    //MultiThreads
                Socket so = serverSocket.accept();
                setTcpNoDelay(so);
                pool.execute(new ServerThread(so));
            }
        }
    }

    /**
     * 服务主机检测.
     * @return ServerInfo
     */
    private ServerInfo findHost() {
        ServerInfo si = ms.findServer(IP);
        return si;
    }

    /**
     * Clears the flags, resets membership and runs discovery again after two seconds; an
     * IOException retries recursively.
     */
    private void restart() {
        LOGGER.info("server reset...");
        initFlag(false);
        ms.reset();
        try {
            if (!serverSocket.isClosed()) {
                serverSocket.close();
                pool.shutdown();
            }
            sleepTime(2000);
            start();
        } catch (IOException e) {
            System.out.println("restart: " + e.getMessage());
            restart();
        } catch (Exception e) {
        }
    }

    private void searchServer() {
        LinkedList<ServerInfo> slist = checkServerList();
        // An empty list comes from checkServerList when no peer could be reached.
        if (slist.size() == 0) {  //server set exception
            restart();
            return;
        }
        initFlag(false);
        // The entry at index 1 is taken as the successor host.
        ServerInfo newServer = slist.get(1); //optional server
        try {
            // If the successor is this node, it takes over the host role and rebuilds the list
            // around itself.
            if (newServer.equals(ms.getLocalHost())) { //本机可继承注册表角色
                ms.setServerHost(null);
                ms.createServerList(newServer, 0);
                isHost = true;
                // With exactly three entries the new host waits WAIT_TIME before enabling key
                // lookups.
                if (slist.size() == 3) {
                    sleepTime(WAIT_TIME);
                    isService = true;
                    isConnection = true;
                }
            } else { //该台主机为从服务。
                ms.setServerHost(newServer);
                // Otherwise follow the successor and start polling it.
                Socket socket = new Socket(newServer.getHostName(), newServer.getPort());
                ClientThread ct = new ClientThread(socket);
                ct.start();
            }
        } catch (IOException e) {
            restart();
        }
    }

    /**
     * check server alive.
     * offer service list
     * @return LinkedList
     */
    private LinkedList<ServerInfo> checkServerList() {
        LinkedList<ServerInfo> temp = new LinkedList<ServerInfo>();
        LinkedList<ServerInfo> slist = ms.getServerList();
        // Lists of size 0 or 3 are returned without asking any peer.
        if (slist.size() == 0 || slist.size() == 3) {
            return slist;
        }
        temp.addAll(slist);
        Socket so = null;
        ObjectInputStream in = null;
        ObjectOutputStream out = null;
        Iterator<ServerInfo> it = slist.iterator();
        while (it.hasNext()) {
            ServerInfo si = it.next();
            // Only peers other than this node and the failed host are asked; blank host names are
            // skipped.
            if (si.equals(ms.getLocalHost()) || si.equals(ms.getServerHost())) {
                continue;
            }
            if ("".equals(si.getHostName())) {
                continue;
            }
            try {
                so = new Socket(si.getHostName(), si.getPort());
                in = new ObjectInputStream(so.getInputStream());
                out = new ObjectOutputStream(so.getOutputStream());
                // Sending Boolean true makes a ServerThread reply with its server list.
                out.writeObject(true);
                @SuppressWarnings("unchecked") LinkedList<ServerInfo> list = (LinkedList<ServerInfo>) in.readObject();
                // A peer's list replaces the result when its first entry's counter beats that of
                // the local list's first entry, so the newest view wins.
                if (list.getFirst().getCounter() > slist.getFirst().getCounter()) {
                    temp.clear();
                    temp.addAll(list);
                }
            } catch (Exception e) {
            } finally {
                close(in, out, so);
            }
        }
        // so stays null only when no peer socket could be opened, and then the empty result makes
        // searchServer restart.
        if (so == null) {
            temp.clear();
            return temp;
        }
        return temp;
    }

    public static MsockServer getInstance() {
        if (mservice == null) {
            return null;
        }
        return mservice;
    }

    public ServerInfo getServerHost() {
        if (ms == null) {
            return null;
        }
        return ms.getServerHost();
    }

    /**
     * Dispatches on the type of the first object read: Boolean asks for the server list, an
     * ArrayList of strings asks for a key, and a String "IP-port" is a membership handshake.
     */
    private class ServerThread implements Runnable {

        private Socket so = null;

        public ServerThread(Socket so) {
            this.so = so;
        }

        @Override
        public void run() {
            ObjectOutputStream out = null;
            ObjectInputStream in = null;
            String clientIP = "";
            int clientPort = 0;
            try {
                out = new ObjectOutputStream(so.getOutputStream());
                in = new PeerObjectInputStream(so.getInputStream());
                Object obj = in.readObject();
                if (obj instanceof Boolean) {
                    out.writeObject(ms.getServerList());
                    return;
                } else if (obj instanceof ArrayList) {
                    @SuppressWarnings("unchecked") List<String> list = (ArrayList<String>) obj;
                    if (isService) {
                        String key = MsockUtil.getKeyByName(list);
                        out.writeObject(key);
                    } else {
                        out.writeObject(null);
                    }
                    return;
                } else if (obj instanceof String) {
                    String[] ips = ((String) obj).split("-");
                    clientIP = ips[0];
                    clientPort = Integer.valueOf(ips[1]);
                    if (!isHost) {
                        if (ms.getServerHost() != null && clientPort == 0) {
                            // A follower that already knows a host answers false, which tells the
                            // caller that this node is not the server.
                            out.writeObject(false);
                            return;
                        }
                    } else {
                        // A caller that knows its port is registered as a member; a caller sending
                        // port 0 first gets its ServerInfo looked up by IP.
                        if (clientPort > 0) {
                            if (!isConnection) {
                                LOGGER.info("sleep 10s to start service...");
                                sleepTime(WAIT_TIME);
                                isConnection = true;
                            }
                            // The accept timeout is set only once, when the first member
                            // registers.
                            int timeout = serverSocket.getSoTimeout();
                            if (timeout == 0) {
                                serverSocket.setSoTimeout(TIME_OUT);
                            }
                            ms.setMemberCount(clientIP, clientPort);
                        } else {
                            ServerInfo client = ms.findServer(clientIP);
                            out.writeObject(client);
                        }
                    }
                    // Every handshake that was not refused ends with the current server list.
                    out.writeObject(ms.getServerList());
                }
            } catch (Exception e) {
                LOGGER.error("ServerThread exception: " + e.getMessage());
            } finally {
                close(in, out, so);
            }

        }
    }

    /**
     * 服务连接.
     * @param so 连接socket
     * @return 是否为服务主机
     */
    private boolean connection(Socket so) {
        ObjectInputStream in = null;
        ObjectOutputStream out = null;
        try {
            // ClientThread passes a socket that was closed after the previous poll, so it is
            // reopened to the current server host.
            if (so.isClosed() && ms.getServerHost() != null) {
                so = new Socket(ms.getServerHost().getHostName(),
                        ms.getServerHost().getPort());
                setTcpNoDelay(so);
            }
            in = new ObjectInputStream(so.getInputStream());
            out = new ObjectOutputStream(so.getOutputStream());
            ServerInfo si = ms.getLocalHost();
            out.writeObject(IP + "-" + (si == null ? 0 : si.getPort()));
            // Without a local ServerInfo, the host first replies with either false or this node's
            // ServerInfo.
            if (si == null) {
                Object obj = in.readObject();
                if (obj instanceof Boolean) { //server未找到
                    return (Boolean) obj;
                }
                ms.setLocalHost((ServerInfo) obj);
            }
            @SuppressWarnings("unchecked") LinkedList<ServerInfo> list = (LinkedList<ServerInfo>) in.readObject();
            ms.setServerList(list);
            return true;
        } catch (Exception e) {
            // Failures return true as well; only this counter tells ClientThread that the host is
            // unreachable.
            count++;
            LOGGER.error("ClientThread Exception: " + e.getMessage());
        } finally {
            close(in, out, so);
        }

        return true;
    }

    /**
     * Polls the host every REQ_TIME milliseconds and, after two counted failures, runs
     * searchServer once and ends.
     */
    private class ClientThread extends Thread {

        private Socket so = null;

        public ClientThread(Socket so) {
            this.so = so;
        }

        @Override
        public void run() {
            while (true) {
                if (count >= 2) {
                    count = 0;
                    isConnection = false;
                    searchServer();
                    break;
                }
                connection(so);
                sleepTime(REQ_TIME);
            }

        }
    }

    /**
     * Host, service and connection state always switch together here.
     */
    private void initFlag(boolean flag) { //init connection flag
        isHost = flag;
        isService = flag;
        isConnection = flag;
    }

    /**
     * Interrupts are ignored, so the full wait may be cut short but is never reported.
     */
    private void sleepTime(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Disables Nagle's algorithm so small serialized messages are sent at once.
     */
    private void setTcpNoDelay(Socket so) throws IOException {
        so.setTcpNoDelay(true);
    }

    /**
     * The output is closed first so anything still buffered is flushed before the socket closes.
     */
    private void close(ObjectInputStream in, ObjectOutputStream out, Socket so) {
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (so != null) {
                so.close();
            }
        } catch (IOException e) {
        }
    }
}
