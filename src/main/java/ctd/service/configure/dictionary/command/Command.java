/*
 * Handles one request, reading req and writing its results into res.
 */
package ctd.service.configure.dictionary.command;

import java.util.Map;

public interface Command {

	void process(Map<String,Object> req, Map<String,Object> res);
}
