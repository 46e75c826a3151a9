/*
 * Checked exception raised while building key entries and rules from configuration, carrying a
 * message, a cause, or both.
 */
package ctd.util.keyManager;

public class KeyMgtInitException extends Exception {
	
	private static final long serialVersionUID = 2809565029531645934L;

	public KeyMgtInitException(String e){
		super(e);
	}
	public KeyMgtInitException(Exception e){
		super(e);
	}
	public KeyMgtInitException(String msg,Throwable t){
		super(msg,t);
	}
}
