/*
 * Tells whether a dictionary has a mapping by scanning the .dicm file names under
 * platform/reg/dicMapping in the class path. The first file whose source part, with hyphens turned
 * into dots, equals dicId yields a body. That body holds the target id and a 'domain name: alias'
 * label. With no match the response carries neither a body nor an error code. The class-path root
 * is resolved once in the constructor.
 */
package ctd.dictionary.mapping.config.command;

import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.resource.ResourceCenter;
import ctd.util.S;

import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 判断某字典是否有映射库。
 */
public class JudgeHasMappingCommand implements Command {
    private static final Logger logger = LoggerFactory.getLogger(JudgeHasMappingCommand.class);
    /**
     * Left null when the constructor's URISyntaxException is logged.
     */
    private String classpath;
    public JudgeHasMappingCommand(){
    	try{
    		classpath=ResourceCenter.getAbstractClassPath();
    	}catch(URISyntaxException e) {
        	logger.error("classPath is loading error",e);
        }
    }
    @Override
    public String getCommandName() {
        return "judgeHasMapping";
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res) {
        Map<String, Object> body = (Map<String, Object>) req.get("body");
        String dicId = (String) body.get("dicId");
        List<String> mappings = getMappingList();

        try {
            Dictionary domainDic = DictionaryController.instance().get("domain");
            if (mappings!=null) {
                for (String mp : mappings) {
                    // Here every hyphen becomes a dot, ICD ids included, so a source part
                    // 'diag-ICD-10' is compared as 'diag.ICD.10'.
                    String left = S.substringBefore(mp, "@-@").replace("-",".");
                    // Only the first match is reported; when several files share a source, the
                    // unspecified order of listFiles decides which one.
                    if (left.equals(dicId)) {
                        String mappedDicId = S.substringBetween(mp, "@-@", ".dicm").replace("-", ".");
                        String mappedDomain = S.substringBefore(mappedDicId, ".");
                        String domainName = domainDic.getText(mappedDomain);
                        // An empty domain name falls back to the domain key in the label.
                        domainName = (StringUtils.isEmpty(domainName))?mappedDomain:domainName;
                        String mapName = domainName+": "+DictionaryController.instance().get(mappedDicId).getAlias();
                        Map<String, String> r = new HashMap<>();
                        r.put("mapId", mappedDicId);
                        r.put("mapName", mapName);
                        res.put("body", r);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("search dictionary mapping failed: {}", dicId, e);
            res.put("code", 500);
            res.put("msg", "查询是否有映射失败");
        }

    }

    /**
     * Lists bare .dicm file names, returning null when there are none.
     */
    private List<String> getMappingList() {
        File home = new File(classpath, "platform/reg/dicMapping");
        File[] files = home.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".dicm");
            }
        });
        if (files!=null && files.length>0) {
            List<String> list = new ArrayList<>(files.length);
            for (File file : files) {
                String name = file.getName();
                list.add(name);
            }
            return list;
        } else {
            return null;
        }
    }
}
