/*
 * Deletes the .dicm file of one mapping from the class path, then reloads the dictionary tree and
 * that mapping and broadcasts both updates.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.mapping.DictionaryMappingController;
import ctd.resource.ResourceCenter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class RemoveDicMappingCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(RemoveDicMappingCommand.class);

    @Override
    public String getCommandName() {
        return "removeDicMapping";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        Map<String, Object> body = (Map<String, Object>) req.get("body");
        // The ids are joined with '@-@' and dots become hyphens for the file name, e.g. 'a.b' and
        // 'c.d' give platform/reg/dicMapping/a-b@-@c-d.dicm.
        String dicmId = body.get("dicId") +"@-@"+body.get("mappedDicId");
        String path = "platform/reg/dicMapping/"+dicmId.replace(".", "-");

        // An id containing a slash or backslash is refused with 500, so the name stays a single
        // file inside the mapping folder.
        if (dicmId.indexOf('/') != -1 || dicmId.indexOf('\\') != -1) {
            res.put("code",500);
            res.put("msg", "不是一个有效的字典映射。");
            return;
        }

        try {
            Resource r = ResourceCenter.load("classpath:", path + ".dicm", false);
            File f = r.getFile();
            // A directory at that name is refused with 500 instead of being deleted.
            if (f.isDirectory()) {
                res.put("code",500);
                res.put("msg", "不是一个有效的字典映射。");
                return;
            }
            f.delete();
        } catch (IOException e) {
            // An IOException from loading or resolving the file returns early, so the reloads and
            // broadcasts below do not run.
            logger.error("Cannot remove dictionary mapping: {}", path, e);
            res.put("code",500);
            res.put("msg", "删除字典映射失败。");
            return;
        }

        DictionaryController.instance().reload("allDictionaries");
        DictionaryMappingController.instance().reload(dicmId);
        WatchHelper.send("dictionaryMappingUpdate", dicmId, 0);
        WatchHelper.send("dictionaryUpdate", "allDictionaries", 0);
    }
}
