/*
 * Serves dictionaries over RPC, running the lookup under a token matched to the dictionary's
 * domain. If the caller's "$userRoleToken" maps to a different token, that token is put under both
 * "$userRoleToken" and "user" for the lookup. The original is restored in finally. Table
 * dictionaries without remote support and query-only dictionaries are returned unchanged. Others
 * go through DicToXMLDic.
 */
package ctd.dictionary;

import ctd.account.UserRoleToken;
import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.TableDictionary;
import ctd.util.AppContextHolder;
import ctd.util.S;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;

/***
 * 远程字典加载器
 * 不支持远程的TableDictionary及只读字典原样返回，其余字典转换为XMLDictionary返回
 */
public class DictionaryRemoteLoader implements ConfigurableLoader<Dictionary> {

    @Override
    @RpcService
    public Dictionary load(String id) throws ControllerException {
        UserRoleToken urt = (UserRoleToken) ContextUtils.get("$userRoleToken", UserRoleToken.class);
        if(urt!=null){
            UserRoleToken token = processUserRoleTokenByResourceId(urt, id);
            if (urt != token) {
                ContextUtils.put("$userRoleToken", token);
                ContextUtils.put("user", token);
            }
        }
        try {
            Dictionary dic = DictionaryController.instance().get(id);
            // Checked before isQueryOnly, so a non-remote table dictionary is returned whatever
            // its query-only flag.
            if (dic instanceof TableDictionary && !((TableDictionary)dic).isSupportRemote()) {
                return dic;
            }
            if (dic.isQueryOnly()) return dic;
            Dictionary nDic = DicToXMLDic.toXMLDictionary(dic);
            return nDic;
        } finally {
            if (urt != null) {
                ContextUtils.put("$userRoleToken", urt);
                ContextUtils.put("user", urt);
            }
        }
    }

    /**
     * Example: app "a", id "b.sex", token domain "a" gives the mapping token for "b"; id "a.sex"
     * or a token already in "b" keeps urt.
     */
    public static UserRoleToken processUserRoleTokenByResourceId(UserRoleToken urt, String id) {
        String currentDomain = AppContextHolder.getName();
        if (!S.isEmpty(currentDomain) && id.contains(".")) {
            String domain = S.substringBefore(id, ".");
            if (!currentDomain.equals(domain)) {
                if (!urt.getDomain().equals(domain)) {
                    return urt.getMappingUrt(domain);
                }
            }
        }
        return urt;
    }
}
