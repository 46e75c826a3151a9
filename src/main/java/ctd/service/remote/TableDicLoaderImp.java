/*
 * Forwards table-dictionary requests over RPC: each method fetches the dictionary by id from
 * DictionaryController, casts it to TableDictionary and passes its arguments unchanged to the
 * method of the same name. No state is kept between calls. A ControllerException from the lookup
 * becomes a null return, so callers cannot tell a failed lookup from a null result returned by the
 * dictionary itself.
 */
package ctd.service.remote;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;
import ctd.dictionary.TableDictionary;
import ctd.service.remote.base.TableDicLoader;
import ctd.util.annotation.RpcService;

import java.util.List;

public class TableDicLoaderImp implements TableDicLoader {

    @Override
    @RpcService
    public List<DictionaryItem> initAllItems(String dicId) {
        TableDictionary dic = null;
        try {
            // The cast assumes the id names a table dictionary; any other dictionary type raises
            // ClassCastException, which is not caught here and reaches the caller.
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            return dic.initAllItems();
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public List<DictionaryItem> getSlice(String dicId, String parentKey, int sliceType,
                                         String query) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            // parentKey, sliceType and query are forwarded as given; their meaning is defined by
            // TableDictionary.getSlice.
            return dic.getSlice(parentKey, sliceType, query);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public List<DictionaryItem> query(String dicId, String parentKey, String qs) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            // The query string qs is passed through unchanged; matching rules belong to
            // TableDictionary.query.
            return dic.query(parentKey, qs);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public List<DictionaryItem> getItemFromDBByText(String dicId, String text) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            return dic.getItemFromDBByText(text);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public DictionaryItem getItemFromDB(String dicId, String key) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            return dic.getItemFromDB(key);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public List<DictionaryItem> getItemsFromDB(String dicId, String keys) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            // keys arrives as a single string; how it is split into separate keys is left to
            // getItemsFromDB.
            return dic.getItemsFromDB(keys);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public List<DictionaryItem> getItemsFromDBByParentKey(String dicId, String parentKey) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController
                    .instance().get(dicId);
            return dic.getItemsFromDBByParentKey(parentKey);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public String getWholeText(String dicId, String key, int includeParentMinLen) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController.instance().get(dicId);
            // includeParentMinLen is forwarded unchanged to getWholeText, which builds the text
            // for the key.
            return dic.getWholeText(key, includeParentMinLen);
        } catch (ControllerException e) {
            return null;
        }
    }

    @Override
    @RpcService
    public DictionaryItem getItem(String dicId, String key) {
        TableDictionary dic = null;
        try {
            dic = (TableDictionary) DictionaryController.instance().get(dicId);
            return dic.getItem(key);
        } catch (ControllerException e) {
            return null;
        }
    }

}
