/*
 * Contract each key segment rule meets: segment text, optional name and fixed length.
 */
package ctd.util.keyManager.rule;

public interface Rule {
	public String toString();
	public String toString(Object param);
	public String getName();
	public int getLength();
}
