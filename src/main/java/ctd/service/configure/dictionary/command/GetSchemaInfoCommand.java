/*
 * Passes the request's "entry", converted to a string, to CommandHelper.getScInfo, which fills the
 * response map directly.
 */
package ctd.service.configure.dictionary.command;

import java.util.Map;

public class GetSchemaInfoCommand implements Command {

	@SuppressWarnings("unchecked")
	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		String entry = String.valueOf(req.get("entry"));
		CommandHelper.getScInfo(entry, res);
	}
	

}
