/*
 * Contract for one named request handler run by CommandController.
 */
package ctd.dictionary.mapping.config.command;

import java.util.Map;

public interface Command {

    String getCommandName();

    void execute(Map<String, Object> req, Map<String, Object> res);

}
