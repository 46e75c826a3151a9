/*
 * Integer display-mode constants from -1 to 3, where ALL equals ONLY_LIST | ONLY_FORM.
 */
package ctd.config.schema;

public class DisplayModes {
	public static final int NO_LIST_DATA = -1;
	public static final int NONE = 0;
	public static final int ONLY_LIST = 1;
	public static final int ONLY_FORM = 2;
	public static final int ALL = 3;
}
