/*
 * Serializable contract for running table-dictionary methods remotely: set domain and dictionary
 * id, then call excByRemoter with a method name and arguments.
 */
package ctd.dictionary.support;

import java.io.Serializable;

public interface TableDicRemoter extends Serializable {

	String rpcName = "tableDicLoader";

	String beanName = "tableDicRemoter";

	public void setDomain(String domain);

	public void setDicId(String dicId);

	public Object excByRemoter(String method, Object[] pcs);

}
