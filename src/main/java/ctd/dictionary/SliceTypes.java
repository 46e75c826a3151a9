package ctd.dictionary;

/**
 * Holds seven distinct int constants, 0 through 6, used as slice type codes.
 */
public class SliceTypes {
	public static final int ALL = 0;
	
	public static final int ALL_LEAF = 1;
	
	public static final int ALL_FOLDER = 2;
	
	public static final int CHILD_ALL = 3;
	
	public static final int CHILD_LEAF = 4;
	
	public static final int CHILD_FOLDER = 5;
	/**
	 * Slice Child Layers
	 */
	public static final int CHILD_LAYER = 6;

}
