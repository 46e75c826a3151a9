/*
 * Loads a JavaScript file, minifies it with the YUI JavaScriptCompressor and keeps the result in
 * memory as characters. setFileName records whether the file exists. load compresses again only
 * when the modification time changes, and it reuses one CharArrayWriter. writeToStream encodes the
 * cached text in GBK and adds a trailing newline. Compressor warnings are dropped and errors are
 * printed to standard error.
 */
package ctd.resource;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class CompressScriptFile extends ResourceFile {
	private CharArrayWriter  arrayWriter;
	/**
	 * The same charset is used to decode the source and to encode the output.
	 */
	private String encoding="GBK";
	File file = null;

	public void setFileName(String sFileName) {
		file = new File(sFileName);
		exists = file.exists();
	}

	public void load() throws IOException {
		if(exists==false)
			return;
		// lastModi is updated before parsing, so a file that fails to compress is not tried again
		// until its time changes.
		if(file.lastModified()!=lastModi){
			lastModi = file.lastModified();
			InputStreamReader in = new InputStreamReader(
					new FileInputStream(file),this.encoding);
			// The finally block closes the reader even when parsing or compressing throws.
			try {
				JavaScriptCompressor jsc=getJSC(in);
				// The writer is emptied only after getJSC has parsed the source, so a parse
				// failure leaves the previous output in place.
				if(arrayWriter!=null){
					arrayWriter.reset();
				}else{
					arrayWriter=new CharArrayWriter();
				}
				// The arguments are: no line breaks (-1), munge local names, verbose, do not keep
				// all semicolons, and keep optimizations on.
				jsc.compress(arrayWriter, -1, true, true, false, false);
			} finally {
				in.close();
			}
		}
	}

	public int length() {
		if (arrayWriter == null)
			return 0;
		return arrayWriter.size();
	}

	public boolean exists() {
		return exists;
	}

	/**
	 * A successful load is required first, because arrayWriter stays null until then.
	 */
	public String toString() {
		return arrayWriter.toString();
	}

	/**
	 * No byte stream is offered; callers use writeToStream or toString.
	 */
	public InputStream getInputStream() {
		return null;
	}

	public void writeToStream(OutputStream outs, boolean needClose)
			throws IOException {
		if (arrayWriter == null)
			return;
		OutputStreamWriter out = new OutputStreamWriter(outs,this.encoding);
		arrayWriter.writeTo(out);
		out.write("\n");
		out.flush();
		if (needClose == true) {
			out.close();
		}
	}
	
	/**
	 * The reporter ignores warnings. It prints errors with line and offset when the line is known,
	 * and it turns runtime errors into an EvaluatorException returned to the compressor.
	 */
	private JavaScriptCompressor getJSC(InputStreamReader in) throws EvaluatorException, IOException{
		return new JavaScriptCompressor(in,new ErrorReporter() {
			
			@Override
			public void warning(String message, String sourceName, int line,
					String lineSource, int lineOffset) {
			}
			
			@Override
			public void error(String message, String sourceName, int line,
					String lineSource, int lineOffset) {
				// A negative line means the error has no position.
				if (line < 0) {
		               System.err.println("\n[ERROR] " + message);
		            } else {
		               System.err.println("\n[ERROR] " + line + ':' + lineOffset + ':' + message);
		            }				
			}

			@Override
			public EvaluatorException runtimeError(String message,
					String sourceName, int line, String lineSource,
					int lineOffset) {
				return new EvaluatorException(message);
			}
		});
	}
}
