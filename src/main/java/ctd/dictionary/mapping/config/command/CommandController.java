/*
 * Maps command names to handlers and runs the one a request names; an unknown name gets code 404
 * in the response.
 */
package ctd.dictionary.mapping.config.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandController {

    private Map<String, Command> commands = new HashMap<>();

    /**
     * A later command with the same name replaces an earlier one; a null or empty list leaves the
     * map unchanged, and entries are never removed.
     */
    public void setCommands(List<Command> commands) {
        if (commands!=null && !commands.isEmpty()) {
            for (Command command : commands) {
                this.commands.put(command.getCommandName(), command);
            }
        }
    }

    public void fire(String cmd, Map<String, Object> req, Map<String, Object> res) {
        Command command = commands.get(cmd);
        if (command!=null) {
            command.execute(req, res);
        } else {
            res.put("code", 404);
            res.put("msg", "不能识别的请求。");
        }
    }
}
