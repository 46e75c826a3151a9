/*
 * Returns either the items of one dictionary or the contents of one mapping, depending on whether
 * the request names a target dictionary. Without mappedDicId, body becomes a list of key/text maps
 * for dicId. With it, body becomes the items of the mapping '<dicId>@-@<mappedDicId>', reordered
 * so unmapped ones come last.
 */
package ctd.dictionary.mapping.config.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.mapping.DictionaryMapping;
import ctd.dictionary.mapping.DictionaryMappingController;
import ctd.dictionary.mapping.MappingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDicMappingCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(GetDicMappingCommand.class);

    @Override
    public String getCommandName() {
        return "getDicMapping";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        // Values are cast to String when read, so a non-string dicId or mappedDicId throws
        // ClassCastException here.
        Map<String, String> body = (Map<String, String>) req.get("body");
        String dicId = body.get("dicId");
        String mappedDicId = body.get("mappedDicId");

        if (StringUtils.isEmpty(mappedDicId)) {
            // 获取基础字典某个字典项的定义，用于维护映射字典
            Dictionary dic;
            try {
                dic = DictionaryController.instance().get(dicId);
            } catch (ControllerException e) {
                logger.error("Cannot get content of dictionary: {}", dicId, e);
                res.put("code", 500);
                res.put("msg", "获取字典映射内容失败。");
                return;
            }
            List<DictionaryItem> items = dic.itemsList();
            // An empty dictionary leaves res with neither a body nor an error code.
            if (items==null || items.isEmpty()) {
                return;
            }
            List<Map<String, Object>> list = new ArrayList<>(items.size());
            for (DictionaryItem di : items) {
                Map<String, Object> m = new HashMap<>();
                m.put("key", di.getKey());
                m.put("text", di.getText());
                list.add(m);
            }
            res.put("body", list);
        } else {
            // 获取字典映射表
            String id = dicId + "@-@" + mappedDicId;
            try {
                DictionaryMapping dm = DictionaryMappingController.instance().get(id);
                List<MappingItem> items = dm.getMappingItems();
                // The comparator ranks each item by whether mappedKey is null: 0 when mapped, 1
                // when not, so mapped items come first. Collections.sort is stable, so items keep
                // their stored order within each group. For example, [A unmapped, B mapped, C
                // unmapped] becomes [B, A, C]. An empty-string mapped key counts as mapped.
                Collections.sort(items, new Comparator<MappingItem>() {
                    @Override
                    public int compare(MappingItem o1, MappingItem o2) {
                        int n1 = o1.getMappedKey() == null ? 1 : 0;
                        int n2 = o2.getMappedKey() == null ? 1 : 0;
                        return n1 - n2;
                    }
                });
                // The list put into body is the one getMappingItems returned, sorted in place.
                res.put("body", items);
            } catch (ControllerException e) {
                logger.error("Cannot get content for dictionary mapping: {}", id, e);
                res.put("code", 500);
                res.put("msg", "获取字典映射内容失败。");
            }
        }
    }
}
