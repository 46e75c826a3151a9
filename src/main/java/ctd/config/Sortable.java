/*
 * Declares an integer index that SortComparator uses to order items.
 */
package ctd.config;

public interface Sortable {
	public void setIndex(int index);
	public int getIndex();
}
