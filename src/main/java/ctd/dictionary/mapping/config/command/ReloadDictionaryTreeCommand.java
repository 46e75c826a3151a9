/*
 * Reloads the allDictionaries entry in DictionaryController and broadcasts a dictionaryUpdate so
 * watchers pick up the change; it reads nothing from the request and writes nothing to the
 * response.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;

import java.util.Map;

public class ReloadDictionaryTreeCommand implements Command {

    @Override
    public String getCommandName() {
        return "reloadDictionaryTree";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        DictionaryController.instance().reload("allDictionaries");
        WatchHelper.send("dictionaryUpdate", "allDictionaries", 0);
    }
}
