/*
 * A ZipOutputStream subclass whose constructors pass the target to the parent and may record an
 * encoding name, which otherwise stays UTF-8.
 */
package ctd.util.zip;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class MyZipOutputStream extends ZipOutputStream {
	
	private String encoding = "UTF-8";
	 
	public MyZipOutputStream(OutputStream out) {
		super(out);
	}
	
	public MyZipOutputStream(OutputStream out,String encoding){
		super(out);
		this.encoding = encoding;
	}
	
	@SuppressWarnings("unused")
	private static byte[] getUTF8Bytes(String s) {
		System.out.println("1111111111111111111111111111111");
		return null;
	}

}
