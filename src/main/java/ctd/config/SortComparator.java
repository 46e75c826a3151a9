/*
 * Orders Sortable items by ascending getIndex; equal indexes compare as equal.
 */
package ctd.config;

import java.util.Comparator;

public class SortComparator implements Comparator<Sortable> {

	@Override
	public int compare(Sortable o1, Sortable o2) {
		int v1 = o1.getIndex();
		int v2 = o2.getIndex();
		return v1<v2?-1:(v1==v2?0:1);
	}

}
