/*
 * Boots server-wide services once from a servlet configuration. init first records the domain, IP,
 * host name and web root in static fields read by the getters. It then starts the config
 * controllers on a daemon thread, and sets up MongoDB, the info collectors and the key manager on
 * the calling thread. The controller table holds eight built-in controllers keyed by context
 * property names, plus any custom ones set through setCustomcontrollers. Each controller gets its
 * definition document from a local path or from an RPC. Only those loaded locally start syncing.
 */
package ctd.servlet;

import ctd.accredit.Organization;
import ctd.accredit.RolesController;
import ctd.accredit.UsersController;
import ctd.config.ConfigController;
import ctd.config.app.AppConfigController;
import ctd.config.reportSchema.ReportSchemaController;
import ctd.config.schema.SchemaController;
import ctd.dictionary.Dictionaries;
import ctd.keyserver.MsockServer;
import ctd.net.rpc.Client;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.MongoUtil;
import ctd.util.NetUtils;
import ctd.util.S;
import ctd.util.collect.InfoCollector;
import ctd.util.collect.OnlineUserInfoCollector;
import ctd.util.collect.ServiceInfoCollector;
import ctd.util.context.Context;
import ctd.util.keyManager.KeyManager;
import ctd.util.print.PrintController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInitialize {
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInitialize.class);

	private static String SERVER_IP;// 服务器Ip

	private static String HOST_NAME;// 服务器机器名

	private static String HOME_PATH;// 应用部署路径

	private static String DOMAIN;//环境
	
	/**
	 * Built on the background thread; each key names the context property holding that
	 * controller's definition path.
	 */
	private static Map<String,ConfigController> controllers;//控制器
	
	/**
	 * Merged with putAll, so a custom entry with a built-in key replaces that controller.
	 */
	private static Map<String,ConfigController> customControllers;//自定义控制器
	
	@SuppressWarnings("resource")
	public static void init(ServletConfig cfg) {
		ServletContext servletContext = cfg.getServletContext();
		//初始化运行环境
		DOMAIN = DomainUtil.init();
		LOGGER.info("This app domain name is : {}", DOMAIN);
		//服务器ip,机器名,部署路径初始化
		SERVER_IP = NetUtils.getLocalHost();
		HOST_NAME = NetUtils.getHostName(SERVER_IP);
		HOME_PATH = servletContext.getRealPath("");
		LOGGER.info("Server started at ip:{},by host name:{},webroot path:{}",SERVER_IP,HOST_NAME,HOME_PATH);
		
		// The "staticInitContext" bean supplies every property read through ctx.value.
		Context ctx = AppContextHolder.getBean("staticInitContext",Context.class);
		// Filled on the background thread with the controllers whose documents came from local
		// paths.
		List<ConfigController> cons = new ArrayList<ConfigController>();
		//初始化控制器
		initControllersWithoutBlock(ctx,servletContext,cons);
		//初始化MongoDB
		initMongo(ctx);
		//初始化监控器
		initMonitor();
		//初始化秘钥管理器
		initKeyManager(ctx,servletContext);
	}

	/**
	 * Must be called before init's thread runs createControllers; later calls leave the built
	 * table unchanged.
	 */
	public static void setCustomcontrollers(LinkedHashMap<String,ConfigController> cs) {
		customControllers=cs;
	}
	
	private static void createControllers(){
		// Insertion order fixes the order in which documents are loaded and sync starts: built-ins
		// first, then custom controllers.
		controllers = new LinkedHashMap<String,ConfigController>(){
			private static final long serialVersionUID = 1605989130839389849L;
		{
			put("server.appConfigHome", AppConfigController.instance());
			put("server.roleHome", RolesController.instance());
			put("server.userHome", UsersController.instance());
			put("server.dictionaryHome", Dictionaries.instance());
			put("server.schemaHome", SchemaController.instance());
			put("server.unitConfigHome", Organization.instance());
			put("server.reportHome",ReportSchemaController.instance());
			put("server.printHome", PrintController.instance());
		}};
		
		// A replaced key keeps its original position in the LinkedHashMap.
		if(customControllers!=null) controllers.putAll(customControllers);
	}
	
	private static void initControllersWithoutBlock(final Context ctx,final ServletContext servletContext, final List<ConfigController> cons){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				createControllers();
				initControllers(ctx,servletContext,cons);
			}
		});
		// As a daemon, the thread does not keep the JVM alive, and init does not wait for it.
		t.setDaemon(true);
		t.start();
	}
	
	private static void initMonitor() {
		// 添加数据收集器
		InfoCollector.addCollector(OnlineUserInfoCollector.instance());
		InfoCollector.addCollector(ServiceInfoCollector.instance());
		// Collectors are registered before collection starts.
		InfoCollector.startCollect();
	}

	private static void initKeyManager(Context ctx,ServletContext servletContext){
		// 秘钥管理器初始化
		KeyManager.init();
		
		// 服务器设计文档加载
		String serverHome = ctx.value("server.serverHome");
		// MsockServer is created only when "server.serverHome" is set; its document path is
		// resolved against the web root.
		if (!S.isEmpty(serverHome)) {
			MsockServer mcs = MsockServer.newInstance();
			mcs.setDefineDoc(servletContext.getRealPath(serverHome));
		}
	}
	
	private static void initMongo(Context ctx){
		
		// 初始化mongodb
		String cfgServerIp = ctx.value("server.configServerIp");
		String cfgServerPort = ctx.value("server.configServerPort");
		// MongoDB is set up only when both the IP and port are set; a failure is logged and
		// startup continues.
		if (!StringUtils.isEmpty(cfgServerIp) && !StringUtils.isEmpty(cfgServerPort)) {
			try {
				MongoUtil.init();
				LOGGER.info("MongoUtil inited .");
			} catch (Exception e) {
				LOGGER.error("MongoUtil init failed: mongoDB not alived");
			}
		}
	}
	
	private static void initControllers(Context ctx,ServletContext servletContext, List<ConfigController> cons){
		for(String key: controllers.keySet()){
			ConfigController cc = controllers.get(key);
			// In the config domain each document comes from the local path named by the key's
			// property, and a missing path is only logged.
			if(DomainUtil.isConfigDomain()){//是否为配置域
				if (!DomainUtil.isAlone()){
					
				}
				String homePath = ctx.value(key);
				if(!StringUtils.isEmpty(homePath)){
					cc.setDefineDoc(servletContext.getRealPath(homePath));
					cons.add(cc);
					LOGGER.info("{} init...",cc.getClass().getName());
				}else{
					LOGGER.error("{}'s homepath is missing...",cc.getClass().getName());
				}
			}else{//业务运行域
				// Outside the config domain, dev mode loads local paths the same way.
				if (AppContextHolder.isDevMode()){
					String homePath = ctx.value(key);
					if(!StringUtils.isEmpty(homePath)){
						cc.setDefineDoc(servletContext.getRealPath(homePath));
						cons.add(cc);
						LOGGER.info("{} init...",cc.getClass().getName());
					}else{
						LOGGER.error("{}\\'s homepath is missing...",cc.getClass().getName());
					}
				}else{
					try {
						// Otherwise the remote loader is asked for the document by controller
						// class and DOMAIN, and the reply is reparsed from its XML text. A null
						// reply leaves the controller untouched, errors are logged per controller,
						// and these controllers are never added to cons.
						Object[] parameters = {cc.getClass(),DOMAIN};
						Document doc = (Document) Client.rpcInvoke("configuration.configLoader", "getDefineDoc", parameters);
						if(doc!=null) cc.setDefineDoc(DocumentHelper.parseText(doc.asXML()));
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
		
		}
		// Sync starts only after every document has been set.
		for(ConfigController cc: cons){
			cc.startSync();
		}
	}

	/**
	 * 返回当前服务器的IP
	 * 
	 * @return IP
	 */
	public static String getSERVER_IP() {
		// Null until init has run; the same holds for the other getters.
		return SERVER_IP;
	}

	/**
	 * 返回主机名称
	 * 
	 * @return 主机名称
	 */
	public static String getHOST_NAME() {
		return HOST_NAME;
	}

	/**
	 * 返回应用部署路径
	 * 
	 * @return 应用部署路径
	 */
	public static String getHOME_PATH() {
		return HOME_PATH;
	}

	/**
	 * 返回当前环境
	 * 
	 * @return 运行环境
	 */
	public static String getDOMAIN() {
		return DOMAIN;
	}
}
