/*
 * Writes each stream in a name-to-stream map as one entry of a zip archive on the given target.
 * Callers construct it, may set a comment, call zip, then call close to close every input and the
 * archive.
 */
package ctd.util.zip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

	private static int BUFFER_SIZE = 1024 * 4;

	private Map<String,InputStream> multiInputStream;

	private OutputStream target;

	private ZipOutputStream zos = null;

	private CheckedOutputStream cos = null;
	
	private String comment;

	public ZipUtil(Map<String,InputStream> lis, OutputStream os) {
		multiInputStream = lis;
		target = os;
	}

	@SuppressWarnings("resource")
	public void zip() throws IOException {
		zos = new ZipOutputStream(target);

		// Writes go through this CRC32 wrapper into the zip stream.
		cos = new CheckedOutputStream(zos, new CRC32());
		
		zos.setComment(comment);

		for (String name : multiInputStream.keySet()) {
			ZipEntry ze = new ZipEntry(name);
			// putNextEntry closes any previous entry, so entries follow the map's key order.
			zos.putNextEntry(ze);
			InputStream is = multiInputStream.get(name);
			is = new BufferedInputStream(is);
			int readSize = -1;
			byte[] temp = new byte[BUFFER_SIZE];
			while ((readSize = is.read(temp, 0, BUFFER_SIZE)) != -1) {
				cos.write(temp, 0, readSize);
			}
		}
	}

	public void close() {
		try {
			InputStream is=null;
			for(Iterator<InputStream> it=multiInputStream.values().iterator();it.hasNext();){
				is=it.next();
				if(is!=null)
					is.close();
			}
			// Closing the wrapper also closes the zip stream beneath it; any IOException here ends
			// the sequence and is discarded.
			if(cos!=null)
				cos.close();
			if(zos!=null)
				zos.close();
		} catch (IOException e) {
		}
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
}
