/*
 * Keeps a file's raw bytes in memory. setFileName records whether the file exists, and load reads
 * it again only when its modification time differs from the one stored. The other methods all
 * serve the buffer from the most recent load.
 */
package ctd.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryFile extends ResourceFile {
	byte[] buf;
	File file = null;

	public void setFileName(String sFileName) {
		file = new File(sFileName);
		exists = file.exists();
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
	 * load must have read the file first, because a null buffer makes the ByteArrayInputStream
	 * constructor throw.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(buf);
	}

	public void load() throws IOException {
		if (exists == false)
			return;
		// lastModi starts at zero, so the first load of an existing file always reads it.
		if (file.lastModified() != lastModi) {
			lastModi = file.lastModified();
			InputStream in = new FileInputStream(file);
			int len = (int) file.length();
			buf = new byte[len];
			in.read(buf);
			in.close();
		}
	}

	public void writeToStream(OutputStream outs, boolean needClose)
			throws IOException {
		if (buf == null)
			return;
		outs.write(buf, 0, buf.length);
		// The stream is flushed and closed only when the caller asks. Otherwise the caller keeps
		// ownership of it.
		if (needClose == true) {
			outs.flush();
			outs.close();
		}
	}
}
