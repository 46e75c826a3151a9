/*
 * Resolves Spring resources from a prefix plus path using one DefaultResourceLoader bound to this
 * class's class loader. The overloads default to the classpath prefix and to requiring that the
 * resource exists. Other helpers give the absolute file-system path of the classpath root.
 */
package ctd.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * 资源加载:以classpath:或file:为前缀取得Spring资源
 */
public class ResourceCenter {
	public static final String CLASSPATH = "classpath:";

	private static final DefaultResourceLoader loader = new DefaultResourceLoader(ResourceCenter.class.getClassLoader());

	/**
	 * 从classpath加载资源
	 */
	public static Resource load(String path) throws FileNotFoundException {
		// Example: load("conf/app.xml") resolves "classpath:conf/app.xml".
		return load(CLASSPATH, path);
	}

	/**
	 * 加载资源,资源不存在时抛出FileNotFoundException
	 */
	public static Resource load(String prefix, String path) throws FileNotFoundException {
		// The prefix is joined to path without a separator, so it must include its colon, such as
		// "file:".
		return load(prefix, path, true);
	}

	/**
	 * 加载资源
	 * 
	 * @param mustExist 为false时资源可以不存在(如将要写入的文件)
	 */
	public static Resource load(String prefix, String path, boolean mustExist) throws FileNotFoundException {
		Resource r = loader.getResource(prefix + path);
		// With mustExist false a non-existent resource is still returned, so callers can create or
		// write it.
		if (mustExist && !r.exists()) {
			throw new FileNotFoundException(prefix + path);
		}
		return r;
	}

	/**
	 * classpath根目录的绝对路径
	 */
	public static String getAbstractClassPath() throws URISyntaxException {
		// Valid only when the classpath root is a directory on disk, because the URL must convert
		// to a File.
		return new File(ResourceCenter.class.getClassLoader().getResource("").toURI()).getAbsolutePath();
	}

	public static String getAbstractClassPath(String path) throws URISyntaxException {
		// Example: root /app/classes and "a/b.xml" give /app/classes/a/b.xml on Unix.
		return getAbstractClassPath() + File.separator + path;
	}
}
