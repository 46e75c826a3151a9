/*
 * Receives JSON configuration-change messages carrying a command, a catalog and an id, and routes
 * each one to the controller registered under that catalog in a static map. A reload command
 * refreshes a single resource between two overridable hooks, and a reset command resets the whole
 * controller. In dev mode, after either command, the XML is fetched from the remote
 * "configuration.configLoader" service over RPC and written to the local file the controller uses.
 * The static senders build the same three-key map and publish it to CONFIG_TOPIC through
 * pubService, and only do so when the current domain is the configuration domain.
 */
package ctd.config.support;

import ctd.accredit.Organization;
import ctd.accredit.RolesController;
import ctd.accredit.UsersController;
import ctd.util.annotation.RpcService;
import ctd.config.ConfigController;
import ctd.config.MultiConfigController;
import ctd.config.app.AppConfigController;
import ctd.config.reportSchema.ReportSchemaController;
import ctd.config.schema.SchemaController;
import ctd.dictionary.Dictionaries;
import ctd.net.rpc.Client;
import ctd.net.rpc.Subscriber;
import ctd.servlet.SystemInitialize;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.print.PrintController;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to configuration change messages and reloads or resets the matching controller.
 *
 */
public class ConfigWatcher implements Subscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigWatcher.class);

    /**
     * Static and shared by every instance; it names the RPC service that both senders call
     * "publish" on.
     */
    public static String pubService = "publisher.publisher";
    public static final String CONFIG_TOPIC = "configuration/configWatcher";
    /**
     * CMD, CATALOG and ID are the keys of the message map; the senders write them and
     * onSubscribeMessage reads them, so they must match on both sides.
     */
    public static final String CMD = "cmd";
    public static final String CATALOG = "catalog";
    public static final String ID = "ID";
    /**
     * Filled once by the static block below; protected and mutable, so subclasses can read or add
     * entries. A catalog string with no entry yields null from get.
     */
    protected static Map<String, ConfigController> controllers = new HashMap<String, ConfigController>();
    static {
        // These keys are the catalog values a message must carry, e.g. catalog "dictionary" routes
        // to Dictionaries.instance().
        controllers.put("user", UsersController.instance());
        controllers.put("role", RolesController.instance());
        controllers.put("unit", Organization.instance());
        controllers.put("dictionary", Dictionaries.instance());
        controllers.put("schema", SchemaController.instance());
        controllers.put("application", AppConfigController.instance());
        controllers.put("print", PrintController.instance());
        controllers.put("report", ReportSchemaController.instance());
    }

    public ConfigWatcher() {
    }

    /**
     * Called only for CMD_RELOAD, before the controller reloads, with the id exactly as received
     * (possibly domain-qualified); does nothing here.
     */
    protected void beforeReload(String catalog, String id) {
    }

    protected void afterReload(String catalog, String id) {
    }


    @RpcService
    public void onSubscribeMessage(String message) {
        // cmd is cast straight to Integer, so the publisher must send it as an integer number, as
        // sendConfigMessage does with its Integer argument.
        HashMap<String,Object> msg =  (HashMap<String,Object>) JSONUtils.parse(message, HashMap.class);
        Integer cmd = (Integer) msg.get(CMD);
        String catalog = (String) msg.get(CATALOG);
        String id = (String) msg.get(ID);

        ConfigController cc = controllers.get(catalog);
        // Only CMD_RELOAD (0) and CMD_RESET (9) are handled; any other command value matches no
        // case and nothing happens.
        switch (cmd){
            case WatcherCommands.CMD_RELOAD:
                String resourceId = DomainUtil.getId(id);
                String domainId = DomainUtil.getDomainById(id);
                beforeReload(catalog, id);
                // When the id's domain part is the current domain, the bare resource id is
                // reloaded; otherwise the full domain-qualified id is passed on unchanged.
                cc.reload(DomainUtil.isCurrentDomain(domainId) ? resourceId : id);
                afterReload(catalog, id);
                if(AppContextHolder.isDevMode() && cc instanceof MultiConfigController){
                    MultiConfigController mc = (MultiConfigController) cc;
                    // The filename is looked up by resource id first, and looked up again with the
                    // domain id only when that gives an empty name.
                    String filename = mc.getConfigFilename(resourceId);
                    if(S.isEmpty(filename)){
                        filename = mc.getConfigFilename(resourceId, domainId);
                    }
                    // 开发模式下将远程资源文件复制到本地
                    Document doc = null;
                    try {
                        File file = new File(filename);
                        // The file and its parent directories are created before the remote call,
                        // so they exist even when the call returns null or throws.
                        if(!file.exists()){
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        // Sends the controller's class and the original id; a null result leaves
                        // the local file as it was.
                        doc = (Document)Client.rpcInvoke("configuration.configLoader", "getConfigDoc", new Object[]{mc.getClass(), id});
                        if(doc != null){
                            LOGGER.info("get doc from remote.");

                            XMLHelper.putDocument(file,doc);
                        }
                    } catch (Exception e) {
                        // 只打印不处理业务
                        LOGGER.error(e.getMessage());
                    }
                }
                break;
            // Reset has no before/after hooks. In dev mode it fetches the define document for
            // SystemInitialize's domain and writes it to the controller's ctrl filename without
            // first creating the file.
            case WatcherCommands.CMD_RESET:
                cc.reset();
                if(AppContextHolder.isDevMode()){
                    // 开发模式下将远程定义文件复制到本地
                    String filename = cc.getCtrlFilename();
                    Document doc = null;
                    try {
                        doc = (Document)Client.rpcInvoke("configuration.configLoader", "getDefineDoc", new Object[]{cc.getClass(), SystemInitialize.getDOMAIN()});
                        if(doc != null){
                            LOGGER.info("get doc from remote.");
                            XMLHelper.putDocument(filename,doc);
                        }
                    } catch (Exception e) {
                        // 只打印不处理业务
                        LOGGER.error(e.getMessage());
                    }
                }
                break;
        }
    }


    public static String getPubService() {
        return pubService;
    }

    /**
     * An instance method that writes the static field, so calling it on any instance changes the
     * target of both static senders.
     */
    public void setPubService(String pubService) {
        ConfigWatcher.pubService = pubService;
    }

    //PubSub
    public static void sendConfigMessage(Integer command, String catalog, String id){

        //不是配置域  不进行配置变动通知
        if (!DomainUtil.isConfigDomain()){
            return;
        }
        // Reached only in the configuration domain; elsewhere sendConfigMessage returns without
        // publishing. The map uses the same keys onSubscribeMessage reads.
        HashMap<String, Object> msg = new HashMap<String, Object>();
        msg.put(CMD, command);
        msg.put(CATALOG, catalog);
        msg.put(ID, id);
        // The publisher receives the topic first and the message as a JSON string second.
        Object[] params = new Object[]{CONFIG_TOPIC, JSONUtils.toString(msg)};
        try {
            // A failed publish is only logged; the caller gets no exception and no result.
            Client.rpcInvoke(getPubService(), "publish", params);
        } catch (Exception e) {
            LOGGER.error("send msg {} failed. ", msg, e);
        }
    }

    /**
     * Publishes the caller's map as given; onSubscribeMessage on the receiving side reads cmd,
     * catalog and ID from it.
     */
    public static void sendMessage(HashMap<String, Object> msg){

        //不是配置域  不进行配置变动通知
        if (!DomainUtil.isConfigDomain()){
            return;
        }

        Object[] params = new Object[]{CONFIG_TOPIC, JSONUtils.toString(msg)};
        try {
            Client.rpcInvoke(getPubService(), "publish", params);
        } catch (Exception e) {
            LOGGER.error("send msg {} failed. ", msg, e);
        }
    }

}
