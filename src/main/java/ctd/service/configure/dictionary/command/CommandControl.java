/*
 * Dispatches dictionary-edit commands by name to Command beans configured in the commands map.
 * Unknown names get code 404 and a message in the response map instead of an exception.
 */
package ctd.service.configure.dictionary.command;

import java.util.HashMap;
import java.util.Map;

/**
 * 字典编辑的命令:按名称(Spring中commands的键)执行本包的命令,未知的命令答以code 404
 */
public class CommandControl {

	private Map<String, Command> commands = new HashMap<String, Command>();

	public void setCommands(Map<String, Command> commands) {
		// Replaces the whole map; commands are looked up in the injected map itself.
		this.commands = commands;
	}

	public void executeCommand(String cmd, Map<String, Object> req, Map<String, Object> res) {
		Command command = commands.get(cmd);
		if (command == null) {
			res.put("code", 404);
			// Example: cmd "foo" with no entry gives code 404 and msg "UnknownCommand:foo".
			res.put("msg", "UnknownCommand:" + cmd);
			return;
		}
		command.process(req, res);
	}
}
