/*
 * Generic data access contract for one entity type bound to an id and a schema id. It covers
 * single and batch writes, updates and removals by condition, existence and count checks, and
 * queries shaped by a query context.
 */
package ctd.dao;

import ctd.dao.exception.DAOException;
import ctd.dao.support.QueryContext;
import ctd.dao.support.QueryResult;

import java.util.HashMap;
import java.util.List;

public interface DAO<T> {
	String getId();
	
	void setId(String id);
	
	void setSchemaId(String id);
	
	String getSchemaId();
	
	void setExprLangName(String langName);
	
	T save(T obj) throws DAOException;

	T update(T obj) throws DAOException;

	T saveOrUpdate(T obj) throws DAOException;

	void batchSave(List<T> list) throws DAOException;

	/**
	 * Changes rows matched by conditions instead of by one object, and returns an int rather than
	 * the entity, like the removal methods below.
	 */
	int update(HashMap<String, Object> values, List<Object> conditions) throws DAOException;

	T get(Object pkey) throws DAOException;

	int remove(Object pkey) throws DAOException;

	T loadAndRemove(Object pkey) throws DAOException;

	int batchRemove(List<Object> pkeys) throws DAOException;

	int removeByCnds(List<Object> conditions) throws DAOException;

	boolean exist(Object pkey) throws DAOException;

	long getCount(List<Object> conditions) throws DAOException;

	QueryResult<T> find(List<Object> conditions, QueryContext queryContext) throws DAOException;

	QueryResult<T> find(List<String> fields, List<Object> conditions, QueryContext queryContext)
		throws DAOException;
}
