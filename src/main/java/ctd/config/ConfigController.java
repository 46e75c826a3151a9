/*
 * Abstract base that keeps a cache of Config objects keyed by id, built from an XML definition
 * document. setDefineDoc(String) reads the file, records its absolute path, parent directory and
 * modification time, then passes the parsed document to the subclass overload, which fills the
 * cache. reset clears the cache and reloads, either from that file or, when no file path is known
 * outside the config domain, from the configuration domain over RPC. The document also carries
 * named args that can be read and written here. startSync runs the subclass's run on a background
 * thread.
 */
package ctd.config;

import ctd.config.support.ConfigWatcher;
import ctd.net.rpc.Client;
import ctd.servlet.SystemInitialize;
import ctd.util.DomainUtil;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigController implements Runnable,Serializable{
	private static final long serialVersionUID = -6148531311955361811L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigController.class);
    /**
     * Synchronized and insertion-ordered. reset empties it and reload(id) drops one entry.
     */
    protected Map<String, Config> cache = Collections.synchronizedMap(new LinkedHashMap<String, Config>());
    /**
     * Milliseconds to pause between sync passes; the default of 5000 is five seconds.
     */
    protected long updateDelay = 5000l;
    /**配置文件定义文件名*/
    protected String ctrlFilename;
    /**
     * lastModified of the definition file when it was loaded, compared later against the file's
     * current timestamp.
     */
    protected long ctrlFileVersion;
    protected String homePath;
    protected Document defineDoc;
    
    protected String calalog;
    
    protected Thread t;
    
    /**
     * If the file can't be parsed, the earlier path, version and cache stay as they were and the
     * subclass is not called.
     */
    public void setDefineDoc(String  fileName){
    	File f = new File(fileName);
    	this.defineDoc = XMLHelper.getDocument(f);
    	if(this.defineDoc==null){
    			LOGGER.error("init failed,can't get config file from:"+fileName);
    			return;
    	}
    	// Path and timestamp are set before delegating, so the subclass overload already sees the
    	// new ctrlFilename.
    	this.ctrlFilename = f.getAbsolutePath();
    	homePath = f.getParentFile().getAbsolutePath();
    	this.ctrlFileVersion = f.lastModified();
    	this.setDefineDoc(defineDoc);
    }
    
    public abstract void setDefineDoc(Document doc);
    
    public void reset(){
		// Clearing first means ids removed from the document don't survive; the subclass overload
		// only adds entries.
		cache.clear();
    	if(this.ctrlFilename!=null){
    		this.setDefineDoc(ctrlFilename);
    	}else if(!DomainUtil.isConfigDomain()){
    		loadRemoteDefineDoc();
    	}
		LOGGER.info(calalog + " reset.");
		// Broadcasts a config message with code 9 for this catalog and the current domain after
		// reloading.
		ConfigWatcher.sendConfigMessage(9, calalog, SystemInitialize.getDOMAIN());
	}
    
    /**
     * 定义文件在配置域的节点:重新从配置域取定义文件
     */
    private void loadRemoteDefineDoc(){
    	try {
    		// The returned document is re-parsed from its XML text, so the controller holds its
    		// own document. Any failure is only logged, and the cache stays empty after reset.
    		Document doc = (Document) Client.rpcInvoke("configuration.configLoader", "getDefineDoc",
    				new Object[] { getClass(), SystemInitialize.getDOMAIN() });
    		if(doc!=null) setDefineDoc(DocumentHelper.parseText(doc.asXML()));
    	} catch (Exception e) {
    		LOGGER.error(calalog + " define doc from configuration failed:" + e.getMessage());
    	}
    }
    
    public void reload(String id){
    	// Only removes the entry; nothing here loads it again.
    	this.cache.remove(id);
    }
    
    public Document getDefineDoc(){
    	return this.defineDoc;
    }
    
    public Document getDefineDoc(String domain){
    	// Returns null when no local definition file is known or the other domain's file does not
    	// exist.
    	if(StringUtils.isEmpty(this.ctrlFilename)){
    		return null;
    	}
    	String filename = getDomainCtrlFilename(domain);
    	File file = new File(filename);
    	if(!file.exists()){
    		return null;
    	}
    	return XMLHelper.getDocument(file);
    }
    
    /**
     * 其他域的定义文件:WEB-INF/域/...
     */
    protected String getDomainCtrlFilename(String domain){
    	// Replaces the first "WEB-INF" followed by one or more '/', ',' or '\' and "config".
    	// Example: ".../WEB-INF/config/app.xml" with domain "hr" gives ".../WEB-INF/hr/app.xml".
    	return this.ctrlFilename.replaceFirst("WEB-INF[/,\\\\]+config", "WEB-INF/"+domain);
    }
    
    public void setUpdateDelay(long d){
    	this.updateDelay = d;
    }
    
    
    public String getCalalog() {
		return calalog;
	}

	public long getCtrlFileVersion() {
		return ctrlFileVersion;
	}

	/**
	 * Creates the args element and the arg with this id when missing. The value is stored as
	 * String.valueOf(v), so null becomes "null". Changes stay in memory until the document is
	 * saved.
	 */
	public void setProptery(String nm,Object v){
		if(this.defineDoc==null){
			return;
		}
		Element root = this.defineDoc.getRootElement();
		Element args = (Element)root.selectSingleNode("args");
		if(args==null){
			args = DocumentHelper.createElement("args");
			root.add(args);
		}
		Element arg = (Element)args.selectSingleNode("arg[@id='"+nm+"']");
		if(arg==null){
			arg = DocumentHelper.createElement("arg");
			arg.addAttribute("id", nm);
			args.add(arg);
		}
		arg.setText(String.valueOf(v));
	}
	
	public String getProperty(String nm){
		if(this.defineDoc==null){
			return null;
		}
		Element arg = (Element)this.defineDoc.getRootElement().selectSingleNode("args/arg[@id='"+nm+"']");
		if(arg==null){
			return null;
		}else{
			return arg.getText();
		}
	}

	public String getCtrlFilename() {
		return ctrlFilename;
	}

	public String getHomePath() {
		return homePath;
	}

	/**
	 * The thread is created once. A call while it is still alive does nothing.
	 */
	public void startSync(){
		if(t==null){
			t = new Thread(this);
		}
		if(!t.isAlive()){
			t.start();
		}
	}
	
}
