/*
 * Marker type, with no members, for records that collectors gather.
 */
package ctd.util.collect;

public interface Info {

}
