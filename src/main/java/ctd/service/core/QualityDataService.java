/*
 * Serves quality-statistics requests: execute picks one of five queries by the integer queryFlag,
 * and each query writes its rows to res under "body". The aggregate queries build an HQL where
 * clause with positional parameters through setQueryCnd. They sum stage counts from
 * QualityData_Main, count rows in QualityData_ErrorNumb under the same filter, and merge both into
 * one map per organization or per classification. The error queries instead build a nested-list
 * condition with getQueryCnd and pass it to SimpleDAO. The resDataSet and CVX_JGDM dictionaries
 * are cached in fields by execute, so the helpers that read them depend on execute running first.
 */
package ctd.service.core;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.service.dao.DBService;
import ctd.util.MapperUtil;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityDataService extends DBService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualityDataService.class);

    /**
     * Entity property names placed after the alias prefix in the HQL conditions built by
     * setQueryCnd.
     */
    private String STATDATE = "StatDate", AUTHORORGANIZATION = "Authororganization", RECORDCLASSIFYING = "RecordClassifying";

    /**
     * The order matters: stageTypes[1] is used to pick out Stage1Fail, the only stage whose
     * display text gets the three-part "total | remaining | unfinished" form.
     */
    private String[] stageTypes = new String[]{"Stage1Success", "Stage1Fail", "Stage2Success", "Stage2Fail", "Stage3Success", "Stage3Fail"};

    /**
     * Filled once by execute and reused on later calls; setDic maps classification items, and
     * orgDic gives organization labels.
     */
    private Dictionary setDic, orgDic;

    /**
     * Scans setDic item by item and returns the text of the first item whose CustomIdentify equals
     * prop and whose DataStandardId matches; returns "" when nothing matches, which the callers
     * log as a warning.
     */
    private String getDicText(String prop, String DataStandardId) {
        List<DictionaryItem> itemsList = setDic.itemsList();
        HashMap<String, Object> data;
        for (DictionaryItem di : itemsList) {
            data = di.data();
            if (data.get("CustomIdentify").equals(prop) && data.get("DataStandardId").equals(DataStandardId))
                return S.obj2String(data.get("text"));
        }
        return "";
    }

    /**
     * Returns the resDataSet items for the requested DataStandardId whose CustomIdentify occurs
     * among the distinct RecordClassifying values in QualityData_Main. The request must carry
     * DataStandardId, because equals is called on it and a null value throws.
     */
    private void queryRecordClassifyingWhichHasData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        Dictionary dic = Dictionaries.instance().getDic("resDataSet");
        List<DictionaryItem> list = dic.itemsList();
        List<Map<String, Object>> items = new ArrayList<>();
        Session ss = (Session) ctx.get("$dbSession");
        Query q = ss.createQuery("select distinct a.RecordClassifying from QualityData_Main a");
        List<String> rs = q.list();
        String DataStandardId = (String) req.get("DataStandardId");
        for (DictionaryItem di : list) {
            if (DataStandardId.equals(di.getProperty("DataStandardId"))) {
                // The break after the first match adds each dictionary item at most once, even
                // when several distinct values could match it.
                for (String r : rs) {
                    Map<String, Object> m = di.data();
                    if (m.get("CustomIdentify").equals(r)) {
                        items.add(di.data());
                        break;
                    }
                }
            }
        }
        res.put("body", items);
    }

    /**
     * Same aggregation as queryQuaMainData, but grouped only by RecordClassifying. The prefix is
     * fixed to "Hospital", and the "Authororganization" key carries the classification as
     * "code@label", with the label found by getDicText. Any exception is logged, and body is then
     * left unset.
     */
    private void queryQuaMainDataWithOga(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

        // 查询条件
        String startTime = S.obj2String(req.get("startTime")),
                endTime = S.obj2String(req.get("endTime")),
                Authororganization = S.obj2String(req.get("Authororganization")),
                DataStandardId = (String) req.get("DataStandardId");

        Session ss = null;
        try {
            ss = (Session) ctx.get("$dbSession");
            StringBuffer hql1 =
                    new StringBuffer("select a.RecordClassifying as RecordClassifying,")
                            .append("sum(a.Stage1Success) as Stage1Success,sum(a.Stage2Success) as Stage2Success,sum(a.Stage3Success) as Stage3Success,")
                            .append("sum(a.Stage1Fail) as Stage1Fail,sum(a.Stage2Fail) as Stage2Fail,sum(a.Stage3Fail) as Stage3Fail,")
                            .append("sum(case when str(a.StatDate,'yyyy-MM-dd')>str(current_date()-5,'yyyy-MM-dd') then a.Stage1Fail else a.UnFinishCount end) as UnFinishCount")
                            .append(" from QualityData_Main a");
            StringBuffer hql2 =
                    new StringBuffer("select count(*) as numb,a.RecordClassifying as RecordClassifying")
                            .append(" from QualityData_ErrorNumb a");
            // No classification filter is passed here, so only the organization and date range
            // restrict both queries.
            HashMap<String, Object> qm = setQueryCnd(startTime, endTime, Authororganization, null, "a");
            Query q1 = ss.createQuery(hql1.append(" where ").append(qm.get("q")).append(" group by a.RecordClassifying").toString())
                    .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Query q2 = ss.createQuery(hql2.append(" where ").append(qm.get("q")).append(" group by a.RecordClassifying").toString())
                    .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            // Both queries share one where clause, so the same positional values are bound to both
            // in one loop, in the order setQueryCnd appended them.
            ArrayList<String> p = (ArrayList<String>) qm.get("p");
            for (int i = 0; i < p.size(); i++) {
                q1.setString(i, p.get(i));
                q2.setString(i, p.get(i));
            }
            List<Map<String, Object>> mainData = q1.list();
            List<Map<String, Object>> errorNumbData = q2.list();

            //统计总返回结果按照业务分类封装
            List<Map<String, Object>> resultList = new ArrayList<>();
            Map<String, Map<String, Object>> result = new HashMap<>();
            String org, cls = "Hospital";
            Map<String, Object> map;
            for (Map<String, Object> md : mainData) {
                org = (String) md.get("RecordClassifying");
                map = new HashMap<>();
                // Reuses the map already built for this key, so that rows with the same key merge
                // into one result entry instead of replacing each other.
                if ((map = result.get(org)) == null) {
                    map = new HashMap<>();
                    String orgName = getDicText(org, DataStandardId);
                    if (StringUtils.isEmpty(orgName))
                        LOGGER.warn("业务分类:" + org + ",没有对应分类");
                    map.put("Authororganization", org + "@" + orgName);
                }
                for (String st : stageTypes) {
                    Long count = md.get(st) == null ? (long) 0 : (Long) md.get(st);
                    if (stageTypes[1].equals(st)) {
                        Long uCount = md.get("UnFinishCount") == null ? (long) 0 : (Long) md.get("UnFinishCount");
                        // The unfinished count shown in green is Stage1Fail minus UnFinishCount,
                        // floored at 0; for example, 10 failures and 3 unfinished give "10 | 0 |
                        // ...7...".
                        Long c = count - uCount < 0 ? (long) 0 : count - uCount;
                        map.put(cls + st, count);
                        map.put(cls + st + "_text", count + " | 0 | <span style='color:green;'>" + c + "</span>");
                    } else {
                        map.put(cls + st, count);
                        map.put(cls + st + "_text", count);
                    }
                }
                result.put(org, map);
            }
            //扣除错误明细条数后更新 Stage1Fail 的显示文本
            for (Map<String, Object> end : errorNumbData) {
                org = (String) end.get("RecordClassifying");
                Long count, numb = (Long) end.get("numb");
                String text;
                if ((map = result.get(org)) != null) {
                    count = (Long) map.get(cls + "Stage1Fail");
                    text = (String) map.get(cls + "Stage1Fail_text");
                    // Fills the middle field with Stage1Fail minus the error-detail count, floored
                    // at 0; for example, count 10 and numb 4 turn "10 | 0 |" into "10 | 6 |".
                    // Groups that have error rows but no main row are skipped.
                    map.put(cls + "Stage1Fail_text", text.replace("| 0 |", "| " + ((count - numb) < 0 ? 0 : count - numb) + " |"));
                }
            }
            //将Map数据转成List
            for (String key : result.keySet())
                resultList.add(result.get(key));
            res.put("body", resultList);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Default query. It returns one map per organization, with keys of the form classification
     * code plus stage name (for example "C1Stage1Fail") and matching "_text" keys, plus
     * "Authororganization" as "code@label" from orgDic. queryQuaErorDataByNum also calls it to
     * total failures.
     */
    private void queryQuaMainData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

        // 查询条件
        String startTime = S.obj2String(req.get("startTime")),
                endTime = S.obj2String(req.get("endTime")),
                Authororganization = S.obj2String(req.get("Authororganization")),
                RecordClassifying = S.obj2String(req.get("RecordClassifying"));

        // Translates the comma-separated dictionary keys into their CustomIdentify values, so that
        // "k1,k2" becomes "C1,C2". Keys with no item, or with an empty identifier, are dropped; if
        // none resolve, the original string is kept unchanged.
        if (!S.isEmpty(RecordClassifying)) {
            StringBuffer rs = new StringBuffer();
            DictionaryItem it;
            String c;
            for (String s : RecordClassifying.split(",")) {
                it = setDic.getItem(s);
                if (it != null) {
                    c = (String) it.getProperty("CustomIdentify");
                    if (!S.isEmpty(c))
                        rs.append(",").append(c);
                }
            }
            if (rs.length() > 0)
                RecordClassifying = rs.substring(1);
        }

        Session ss = null;
        try {
            ss = (Session) ctx.get("$dbSession");
            StringBuffer hql1 =
                    new StringBuffer("select a.Authororganization as Authororganization,a.RecordClassifying as RecordClassifying,")
                            .append("sum(a.Stage1Success) as Stage1Success,sum(a.Stage2Success) as Stage2Success,sum(a.Stage3Success) as Stage3Success,")
                            .append("sum(a.Stage1Fail) as Stage1Fail,sum(a.Stage2Fail) as Stage2Fail,sum(a.Stage3Fail) as Stage3Fail,")
                            .append("sum(case when str(a.StatDate,'yyyy-MM-dd')>str(current_date()-5,'yyyy-MM-dd') then a.Stage1Fail else a.UnFinishCount end) as UnFinishCount")
                            .append(" from QualityData_Main a");
            StringBuffer hql2 =
                    new StringBuffer("select count(*) as numb,a.Authororganization as Authororganization,a.RecordClassifying as RecordClassifying")
                            .append(" from QualityData_ErrorNumb a");
            HashMap<String, Object> qm = setQueryCnd(startTime, endTime, Authororganization, RecordClassifying, "a");
            Query q1 = ss.createQuery(hql1.append(" where ").append(qm.get("q")).append(" group by a.Authororganization,a.RecordClassifying").toString())
                    .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            Query q2 = ss.createQuery(hql2.append(" where ").append(qm.get("q")).append(" group by a.Authororganization,a.RecordClassifying").toString())
                    .setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            ArrayList<String> p = (ArrayList<String>) qm.get("p");
            for (int i = 0; i < p.size(); i++) {
                q1.setString(i, p.get(i));
                q2.setString(i, p.get(i));
            }
            List<Map<String, Object>> mainData = q1.list();
            List<Map<String, Object>> errorNumbData = q2.list();

            //统计总返回结果按照机构封装
            List<Map<String, Object>> resultList = new ArrayList<>();
            Map<String, Map<String, Object>> result = new HashMap<>();
            String org, cls;
            Map<String, Object> map;
            for (Map<String, Object> md : mainData) {
                org = (String) md.get("Authororganization");
                cls = (String) md.get("RecordClassifying");
                map = new HashMap<>();
                if ((map = result.get(org)) == null) {
                    map = new HashMap<>();
                    String orgName = orgDic.getText(org);
                    if (StringUtils.isEmpty(orgName))
                        LOGGER.warn("机构编号:" + org + ",没有对应机构");
                    map.put("Authororganization", org + "@" + orgName);
                }
                // Each classification row for the organization adds its own six prefixed stage
                // counts to the shared organization map.
                for (String st : stageTypes) {
                    Long count = md.get(st) == null ? (long) 0 : (Long) md.get(st);
                    if (stageTypes[1].equals(st)) {
                        Long uCount = md.get("UnFinishCount") == null ? (long) 0 : (Long) md.get("UnFinishCount");
                        Long c = count - uCount < 0 ? (long) 0 : count - uCount;
                        map.put(cls + st, count);
                        map.put(cls + st + "_text", count + " | 0 | <span style='color:green;'>" + c + "</span>");
                    } else {
                        map.put(cls + st, count);
                        map.put(cls + st + "_text", count);
                    }
                }
                result.put(org, map);
            }
            //扣除错误明细条数后更新 Stage1Fail 的显示文本
            for (Map<String, Object> end : errorNumbData) {
                org = (String) end.get("Authororganization");
                cls = (String) end.get("RecordClassifying");
                Long count, numb = (Long) end.get("numb");
                String text;
                if ((map = result.get(org)) != null) {
                    count = (Long) map.get(cls + "Stage1Fail");
                    text = (String) map.get(cls + "Stage1Fail_text");
                    map.put(cls + "Stage1Fail_text", text.replace("| 0 |", "| " + ((count - numb) < 0 ? 0 : count - numb) + " |"));
                }
            }
            //将Map数据转成List
            for (String key : result.keySet())
                resultList.add(result.get(key));
            res.put("body", resultList);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Groups QualityData_Error rows by trimmed ErrorType, labels each group from the quaErrorCode
     * dictionary under the "Authororganization" key, and sums ErrorCount per fail stage.
     */
    private void queryQuaErorData(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        //查询条件
        String startTime = S.obj2String(req.get("startTime")),
                endTime = S.obj2String(req.get("endTime")),
                Authororganization = S.obj2String(req.get("Authororganization")),
                RecordClassifying = S.obj2String(req.get("RecordClassifying"));
        try {
            List<?> cnd = getQueryCnd(startTime, endTime, Authororganization, RecordClassifying);
            List<Map<String, Object>> list = find("QualityData_Error", cnd, ctx);
            List<Map<String, Object>> resultList = new ArrayList<>();
            // body is set to the empty list before any processing, so the caller receives an empty
            // list when there are no rows or when the parsing below throws.
            res.put("body", resultList);
            String[] stageTypes = new String[]{"Stage1Fail", "Stage2Fail", "Stage3Fail"};
            if (list.size() > 0) {
                Map<String, Map<String, Object>> result = new HashMap<>();
                for (Map<String, Object> m : list) {
                    String ErrorType = S.obj2String(m.get("ErrorType")).trim();
                    Map<String, Object> map = result.get(ErrorType);
                    if (map == null) {
                        map = new HashMap<>();
                        String orgName = Dictionaries.instance().getDic("quaErrorCode").getText(ErrorType);
                        if (StringUtils.isEmpty(orgName))
                            LOGGER.warn("错误编号:" + ErrorType + ",没有对应错误类型");
                        map.put("Authororganization", orgName);
                        result.put(ErrorType, map);
                    }
                    String key = "Hospital";
                    String value, newValue;
                    for (String stageType : stageTypes) {
                        // A stage is matched when its name contains the row's StageType text; for
                        // example, "2" matches Stage2Fail only.
                        if (stageType.contains(S.obj2String(m.get("StageType")))) {
                            value = S.obj2String(map.get(key + stageType));
                            newValue = S.obj2String(m.get("ErrorCount")) != null ? S.obj2String(m.get("ErrorCount")) : "0";
                            if (!StringUtils.isEmpty(value)) {
                                // Accumulates as Integer and stores the sum as a string; for
                                // example, an existing "3" plus "4" gives "7". A value that is not
                                // numeric throws, and the exception is logged by the catch below.
                                newValue = S.obj2String(Integer.valueOf(value) + Integer.valueOf(newValue));
                            }
                            map.put(key + stageType, newValue);
                            map.put(key + stageType + "_text", newValue);
                        }
                    }
                }
                for (String key : result.keySet())
                    resultList.add(result.get(key));
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Pages the error-detail rows of one classification and reports, for the page header, the
     * total Stage1Fail minus the number of detail rows. pageSize and pageNo must be present as
     * Integers.
     */
    private void queryQuaErorDataByNum(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        //查询条件
        String startTime = S.obj2String(req.get("startTime")),
                endTime = S.obj2String(req.get("endTime")),
                Authororganization = S.obj2String(req.get("Authororganization")),
                RecordClassifying = S.obj2String(req.get("RecordClassifying"));
        //分页信息
        int pageSize = (Integer) req.get("pageSize"),
                pageNo = (Integer) req.get("pageNo");
        DictionaryItem it = setDic.getItem(RecordClassifying);
        // Uses the item's CustomIdentify when the key is found in setDic, and otherwise uses the
        // raw value. This matches the prefix that queryQuaMainData produces for its keys.
        String cls = (it != null && !S.isEmpty((String) it.getProperty("CustomIdentify"))) ? (String) it.getProperty("CustomIdentify") : RecordClassifying;
        try {
            List<?> cnd = getQueryCnd(startTime, endTime, Authororganization, cls);
            SimpleDAO dao = new SimpleDAO("QualityData_ErrorNumb", ctx);
            QueryResult qr = dao.find(cnd, pageNo, pageSize, null, null);
            res.put("body", qr.getRecords());
            //record总记录数
            long total = Long.valueOf(qr.getTotalCount());
            res.put("totalCount", total);
            //还需要获取总错误数 两者相减 pageHeader用
            Map<String, Object> result = new HashMap<>();
            // Runs the default aggregation with the same request into a separate map, so its body
            // does not replace this method's paged body.
            queryQuaMainData(req, result, ctx);
            long failTotal = 0;
            for (Map<String, Object> m : (List<Map<String, Object>>) result.get("body")) {
                Long f = (Long) m.get(cls + "Stage1Fail");
                if (f != null)
                    failTotal += f;
            }
            // For example, 50 Stage1Fail in total across organizations and 12 detail rows give a
            // header count of 38.
            res.put("totalCountOnHeader", failTotal - total);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
        if (setDic == null)
            setDic = Dictionaries.instance().getDic("resDataSet");
        if (orgDic == null)
            orgDic = Dictionaries.instance().getDic("CVX_JGDM");
        // Flags 1 to 4 select the specialised queries. A missing flag, or any other value, falls
        // through to queryQuaMainData.
        Integer qd = (Integer) req.get("queryFlag");
        if (qd != null) {
            if (1 == qd) {
                this.queryRecordClassifyingWhichHasData(req, res, ctx);
                return;
            } else if (2 == qd) {
                this.queryQuaMainDataWithOga(req, res, ctx);
                return;
            } else if (3 == qd) {
                this.queryQuaErorData(req, res, ctx);
                return;
            } else if (4 == qd) {
                this.queryQuaErorDataByNum(req, res, ctx);
                return;
            }
        }
        this.queryQuaMainData(req, res, ctx);
    }

    /**
     * Returns "q", an HQL condition with "?" placeholders, and "p", the values to bind in the same
     * order. For example, the organizations "A,B" and classification "X" give
     * "a.Authororganization in(?,?) and a.RecordClassifying in(?)" with p [A,B,X]. With no
     * criteria, q is "1=1" and p is empty.
     */
    private HashMap<String, Object> setQueryCnd(String startTime, String endTime, String Authororganization, String RecordClassifying, String alias) {
        HashMap<String, Object> queryMap = new HashMap<>();
        //HQL查询条件及参数
        alias = S.isEmpty(alias) ? "" : S.join(new String[]{alias, "."});
        StringBuffer q = new StringBuffer();
        ArrayList<String> p = new ArrayList<>();
        if (!S.isEmpty(Authororganization)) {
            q.append(alias).append(AUTHORORGANIZATION).append(" in(");
            String[] ss = Authororganization.split(",");
            for (int i = 0; i < ss.length; i++) {
                q.append("?");
                if (i < ss.length - 1)
                    q.append(",");
                p.add(ss[i]);
            }
            q.append(")");
        }
        if (!S.isEmpty(RecordClassifying)) {
            if (q.length() > 0)
                q.append(" and ");
            q.append(alias).append(RECORDCLASSIFYING).append(" in(");
            String[] ss = RecordClassifying.split(",");
            for (int i = 0; i < ss.length; i++) {
                q.append("?");
                if (i < ss.length - 1)
                    q.append(",");
                p.add(ss[i]);
            }
            q.append(")");
        }
        //起始时间
        if (!S.isEmpty(startTime)) {
            if (q.length() > 0)
                q.append(" and ");
            // Only the first ten characters of each time are kept, which is the yyyy-MM-dd part
            // parsed by to_date; a shorter non-empty value throws.
            startTime = startTime.substring(0, 10);
            q.append(alias).append(STATDATE).append(">=to_date(?,'yyyy-MM-dd')");
            p.add(startTime);
        }
        if (!S.isEmpty(endTime)) {
            if (q.length() > 0)
                q.append(" and ");
            endTime = endTime.substring(0, 10);
            q.append(alias).append(STATDATE).append("<=to_date(?,'yyyy-MM-dd')");
            p.add(endTime);
        }
        // "1=1" keeps the "where" that callers always append valid when no filter is given.
        queryMap.put("q", q.length() > 0 ? q.toString() : "1=1");
        queryMap.put("p", p);
        return queryMap;
    }

    // 转义表达式字符串中的反斜杠和单引号
    private static String escapeExp(String value) {
        // Backslashes are doubled first, so that the backslashes added for quotes are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds each filter as a quoted-list expression string and parses the result with the
     * MapperUtil JSON mapper into the nested list that SimpleDAO takes. Several filters are
     * wrapped as ['and',e1,e2,...], and a single filter is used as it is. With no filters the
     * method returns null.
     */
    private List<?> getQueryCnd(String startTime, String endTime, String Authororganization, String RecordClassifying) throws Exception {
        List<String> exps = new ArrayList<String>();
        if (!StringUtils.isEmpty(startTime)) {
            startTime = startTime.substring(0, 10);
            StringBuffer s = new StringBuffer("['ge',['$','StatDate'],['todate',['s','").append(escapeExp(startTime)).append("'],['s','yyyy-MM-dd']]]");
            exps.add(s.toString());
        }
        if (!StringUtils.isEmpty(endTime)) {
            endTime = endTime.substring(0, 10);
            StringBuffer s = new StringBuffer("['le',['$','StatDate'],['todate',['s','").append(escapeExp(endTime)).append("'],['s','yyyy-MM-dd']]]");
            exps.add(s.toString());
        }
        if (!StringUtils.isEmpty(Authororganization)) {
            StringBuffer quoted = new StringBuffer();
            for (String s : Authororganization.split(",")) {
                if (quoted.length() > 0)
                    quoted.append(",");
                // Each comma-separated value becomes its own escaped quoted literal; for example,
                // A,B becomes 'A','B' inside the 'in' list.
                quoted.append("'").append(escapeExp(s)).append("'");
            }
            Authororganization = quoted.toString();
            StringBuffer s = new StringBuffer("['in',['$','Authororganization'],[").append(Authororganization).append("]]");
            exps.add(s.toString());
        }
        if (!StringUtils.isEmpty(RecordClassifying)) {
            StringBuffer quoted = new StringBuffer();
            for (String s : RecordClassifying.split(",")) {
                if (quoted.length() > 0)
                    quoted.append(",");
                quoted.append("'").append(escapeExp(s)).append("'");
            }
            RecordClassifying = quoted.toString();
            StringBuffer s = new StringBuffer("['in',['$','RecordClassifying'],[").append(RecordClassifying).append("]]");
            exps.add(s.toString());
        }
        String resultExps = "";
        if (exps.size() > 1) {
            resultExps = "['and',";
            for (int i = 0; i < exps.size(); i++) {
                if (i == exps.size() - 1) {
                    resultExps += exps.get(i) + "]";
                } else {
                    resultExps += exps.get(i) + ",";
                }
            }
        } else if (exps.size() == 1) {
            resultExps = exps.get(0);
        } else {
            return null;
        }
        return (List<?>) MapperUtil.getJsonMapper().readValue(resultExps, List.class);
    }

    /**
     * Loads the schema by entity name and returns every matching record without paging.
     */
    private List<Map<String, Object>> find(String enrtyName, List<?> queryCnd, Context ctx) throws ServiceException {
        Schema schema = SchemaController.instance().getSchema(enrtyName);
        SimpleDAO dao = new SimpleDAO(schema, ctx);
        QueryResult qr = dao.find(queryCnd);
        return qr.getRecords();
    }
}
