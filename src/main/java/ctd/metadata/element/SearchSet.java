/*
 * Builds a slash-separated catalog path for a data set name. execute reads setName and, when a
 * catalog id is given, calls findParentCatalog. That method uses HQL queries on the Hibernate
 * session taken from the context to prepend each catalog name while following ParentCatalogId
 * links. The result goes into the response under "path".
 */
package ctd.metadata.element;

import ctd.service.core.ServiceException;
import ctd.service.dao.DBService;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class SearchSet extends DBService{
	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
		String catalog=S.obj2String(req.get("catalog"));
        Session session=(Session) ctx.get("$dbSession");
        String path=S.obj2String(req.get("setName"));
        if(!StringUtils.isEmpty(catalog)){
        	 path=findParentCatalog(catalog,session,path);
        
        }
        res.put("path",path);
	}
	/**
	 * Each call prepends the current catalog's name and then recurses on its parent, stopping at
	 * an empty parent id or an id with no row. Example: set "S" in catalog B, whose parent is A,
	 * gives "A/B/S".
	 */
	private String findParentCatalog(String catalog,Session session,String path){
		Query query = session.createQuery("from RES_DataSetCatalog where CataLogId=?");
        query.setString(0, catalog);
        List<Map<String,Object>> list=query.list();
        if(list.size()>0){
        	// Only the first row returned is used.
        	path=list.get(0).get("CatalogName")+"/"+path;
        	String parentId=S.obj2String(list.get(0).get("ParentCatalogId"));
        	if(!StringUtils.isEmpty(parentId))
        		path=findParentCatalog(parentId,session,path);
        }
		return path;
	}

}
