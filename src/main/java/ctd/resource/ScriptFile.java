/*
 * Caches a script file's text as characters decoded with Cp1252. writeToStream encodes the text
 * back with the same charset and adds a newline. load reads the file again only when its
 * modification time changes.
 */
package ctd.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ScriptFile extends ResourceFile {
	private char[] buf;
	private String encoding="Cp1252";
	File file = null;

	public void setFileName(String sFileName) {
		file = new File(sFileName);
		exists = file.exists();
	}

	public void load() throws IOException {
		if(exists==false)
			return;
		if (file.lastModified() != lastModi) {
			lastModi = file.lastModified();
			InputStreamReader in = new InputStreamReader(
					new FileInputStream(file), this.encoding);
			// The array is sized by the byte count. Cp1252 maps each byte to one character, so the
			// two counts match.
			int len = (int) file.length();
			buf = new char[len];
			in.read(buf);
			in.close();
		}
	}

	public int length() {
		if (buf == null)
			return 0;
		return buf.length;
	}

	public boolean exists() {
		return exists;
	}

	/**
	 * A load must have filled buf first, or the String constructor throws.
	 */
	public String toString() {
		return new String(buf);
	}

	/**
	 * No byte stream is offered; use writeToStream or toString.
	 */
	public InputStream getInputStream() {
		return null;
	}

	public void writeToStream(OutputStream outs, boolean needClose)
			throws IOException {
		if (buf == null)
			return;
		OutputStreamWriter out = new OutputStreamWriter(outs, this.encoding);
		out.write(buf, 0, buf.length);
		out.write("\n");
		out.flush();
		if (needClose == true) {
			out.close();
		}
	}
}
