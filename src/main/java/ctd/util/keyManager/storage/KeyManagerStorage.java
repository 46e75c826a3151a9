/*
 * Contract for backends that supply the last seed of an entry, either whole or restricted to a
 * related value, plus an exit hook for shutdown.
 */
package ctd.util.keyManager.storage;

public interface KeyManagerStorage {
	
	public String getSeedRelation(String entryName, int index, String val);
	
	public String getSeedRelation(String entryName, int index, String val,String pkey);
	
	public String getSeedRelation(String id);
	
	public String getSeed(String entryName);
	
	public String getSeed(String entryName,String pkey);
	
	public void exit();
}
