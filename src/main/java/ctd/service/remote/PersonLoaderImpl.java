/*
 * Exposes the personnel records of one configured schema as RPC operations: a paged listing
 * through Hibernate, a schema-driven full lookup, lookup by personId or by field conditions, plus
 * create, update, logoff and batch insert. Read methods open their own session from the
 * "mySessionFactory" bean and close it in finally; some place it in the context under "$dbSession"
 * first. Writes go through ConfigRpcSupport.process with serviceId and EntryName. update and
 * logoff first call find(String) to read the stored record, and batchInsert calls save once per
 * record.
 */
package ctd.service.remote;

import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.schema.DataTypes;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.ServiceExecutor;
import ctd.service.remote.base.PersonLoader;
import ctd.util.AppContextHolder;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonLoaderImpl implements PersonLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersonLoaderImpl.class);

    /**
     * Schema id read on every call; it supplies the entity name, the item list and the coded-value
     * display text.
     */
    private String EntryName = "platform.reg.schemas.SYS_Personnel";

    /**
     * Service bean id for writes; logoff falls back to the part after the first dot when no bean
     * has this exact name, e.g. "platform.personnelService" becomes "personnelService".
     */
    private String serviceId = "platform.personnelService";

    @Override
    @RpcService
    public List<Map<String, Object>> find(int pageNo, int pageSize) {

        SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
        // If the schema is missing, sc is null, and the exception thrown when building the query
        // is caught below, so the method returns null.
        Schema sc = SchemaController.instance().getSchema(EntryName);
        Session ss = null;
        try {
            ss = sf.openSession();

            // The query has no ordering clause, so which rows land on a page depends on the
            // database's row order.
            String hql = "from " + sc.getEntityName();
            Query q = ss.createQuery(hql);
            // Example: pageNo 3 and pageSize 20 give first 40. Paging is applied only when
            // pageSize is above 0, so a pageSize of 0 or less returns every row.
            int first = (pageNo - 1) * pageSize;
            if (pageSize > 0) {
                q.setFirstResult(first);
                q.setMaxResults(pageSize);
            }
            List<Map<String, Object>> records = q.list();
            List<Map<String, Object>> rs = new ArrayList<Map<String, Object>>();
            List<SchemaItem> items = sc.getItems();
            for (Map<String, Object> m : records) {
                Map<String, Object> o = new HashMap<String, Object>();
                for (SchemaItem it : items) {
                    String name = it.getId();
                    // Virtual items and items missing from the row are skipped, so each output map
                    // holds only stored fields that the schema declares.
                    if (it.isVirtual() || !m.containsKey(name)) {
                        continue;
                    }
                    Object v = m.get(name);
                    o.put(name, v);
                    // Coded items also get an "<id>_text" display value, but only when the schema
                    // does not declare an item by that name itself.
                    if (it.isCodedValue() && sc.getItem(name + "_text") == null) {
                        o.put(name + "_text", it.toDisplayValue(v));
                    }
                }
                rs.add(o);
            }
            return rs;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        } finally {
            if (ss != null && ss.isOpen()) {
                ss.close();
            }
        }

    }

    @Override
    @RpcService
    public Map<String, Object> find() {
        Map<String, Object> res = new HashMap<String, Object>();
        Context ctx = ConfigRpcSupport.getContext();
        SchemaController.instance().getSchema(EntryName);
        Session ss = null;
        try {
            SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
            ss = sf.openSession();
            // The session is closed in finally, so nothing that reads it from the context may keep
            // using it after this method returns.
            ctx.put("$dbSession", ss);
            res = ConfigRpcSupport.find(EntryName);
        } catch (Exception e) {
            if (AppContextHolder.isDevMode()) {
                e.printStackTrace();
            }
            // If ConfigRpcSupport.find throws, res is still the empty map created above, so the
            // error reply holds only code and msg.
            res.put("code", 501);
            res.put("msg", "DataAccessException:" + e.getMessage());
            return res;
        } finally {
            if (ss != null && ss.isOpen()) {
                ss.close();
            }
        }
        return res;

    }

    /**
     * 查询
     *
     * @param id
     * @return
     */
    @Override
    @RpcService
    public Map<String, Object> find(String id) {
        Map<String, Object> res = new HashMap<String, Object>();
        Map<String, Object> req = new HashMap<String, Object>();
        //拼装条件
        List<?> cnd = Arrays.asList("eq", Arrays.asList("$", "personId"), Arrays.asList("s", String.valueOf(id)));
        req.put("schema", EntryName);
        req.put("cnd", cnd);
        // simpleQuery fills res; update and logoff read "code" and "body" from it.
        ServiceExecutor.execute("simpleQuery", req, res, ConfigRpcSupport.getContext());
        return res;
    }

    @Override
    @RpcService
    public Map<String, Object> find(Map<String, Object> queryCnd) {
        Map<String, Object> res = new HashMap<String, Object>();
        Context ctx = ConfigRpcSupport.getContext();
        Schema sc = SchemaController.instance().getSchema(EntryName);
        if (sc == null) {
            res.put("code", 402);
            res.put("msg", "NoSuchSchema");
            return res;
        }
        // Each condition value is converted in place to its schema item's type, so the caller's
        // map is modified.
        for (String key : queryCnd.keySet()) {
            Object value = DataTypes.toTypeValue(sc.getItem(key).getType(), queryCnd.get(key));
            queryCnd.put(key, value);
        }
        Session ss = null;
        try {
            SessionFactory sf = AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
            ss = sf.openSession();
            ctx.put("$dbSession", ss);
            SimpleDAO dao = new SimpleDAO(sc, ctx);
            List<Map<String, Object>> records = dao.find(queryCnd);
            res.put("body", records);
            res.put("code", 200);
        } catch (DataAccessException e) {
            if (AppContextHolder.isDevMode()) {
                e.printStackTrace();
            }
            res.put("code", 501);
            res.put("msg", "DataAccessException:" + e.getMessage());
            return res;
        } finally {
            if (ss != null && ss.isOpen()) {
                ss.close();
            }
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    @RpcService
    public Map<String, Object> update(Map<String, Object> rec) {

        //合并已有记录与传入的字段
        Map<String, Object> props = rec;
        String personId = (String) rec.get("personId");
        // When a stored record is found, its fields are taken first and the incoming fields
        // overwrite them, so the update carries a full record; otherwise rec is sent unchanged.
        if (personId != null) {
            List<Map<String, Object>> body = (List<Map<String, Object>>) find(personId).get("body");
            if (body != null && body.size() > 0) {
                props = body.get(0);
                props.putAll(rec);
            }
        }

        return ConfigRpcSupport.process(serviceId, EntryName, "update", props);
    }

    /**
     * Defaults are filled only for keys absent from rec, so a key present with a null value keeps
     * null; rec itself is modified and then sent as a create.
     */
    @Override
    @RpcService
    public Map<String, Object> save(Map<String, Object> rec) {
        //设置默认值 logoff:0
        if (!rec.containsKey("logoff")) {
            rec.put("logoff", "0");
        }
        //cardtype:'01'
        if (!rec.containsKey("cardtype")) {
            rec.put("cardtype", "01");
        }
        //gender:1
        if (!rec.containsKey("gender")) {
            rec.put("gender", "1");
        }
        //民族
        if (!rec.containsKey("ethnic")) {
            rec.put("ethnic", "01");
        }
        //iscancel:0
        if (!rec.containsKey("iscancel")) {
            rec.put("iscancel", "0");
        }
        //isexpert:0
        if (!rec.containsKey("isexpert")) {
            rec.put("isexpert", "0");
        }
        //prescriberight:0
        if (!rec.containsKey("prescriberight")) {
            rec.put("prescriberight", "0");
        }
        //narcoticright:0
        if (!rec.containsKey("narcoticright")) {
            rec.put("narcoticright", "0");
        }
        //psychotropicright:0
        if (!rec.containsKey("psychotropicright")) {
            rec.put("psychotropicright", "0");
        }
        //antibioticright:0
        if (!rec.containsKey("antibioticright")) {
            rec.put("antibioticright", "0");
        }

        return ConfigRpcSupport.process(serviceId, EntryName, "create", rec);
    }

    /**
     * 人员注销
     *
     * @param personId
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    @RpcService
    public Map<String, Object> logoff(String personId) {
        Map<String, Object> res = new HashMap<String, Object>();
        Map<String, Object> req = new HashMap<String, Object>();
        Map<String, Object> data = find(personId);
        int code = (Integer) data.get("code");
        // Error codes from the lookup pass through with their message; otherwise an empty body
        // gives 404, logoff "1" gives 402, and any other record is sent to the service as op
        // "logoff" with pkey personId.
        if (code > 200) {
            res.put("code", code);
            res.put("msg", data.get("msg"));
        } else {
            List<Map<String, Object>> body = (List<Map<String, Object>>) data.get("body");
            if (body.size() == 0) {
                res.put("code", 404);
                res.put("msg", "人员不存在");
            } else {
                String logoff = (String) body.get(0).get("logoff");
                if ("1".equals(logoff)) {
                    res.put("code", 402);
                    res.put("msg", "人员已经注销");
                } else {
                    String beanName = serviceId;
                    if (!AppContextHolder.containBean(serviceId)) {
                        beanName = StringUtils.substringAfter(serviceId, ".");
                    }
                    Context ctx = ContextUtils.getContext();
                    // Runs the service without any session left in this context under
                    // "$dbSession"; the read methods above close the sessions they store there.
                    if (ctx.has("$dbSession")) {
                        ctx.remove("$dbSession");
                    }
                    req.put("op", "logoff");
                    req.put("pkey", personId);
                    ServiceExecutor.execute(beanName, req, res, ctx);
                }
            }
        }

        return res;
    }

    @Override
    @RpcService
    public void batchInsert(List<Map<String, Object>> list) {
        // Each record is saved on its own and the replies are discarded, so failed saves go
        // unreported; a thrown exception stops the remaining records.
        for (Map<String, Object> data : list) {
            save(data);
        }
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setEntryName(String EntryName) {
        this.EntryName = EntryName;
    }

}
