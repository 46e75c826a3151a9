/*
 * Maps dotted resource names under a base path to ResourceFile objects of a chosen class, and
 * keeps them in a cache shared by every controller. getResourceFile checks the cache first.
 * Otherwise it builds the file path, creates the object and caches it only if the file exists.
 * Either way it calls load before returning, so a cached file is read again when it changes on
 * disk.
 */
package ctd.resource;

import java.io.IOException;
import java.util.HashMap;

/**
 * 资源文件访问与缓存系统
 */
public class ResourceFileController {
	private String sBasePath = "";
	/**
	 * The cache is static and keyed by the dotted name alone, so two controllers with different
	 * base paths share entries.
	 */
	private static HashMap<String, ResourceFile> oCacheFiles = new HashMap<String, ResourceFile>();

	public ResourceFileController(String sBasePath) {
		this.sBasePath = sBasePath;
	}

	public  ResourceFile getResourceFile(String sClsName,
			Class oCls) throws InstantiationException, IllegalAccessException, IOException {
		ResourceFile oResFile = findInCache(sClsName);
		if (oResFile == null) {
			// The last dot splits off the postfix. For example, base "/web" and name "app.main.js"
			// give "/web/app/main.js" with postfix "js". A name with no dot throws
			// StringIndexOutOfBoundsException.
			int dot = sClsName.lastIndexOf(".");
			String sPrefix = sClsName.substring(0, dot);
			String sPostfix = sClsName.substring(dot + 1);
			String sFileName = sBasePath + "/"
					+ sPrefix.replaceAll("\\.", "/") + "." + sPostfix;
			// oCls must be a ResourceFile subclass with an accessible no-argument constructor.
			oResFile = (ResourceFile) oCls.newInstance();
			oResFile.setFileName(sFileName);
			oResFile.setPostfix(sPostfix);
			// Missing files are not cached, so each request tries the lookup again.
			if (oResFile.exists()) {
				putIntoCache(sClsName, oResFile);
			}
		}
		oResFile.load();
		return oResFile;
	}

	private ResourceFile findInCache(String sClsName) {
		if (oCacheFiles.containsKey(sClsName)) {
			return (ResourceFile) oCacheFiles.get(sClsName);
		}
		return null;
	}

	private void putIntoCache(String sClsName, ResourceFile oResFile) {
		oCacheFiles.put(sClsName, oResFile);
	}

}
