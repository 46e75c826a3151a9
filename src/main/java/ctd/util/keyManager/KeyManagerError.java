/*
 * Unchecked error for runtime key failures such as counter overflow or a stored key that does not
 * fit the rules.
 */
package ctd.util.keyManager;

public class KeyManagerError extends Error{
	private static final long serialVersionUID = 1L;
	private String mErrorDsc;
	public KeyManagerError(String errorDsc){
		super(errorDsc);
		mErrorDsc = errorDsc;
	}
	public String getMessage(){
		return mErrorDsc;
	}
}
