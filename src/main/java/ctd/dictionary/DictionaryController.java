/*
 * Holds the process-wide cache of dictionaries, loaded through DictionaryLocalLoader, and evicts
 * dependent entries when one changes. A reload drops the entry, tells Dictionaries to reload, then
 * evicts every cached compose dictionary whose navigation dictionary has that id. A watch message
 * "dictionaryUpdate" is sent for each evicted dependant. invalidate skips the Dictionaries call,
 * so the two reload paths do not call each other back.
 */
package ctd.dictionary;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractController;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.ComposeDictionary;
import ctd.dictionary.TableDictionary;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

/***
 * 字典管理器
 */
public class DictionaryController extends AbstractController<Dictionary> {
    /**
     * Created lazily by instance(); the constructor also assigns it.
     */
    private static DictionaryController instance = null;

    private DictionaryController() {
        this.setLoader(new DictionaryLocalLoader());
        instance = this;
    }

    public static DictionaryController instance() {
        if (instance == null) {
            instance = new DictionaryController();
        }
        return instance;
    }

    @Override
    public void reload(String id) {
        super.reload(id);
        Dictionaries.instance().reload(id);
        reloadDicIfCompose(id);
    }

    /** 只丢弃本控制器缓存的字典(Dictionaries.reload时),不再回到Dictionaries */
    void invalidate(String id) {
        super.reload(id);
    }

    /**
     * Removing through the key iterator of store.asMap() evicts the entry from the cache itself.
     */
    public void reloadDicIfCompose(String id) {
        Iterator<String> it = store.asMap().keySet().iterator();
        while (it.hasNext()) {
            Dictionary dic = null;
            try {
                // A failed load is swallowed; dic stays null, fails the instanceof test and is
                // skipped.
                dic = store.get(it.next());
            } catch (ExecutionException e) {
            }
            if (dic instanceof ComposeDictionary) {
                if (((ComposeDictionary) dic).getNavDic().getId().equals(id)) {
                    it.remove();
                    WatchHelper.send("dictionaryUpdate",dic.getId(), 0);
                }
            }
        }
    }

    /**
     * Same eviction as reloadDicIfCompose, but matching table dictionaries by entity name.
     */
    public void reloadDicByEntityName(String entityName) {
        Iterator<String> it = store.asMap().keySet().iterator();
        while (it.hasNext()) {
            Dictionary dic = null;
            try {
                dic = store.get(it.next());
            } catch (ExecutionException e) {
            }
            if (dic instanceof TableDictionary) {
                if (((TableDictionary) dic).getEntityName().equals(entityName)) {
                    it.remove();
                    WatchHelper.send("dictionaryUpdate",dic.getId(), 0);
                }
            }
        }
    }


    /**
     * Like get, but returns null instead of throwing ControllerException.
     */
    @Deprecated
    public Dictionary getDic(String id) {
        try {
            return get(id);
        } catch (ControllerException e) {

        }
        return null;
    }

}
