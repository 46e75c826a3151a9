/*
 * Creates a mapping that pairs every item of a source dictionary with a target dictionary,
 * optionally replacing an earlier mapping of the same source. It copies the source items' keys and
 * texts into a new DictionaryMapping and saves it. It then deletes the previous mapping if its id
 * differs, reloads the dictionary tree and the new mapping, and broadcasts both updates.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.mapping.DictionaryMapping;
import ctd.dictionary.mapping.DictionaryMappingController;
import ctd.dictionary.mapping.MappingItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDicMappingCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(CreateDicMappingCommand.class);

    @Override
    public String getCommandName() {
        return "createDicMapping";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        Map<String, Object> body = (Map<String, Object>) req.get("body");
        String dicId = (String) body.get("dicId");
        String mappedDicId = (String) body.get("mappedDicId");
        // Ids are joined with '@-@', e.g. 'a.b' and 'c.d' give the mapping id 'a.b@-@c.d'.
        String dicmId = dicId + "@-@" + mappedDicId;
        String originalMappedDicId = (String) body.get("originalMappedDicId");

        // toDelete is null when the request sent no original target. It is acted on only when it
        // names a different mapping, so saving the same pair again never deletes the file just
        // written.
        String toDelete = StringUtils.isNotEmpty(originalMappedDicId) ? dicId + "@-@" + originalMappedDicId : null;

        try {
            Dictionary dic = DictionaryController.instance().get(dicId);
            if (dic == null) {
                res.put("code", 404);
                res.put("msg", "字典【" + dicId + "】找不到。");
                return;
            }

            List<DictionaryItem> items = dic.itemsList();
            DictionaryMapping dm = new DictionaryMapping();
            dm.setDicId(dicId);
            dm.setMappedDicId(mappedDicId);
            dm.setAlias(dic.getAlias());
            dm.setId(dicmId);
            // Only key and text are set on each new item, so nothing from an earlier mapping's
            // mapped keys carries over.
            for (DictionaryItem di : items) {
                MappingItem mi = new MappingItem();
                mi.setKey(di.getKey());
                mi.setText(di.getText());
                dm.addMapping(mi);
            }
            dm.save();
            // Removal comes after the save, so a failed save leaves the old mapping in place; a
            // failed removal only writes a 500 into res, and the reloads below still run.
            if (toDelete != null && !dicmId.equals(toDelete)) {
                removeMapping(toDelete, res);
            }

            // Reloading allDictionaries refreshes the tree that lists mappings; each reload is
            // followed by a watcher broadcast for the same id.
            DictionaryController.instance().reload("allDictionaries");
            WatchHelper.send("dictionaryUpdate", "allDictionaries", 0);
            DictionaryMappingController.instance().reload(dicmId);
            WatchHelper.send("dictionaryMappingUpdate", dicmId, 0);
        } catch (ControllerException | IOException e) {
            logger.error("Cannot create dictionary mapping: {}", dicmId, e);
            res.put("code", 500);
            res.put("msg", "无法创建字典映射。");
        }
    }

    /**
     * A missing old mapping is skipped without any response code.
     */
    private void removeMapping(String toDelete, Map<String, Object> res) {
        try {
            DictionaryMapping dm = DictionaryMappingController.instance().get(toDelete);
            if (dm != null) dm.remove();
        } catch (ControllerException | IOException e) {
            logger.error("Cannot remove dictionary mapping: {}", toDelete, e);
            res.put("code", 500);
            res.put("msg", "删除旧映射失败。");
        }
    }
}
