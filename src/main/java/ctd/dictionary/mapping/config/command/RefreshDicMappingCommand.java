/*
 * Brings a saved mapping back in line with its two dictionaries. It updates the texts of items
 * whose keys the mapping already has and adds source items the mapping lacks. It then drops
 * mapping items whose key has left the source, and refreshes or clears each mapped text against
 * the target dictionary. The result is saved, reloaded and broadcast; a failed save answers 500
 * and a failed lookup answers 404.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshDicMappingCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(RefreshDicMappingCommand.class);

    @Override
    public String getCommandName() {
        return "refreshDicMapping";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        System.out.println(req);
        Map<String, Object> body = (Map<String, Object>) req.get("body");
        String dicId = (String) body.get("dicId");
        String mappedDicId = (String) body.get("mappedDicId");
        String id = dicId + "@-@" + mappedDicId;

        try {
            Dictionary dic = DictionaryController.instance().get(dicId);
            Dictionary mappedDic = DictionaryController.instance().get(mappedDicId);
            // Both dictionaries must load; if either is null the request answers 404 before the
            // mapping is read.
            if (dic == null || mappedDic == null) {
                res.put("code", 404);
                res.put("msg", "字典或者被映射字典找不到。");
                return;
            }

            // The mapping id is built the same way as at creation.
            DictionaryMapping dm = DictionaryMappingController.instance().get(id);
            for (DictionaryItem item : dic.itemsList()) {
                MappingItem dmItem = dm.getMappingItem(item.getKey());
                if (dmItem != null) {
                    dmItem.setText(item.getText());
                } else {
                    // A source item new to the mapping is added with only key and text set.
                    MappingItem mi = new MappingItem();
                    mi.setKey(item.getKey());
                    mi.setText(item.getText());
                    dm.addMapping(mi);
                }
            }

            for (MappingItem dmItem : dm.getMappingItems()) {
                if (!dic.keyExist(dmItem.getKey())) {
                    dm.removeItem(dmItem.getKey());
                }
                // Each item's mapped key is looked up in the target dictionary; a key the target
                // no longer has is cleared to empty strings, not null. For example, mappedKey 'X'
                // missing from the target becomes '' with text ''. GetDicMappingCommand's sort
                // then counts such an item as mapped.
                String mappedKey = dmItem.getMappedKey();
                DictionaryItem mappedDicItem = mappedDic.getItem(mappedKey);
                if (mappedDicItem == null) {
                    dmItem.setMappedKey("");
                    dmItem.setMappedText("");
                } else {
                    dmItem.setMappedText(mappedDicItem.getText());
                }
            }
            // A failed save returns before the reload, so no reload or broadcast happens.
            try {
                dm.save();
            } catch (IOException e) {
                logger.error("Cannot save dictionary mapping: {}", id, e);
                res.put("code", 500);
                res.put("msg", "刷新映射信息失败。");
                return;
            }

            DictionaryMappingController.instance().reload(id);
            WatchHelper.send("dictionaryMappingUpdate", id, 0);
        } catch (ControllerException e) {
            logger.error("Cannot refresh dictionary mapping: {}", id, e);
            res.put("code", 404);
            res.put("msg", "刷新映射文件失败。");
        }

    }

    /**
     * Builds a display map for a dictionary item: the domain is the key's text before its first
     * dot, and a key without a dot is its own domain. The domain is shown by its name from
     * domainDic, or by the key when that name is empty. path joins domain and key, e.g. key 'a.b'
     * gives path 'a/a.b'.
     */
    private Map<String, String> makeItem(DictionaryItem item, Dictionary domainDic) {
        Map<String, String> m = new HashMap<>();
        String id = item.getKey();
        String domain = StringUtils.substringBefore(id, ".");
        String domainText = (StringUtils.isEmpty(domainDic.getText(domain))) ? domain : domainDic.getText(domain);
        m.put("domain", domainText);
        m.put("alias", item.getText());
        m.put("dicId", id);
        m.put("path", domain + "/" + id);
        return m;
    }
}
