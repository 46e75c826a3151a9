/*
 * Adds a polling loop to ConfigController: run calls syncCtrlDoc, sleeps updateDelay milliseconds,
 * and repeats forever. Each pass resets the controller when its own definition file is newer than
 * the loaded version. It then checks every other domain's copy of the file, skipping config
 * domains, and sends a change message when a copy becomes newer. The in-memory document can also
 * be written back to the definition file.
 */
package ctd.config;

import ctd.config.support.ConfigWatcher;
import ctd.domain.DomainBean;
import ctd.util.DomainUtil;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SingleConfigController extends ConfigController {

	private static final long serialVersionUID = -3919290239926292885L;

	private static final Logger LOGGER = LoggerFactory.getLogger(SingleConfigController.class);
	
	/**
	 * Last seen timestamp per domain file path. The first sighting only records it, so nothing is
	 * sent on that pass.
	 */
	private Map<String,Long> ctrlFilesVersion =  new ConcurrentHashMap<String,Long>();
	
	void syncCtrlDoc() {
		if(StringUtils.isEmpty(ctrlFilename)){
			return;
		}
    	File file = new File(ctrlFilename);
    	long fileVer = file.lastModified();
    	if(fileVer>ctrlFileVersion){
    		// A successful reload through setDefineDoc(String) updates ctrlFileVersion, so the
    		// same change does not trigger again.
    		reset();
    	}
    	Map<String,DomainBean> ds = DomainUtil.getAllDomains();
    	for(String domain:ds.keySet()){
    		if(DomainUtil.isConfigDomain(domain)){
    			continue;
    		}
    		
    		String filename = getDomainCtrlFilename(domain);
        	File f = new File(filename);
        	if(!f.exists()){
        		continue;
        	}
        	long fVer = f.lastModified();
        	if(!this.ctrlFilesVersion.containsKey(filename)){
        		ctrlFilesVersion.put(filename, fVer);
        		continue;
        	}
        	
        	if(fVer>this.ctrlFilesVersion.get(filename)){
        		ctrlFilesVersion.put(filename, fVer);
        		ConfigWatcher.sendConfigMessage(9, calalog, domain);
        		LOGGER.info(filename+" update version for file modified.");
        	}
    	}
	}
	
	public File saveCtrlFile(){
		if(this.defineDoc==null){
			return null;
		}
		File file = new File(this.ctrlFilename);
	    XMLHelper.putDocument(file, defineDoc);
	    return file;
	}
	
	public File saveCtrlFile(long lastModified){
		File file = saveCtrlFile();
		if(file!=null){
			// Saving moves the file's timestamp. Setting it to a chosen value decides whether the
			// next pass sees it as newer than ctrlFileVersion.
			file.setLastModified(lastModified);
		}
		return file;
	}

	@Override
	public void run() {
		while(true){
			this.syncCtrlDoc();
			try {
				Thread.sleep(this.updateDelay);
			} catch (InterruptedException e) {
				LOGGER.error("config update thread sleep falied:{}",e.getMessage());
			}
		}
	}
}
