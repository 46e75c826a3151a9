/*
 * After a successful simple save, writes the saved region into the "core1" index as a document
 * with key, text, parent key and pinyin code, the same layout DB2Solr builds. Index and expression
 * errors are printed and leave the already-set response unchanged.
 */
package ctd.test.grid;

import ctd.dictionary.CodeRule;
import ctd.service.core.ServiceException;
import ctd.service.dao.SimpleSave;
import ctd.util.context.Context;
import ctd.util.exp.ExpException;
import ctd.util.exp.ExpRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import wl.searchcore.SolrException;
import wl.searchcore.helper.SolrHelper;

public class SolrSave extends SimpleSave {
    @Override
    public void doAfterExec(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        if(((Integer)res.get("x-response-code")).intValue() == 200){
            try {
            	// This code rule string matches DB2Solr, so parent keys agree with those from a
            	// full rebuild.
            	CodeRule cr = new CodeRule("2,2,2,3,3,3,3,3,3");
            	SolrHelper sh = new SolrHelper("core1");
                Map<String,Object> m = (Map)req.get("body");
                Map<String, Object> p = new HashMap<String,Object>();
                String regionName = (String)m.get("regionName");
                String pyCode = (String)m.get("pyCode");
                p.put("key", m.get("regionCode"));
                p.put("text", regionName);
                p.put("parentKey", cr.getParentKey((String)m.get("regionCode")));
                if(StringUtils.isEmpty(pyCode))
                	pyCode = (String)ExpRunner.run(Arrays.asList("py", regionName), ctx);
                p.put("pyCode", pyCode);
                sh.update(p,true);
            } catch (SolrException e) {
                e.printStackTrace();
            } catch (ExpException e) {
                e.printStackTrace();
            }
        }

    }
}
