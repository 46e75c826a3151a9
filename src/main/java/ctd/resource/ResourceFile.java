/*
 * Base for file-backed resources that are served with a content type. A static Properties table
 * maps file postfixes to content types, and it can be filled one entry at a time or from a
 * properties file. Each instance keeps its file name, postfix, existence flag and last load time.
 * Subclasses supply loading, the input stream and writing to an output stream.
 */
package ctd.resource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 资源文件对象,可以读取指定的文件作为输入流组件供使用者访问本地文件系统中的文件
 * 
 */
public abstract class ResourceFile {
	/**
	 * Shared by all instances and subclasses.
	 */
	static Properties oContentTypes = new Properties();
	String fileName;
	/**
	 * Zero until a subclass loads, so the first load sees a changed time.
	 */
	long lastModi;
	String postFix = "";
	boolean exists;

	public static void setContentTypeMapping(String sName, String sType) {
		oContentTypes.put(sName, sType);
	}

	public static String getContentTypeMapping(String sName) {
		return oContentTypes.getProperty(sName);
	}

	/**
	 * Adds entries to the existing table, and keys that appear again replace earlier values.
	 */
	public static void loadContentTypeMappingFile(String sFileName)
			throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(
				sFileName));
		oContentTypes.load(in);
	}

	public void setFileName(String sFileName) {
		fileName = sFileName;
	}

	public abstract void load() throws IOException;
	
	public boolean exists(){
		return exists;
	}

	public abstract InputStream getInputStream();

	/**
	 * The one-argument form always closes the stream after writing.
	 */
	public void writeToStream(OutputStream outs) throws IOException {
		writeToStream(outs, true);
	}

	public abstract void writeToStream(OutputStream outs, boolean needClose)
			throws IOException;

	public int length() {
		return 0;
	}

	public void setPostfix(String sName) {
		postFix = sName;
	}

	/**
	 * Gives an empty string when the postfix has no mapping. For example, postfix "js" with no
	 * "js" entry returns "".
	 */
	public String getContentType() {
		if (oContentTypes.containsKey(postFix)) {
			return oContentTypes.getProperty(postFix);
		}
		return "";
	}
}
