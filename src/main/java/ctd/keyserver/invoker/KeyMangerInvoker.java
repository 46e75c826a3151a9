/*
 * Contract for obtaining a key string for a named entry and records.
 */
package ctd.keyserver.invoker;

import java.util.HashMap;
import java.util.List;

public interface KeyMangerInvoker {
	String getKey(String entryName,List<HashMap<String,String>> rec,String pkey,Object obj);

}
