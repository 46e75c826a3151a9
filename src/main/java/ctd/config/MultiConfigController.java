/*
 * Maps configuration ids to XML files under a home directory, one file per id named after the id
 * plus the suffix, possibly in subfolders or in another domain's directory. getConfigDoc reads the
 * file and records its modification time in loaded. run wakes every updateDelay and calls
 * syncDocs, which resets everything when the controller's own file is newer, and otherwise reloads
 * and broadcasts each recorded id whose file time has changed. Nodes without a local home
 * directory fetch documents over RPC instead.
 */
package ctd.config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ctd.config.support.ConfigWatcher;
import ctd.config.support.WatcherCommands;
import ctd.net.rpc.Client;
import ctd.net.rpc.exception.RpcException;
import ctd.util.DomainUtil;
import ctd.util.FileFinder;
import ctd.util.xml.XMLHelper;

/**
 * 一个目录一类配置的控制器:定义文件所在目录下(含子目录)每个配置一个文件,文件名为配置标识加后缀。
 * 带域名的标识(域.标识)读取该域的目录(WEB-INF/域/...)。
 */
public abstract class MultiConfigController extends SingleConfigController {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(MultiConfigController.class);

	protected String suffix = ".xml";

	/** 在子目录中查找配置文件 */
	protected boolean searchSubfolders = true;

	/** 已加载配置文件的最后修改时间,用于发现文件变动 */
	private Map<String, Long> loaded = new ConcurrentHashMap<String, Long>();

	@Override
	public void setDefineDoc(Document doc) {
		// Only stores the document; no parsing happens here.
		this.defineDoc = doc;
	}

	/**
	 * 读取配置文档
	 * 
	 * @param id 配置标识,可带域名
	 * @return 文档,文件不存在时为null
	 */
	public Document getConfigDoc(String id) {
		// Only a node that has no homePath and is neither standalone nor the configuration domain
		// goes remote.
		if (homePath == null && !DomainUtil.isAlone() && !DomainUtil.isConfigDomain()) {
			return getRemoteConfigDoc(id);
		}
		String filename = getConfigFilename(id);
		if (filename == null) {
			return null;
		}
		File f = new File(filename);
		// Recorded before parsing so syncDocs can compare against it later.
		loaded.put(id, f.lastModified());
		return XMLHelper.getDocument(f);
	}

	/**
	 * 没有本地配置目录的应用域节点(非开发模式)从配置域取文档,不带域名的标识为本域的配置
	 */
	private Document getRemoteConfigDoc(String id) {
		try {
			return (Document) Client.rpcInvoke("configuration.configLoader", "getConfigDoc",
					new Object[] { getClass(), DomainUtil.getIdWithDomain(id) });
		} catch (RpcException e) {
			LOGGER.error("get doc[{}] from configuration failed:{}", id, e.getMessage());
			// An RPC failure is logged and treated like a missing file.
			return null;
		}
	}

	/**
	 * 已存在的配置文件名
	 * 
	 * @return 文件的绝对路径,不存在时为null
	 */
	public String getConfigFilename(String id) {
		// The domain part of the id selects the directory and the plain id gives the file name.
		return find(getDomainHome(DomainUtil.getDomainById(id)), DomainUtil.getId(id));
	}

	/**
	 * 配置在指定域中的文件名,文件不存在时为该域目录下的新文件名
	 */
	public String getConfigFilename(String id, String domain) {
		String rid = DomainUtil.getId(id);
		String home = getDomainHome(domain);
		String filename = find(home, rid);
		// With no existing file the path is composed, for example home "/cfg" and id "r1" give
		// "/cfg/r1.xml" on Unix.
		return filename != null ? filename : home + File.separator + rid + suffix;
	}

	/**
	 * 配置在指定域、指定子目录下的文件名
	 * 
	 * @param parent 子目录,以/开头,为空时在根目录
	 */
	public String getConfigFilename(String id, String parent, String domain) {
		// No lookup is done, so the path is returned whether or not the file exists; a null parent
		// places the file directly in the home directory.
		return getDomainHome(domain) + (parent == null ? "" : parent) + File.separator + DomainUtil.getId(id) + suffix;
	}

	/**
	 * 指定域的配置目录,配置域或当前域即本控制器的目录
	 */
	public String getDomainHome(String domain) {
		// The controller's own home is used with a null homePath (which gives null), a null
		// domain, or the current domain.
		if (homePath == null || domain == null || DomainUtil.isCurrentDomain(domain)) {
			return homePath;
		}
		return getOtherDomainHome(domain);
	}

	/**
	 * 其他域的配置目录:WEB-INF/域/...
	 */
	protected String getOtherDomainHome(String domain) {
		// Replaces the first WEB-INF followed by a run of slashes, backslashes or commas and then
		// config; for example ".../WEB-INF/config/roles" with domain d becomes
		// ".../WEB-INF/d/roles".
		return homePath.replaceFirst("WEB-INF[/,\\\\]+config", "WEB-INF/" + domain);
	}

	private String find(String home, String rid) {
		if (home == null || rid == null) {
			return null;
		}
		File f = new File(home, rid + suffix);
		// The direct path is tried first; the subfolder search returns the first file with a
		// matching name, in FileFinder's order.
		if (f.isFile()) {
			return f.getAbsolutePath();
		}
		if (!searchSubfolders) {
			return null;
		}
		for (File file : FileFinder.search(home, suffix)) {
			if (file.getName().equals(rid + suffix)) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	@Override
	public void reset() {
		// Tracked times are dropped together with the cached configs, so nothing is reloaded until
		// the configs are read again.
		loaded.clear();
		super.reset();
	}

	@Override
	public void reload(String id) {
		loaded.remove(id);
		super.reload(id);
	}

	/**
	 * 定义文件变动时重置,已加载的配置文件变动时重新加载
	 */
	void syncDocs() {
		// A newer controller file triggers a full reset and skips the per-id check for this round.
		if (ctrlFilename != null && new File(ctrlFilename).lastModified() > ctrlFileVersion) {
			reset();
			return;
		}
		for (Map.Entry<String, Long> e : loaded.entrySet()) {
			String filename = getConfigFilename(e.getKey());
			// A missing file counts as time 0, so a deleted file differs from its recorded time
			// and triggers a reload.
			long ver = filename == null ? 0 : new File(filename).lastModified();
			if (ver != e.getValue()) {
				String id = e.getKey();
				// reload removes this entry from loaded while the loop runs, which
				// ConcurrentHashMap iteration allows; the id is tracked again only when it is read
				// again.
				reload(id);
				// Other nodes are told to reload the same id, with its domain attached.
				ConfigWatcher.sendConfigMessage(WatcherCommands.CMD_RELOAD, calalog, DomainUtil.getIdWithDomain(id));
				LOGGER.info("{} reloaded for file modified.", id);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(this.updateDelay);
				syncDocs();
			} catch (InterruptedException e) {
				// An interruption ends the loop; any other runtime error is logged and the loop
				// continues after the next sleep.
				return;
			} catch (RuntimeException e) {
				LOGGER.error("config sync failed:" + e.getMessage(), e);
			}
		}
	}
}
