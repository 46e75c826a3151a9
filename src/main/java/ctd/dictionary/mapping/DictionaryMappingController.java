/*
 * Singleton controller that lets a mapping be requested either by a full source@-@target id or by
 * a plain source dictionary id. getMappingId normalises every id by turning dots into dashes. For
 * a plain id, it looks for the one .dicm file in the mapping folder that starts with that id and
 * caches the result. get, isLoaded and reload pass the resolved id to the base controller.
 */
package ctd.dictionary.mapping;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractController;
import ctd.resource.ResourceCenter;
import ctd.util.S;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 字典映射控制器，根据字典ID自动生成映射ID，检索映射信息
 */
public class DictionaryMappingController extends AbstractController<DictionaryMapping> {

	private static DictionaryMappingController instance = new DictionaryMappingController();

	private byte check = 0;
	private String prefix = "platform.reg.dicMapping.";
	/**
	 * Caches dash-form dictionary ids to full mapping ids; lock guards it.
	 */
	private Map<String, String> dicIdMapping = new HashMap<String, String>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private DictionaryMappingController() {
		if (check != 0) {
			throw new IllegalAccessError("Illegal access of constructor, invoke instance() to get instance instead.");
		}
		setLoader(new DictionaryMappingLocalLoader());
		check++;
	}

	/**
	 * 映射关系ID和字典ID存在映射关系，因此需要比较转换ID
	 */
	@Override
	public boolean isLoaded(String id) {
		id = getMappingId(id);
		return super.isLoaded(id);
	}
	
	@Override
	public void reload(String id) {
		// Dropping the cached entry for a plain id makes the next lookup scan the folder again.
		if (!id.contains("@-@")) {
			lock.writeLock().lock();
			try {
				// cache keys are stored with '.' replaced by '-'
				dicIdMapping.remove(id.replace(".", "-"));
			} finally {
				lock.writeLock().unlock();
			}
		}
		id = getMappingId(id);
		super.reload(id);
	}
	

	@Override
	public DictionaryMapping get(String id) throws ControllerException {
		String mapId = getMappingId(id);
		// A plain id that matches no file, or several files, resolves to null and is reported as a
		// 404.
		if(mapId == null){
			throw new ControllerException(404, this.getClass().getSimpleName()
					+ " can not find instance " + id);
		}
		return super.get(mapId);
	}

	public MappingItem getMappingItem(String id, String key) throws ControllerException {
		DictionaryMapping dm = this.get(id);
		if (dm == null)
			return null;
		return dm.getMappingItem(key);
	}
	
	public String getMappingKey(String id, String key) throws ControllerException {
		MappingItem mi = getMappingItem(id, key);
		return mi == null ? null : mi.getMappedKey();
	}

	public String getMappingText(String id, String key) throws ControllerException {
		MappingItem mi = getMappingItem(id, key);
		return mi == null ? null : mi.getMappedText();
	}

	public static final DictionaryMappingController instance() {
		return instance;
	}

	private String getMappingId(String id) {
		id = id.replace(".", "-");
		// An id that already contains the separator needs no scan. Example: "a.b@-@c" becomes
		// "platform.reg.dicMapping.a-b@-@c".
		if (id.contains("@-@"))
			return prefix + id;
		lock.readLock().lock();
		try {
			String mapId = dicIdMapping.get(id);
			if (mapId != null)
				return mapId;
		} finally {
			lock.readLock().unlock();
		}
		// A read lock cannot be upgraded, so it is released first. The cache is then checked again
		// under the write lock in case another thread filled it in the meantime.
		lock.writeLock().lock();
		try {
			String mapId = dicIdMapping.get(id);
			if (mapId != null)
				return mapId;
			final String dicId = id;
			String classpath = ResourceCenter.getAbstractClassPath();
			File home = new File(classpath, prefix.replace(".", "/"));
			File[] files = home.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(dicId + "@-@");
				}
			});
			// Exactly one file must match, such as "a-b@-@c.dicm" for the id "a.b". No match,
			// several matches or a missing folder give null, and nothing is cached, so the next
			// call scans the folder again.
			if (files == null || files.length != 1)
				return null;
			mapId = prefix + S.substringBeforeLast(files[0].getName(), ".dicm");
			dicIdMapping.put(id, mapId);
			return mapId;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			lock.writeLock().unlock();
		}
		return null;
	}

}
