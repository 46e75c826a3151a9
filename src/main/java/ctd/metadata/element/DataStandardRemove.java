/*
 * Hooks around a generic record removal for the resource metadata tables, keyed by the request's
 * schema name. Before removal it refuses deletes that would leave dependents, clears a data set's
 * content rows, and copies the owning data set's CustomIdentify and DataStandardId into the
 * request; after a 200 response it reloads the matching dictionary, deletes a standard's
 * attachment elements and sends an XSD reload message with the copied values. The request map is
 * the only channel between the two hooks.
 */
package ctd.metadata.element;

import ctd.dictionary.Dictionaries;
import ctd.service.core.ServiceException;
import ctd.service.dao.SimpleRemove;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class DataStandardRemove extends SimpleRemove {
	/**
	 * Schema names compared with req.schema; CATALOG is used only for a dictionary reload after
	 * removal.
	 */
	private final static String CATALOG = "RES_DataSetCatalog";
	private final static String ELEMENT = "RES_DataElement";
	private final static String SET = "RES_DataSet";
	private final static String STANDARD = "RES_DataStandard";
	private final static String CATEGORY = "RES_DataElementCategory";
	private final static String GROUP = "RES_DataGroup";
	private final static String SET_CONTENT = "RES_DataSetContent";

	@SuppressWarnings("unchecked")
	public void doAfterExec(Map<String, Object> req, Map<String, Object> res,
			Context ctx) {

		// Nothing runs unless the removal reported 200, so a rejected or failed delete triggers no
		// reload or cleanup.
		if(((Integer)res.get("x-response-code"))==200){
			if(STANDARD.equals(req.get("schema"))){
				Dictionaries.instance().reload("resDataStandard");
				Session ss = null;
				try {
				String pkey = (String)req.get("pkey");
				if(pkey!=null){
					ss = (Session) ctx.get("$dbSession");
					// Elements marked $attachment pass the pre-check, so they are deleted here; a
					// failure is printed and swallowed, leaving the response at 200.
					Query q =ss.createSQLQuery("delete from RES_DataElement where DataStandardId=? and StandardIdentify='$attachment'");
					q.setString(0, pkey);
					q.executeUpdate();
				} 
				} catch (Exception e) {
				e.printStackTrace();
				}
			
			}
			if(CATALOG.equals(req.get("schema"))){
				Dictionaries.instance().reload("resDataSetCatalog");
			}
			if(SET.equals(req.get("schema"))){
				Dictionaries.instance().reload("resDataSet");
				// These values come from doBeforeExec, which sets them only when the parent data
				// set row was found.
				if(!StringUtils.isEmpty(S.obj2String(req.get("CustomIdentify"))))
				DataSetCatalogSave.sendReloadXSDMessage(S.obj2String(req.get("CustomIdentify")), S.obj2String(req.get("Version")));
				
			}
			if(CATEGORY.equals(req.get("schema"))){
				Dictionaries.instance().reload("resDataElementCata");
			}
			if(GROUP.equals(req.get("schema"))){
				Dictionaries.instance().reload("resDataGroup");
			}
			if(SET_CONTENT.equals(req.get("schema"))){
				if(!StringUtils.isEmpty(S.obj2String(req.get("CustomIdentify"))))
					DataSetCatalogSave.sendReloadXSDMessage(S.obj2String(req.get("CustomIdentify")), S.obj2String(req.get("Version")));
			}
		}
	}
	@SuppressWarnings("unchecked")
	public void doBeforeExec(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// An empty pkey skips every check and cleanup below.
		String pkey = S.obj2String(req.get("pkey"));
		if(!StringUtils.isEmpty(pkey)){
			Session ss = (Session) ctx.get("$dbSession");
			if(STANDARD.equals(req.get("schema"))){
				// Counts elements not marked $attachment; a standard with only two attachment
				// elements and no data sets passes both checks.
				Query q = ss
						.createQuery("select count(*) from RES_DataElement where DataStandardId = ? and (StandardIdentify is null or StandardIdentify <> '$attachment')");
				q.setString(0, pkey);
				if((Long)q.list().get(0)>0){
					throw new ServiceException(
							502, "该标准下还存在有数据元，删除失败");
				}
				q = ss.createQuery("select count(*) from RES_DataSet where DataStandardId = ?");
				q.setString(0, pkey);
				if((Long)q.list().get(0)>0){
					throw new ServiceException(
							502, "该标准下还存在有数据集，删除失败");
				}
			}
			if(ELEMENT.equals(req.get("schema"))){
				Query q = ss
						.createQuery("from RES_DataSetContent where DataElementId =?");
				q.setString(0, pkey);
				if(q.list().size()>0){
						throw new ServiceException(
								502, "有数据集引用到此数据元,删除失败");
				}
			}
			
			if(CATEGORY.equals(req.get("schema"))){
				Query q = ss
					.createQuery("from RES_DataElement where Category =?");
				q.setString(0, pkey);
				if(q.list().size()>0){
						throw new ServiceException(
								502, "该分类下还存在有数据元，删除失败");
				}
			}
			if(SET.equals(req.get("schema"))){
				// Content rows are deleted first with native SQL, then the data set row is read
				// for the values the XSD message needs.
				Query q = ss.createSQLQuery("delete from RES_DataSetContent where dataSetId=?");
				q.setString(0, pkey);
				q.executeUpdate();
				q = ss.createQuery("from RES_DataSet where DataSetId= ?");
				q.setString(0, pkey);
				List<Map<String, Object>> set = q.list();
				if (set.size() > 0) {
					req.put("CustomIdentify", set.get(0).get("CustomIdentify"));
					// Version carries the data set's DataStandardId.
					req.put("Version", set.get(0).get("DataStandardId"));
				}
			}
			if(GROUP.equals(req.get("schema"))){
				Query q = ss
				.createQuery("from RES_DataSetContent where DataGroup =?");
				q.setString(0, pkey);
				if(q.list().size()>0){
					throw new ServiceException(
							502, "有数据集引用到此数据组(段落),删除失败");
				}
			}
			if(SET_CONTENT.equals(req.get("schema"))){
				// Joins the content row to its data set to capture the same two values the SET
				// branch stores.
				Query q = ss.createQuery("select b.CustomIdentify,b.DataStandardId from RES_DataSetContent a,RES_DataSet b where a.DataSetContentId=? and a.DataSetId=b.DataSetId");
				q.setString(0, pkey);
				List<Object[]> list = q.list();
				if (list.size() > 0) {
					req.put("CustomIdentify", list.get(0)[0]);
					req.put("Version", list.get(0)[1]);
				}
			}
		}		
	}
}
