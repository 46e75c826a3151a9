/*
 * Remotely callable front for DAO operations. Each call first names its target by an id string,
 * then passes the same arguments as the matching DAO method.
 */
package ctd.dao;

import ctd.dao.exception.DAOException;
import ctd.dao.support.QueryContext;
import ctd.dao.support.QueryResult;
import ctd.util.annotation.RpcService;

import java.util.HashMap;
import java.util.List;

public interface DAOService {
	/**
	 * Results are untyped Object or a wildcard QueryResult because the entity type depends on the
	 * id.
	 */
	@RpcService
	Object save(String id, Object vo) throws DAOException;

	@RpcService
	Object update(String id, Object vo) throws DAOException;

	@RpcService
	Object update(String id,HashMap<String, Object> param,List<Object> cnds) throws DAOException;

	@RpcService
	Object saveOrUpdate(String id, Object vo) throws DAOException;

	@RpcService
	Object get(String id, Object pkey) throws DAOException;

	/**
	 * Integer boxes the counts that DAO returns as int.
	 */
	@RpcService
	Integer remove(String id, Object pkey) throws DAOException;

	@RpcService
	Integer removeByCnds(String id, List<Object> conditions) throws DAOException;

	@RpcService
	Object loadAndRemove(String id, Object pkey) throws DAOException;

	@RpcService
	QueryResult<?> find(String id, List<Object> conditions, QueryContext queryContext) throws DAOException;

	@RpcService
	QueryResult<?> find(String id, List<String> fields, List<Object> conditions, QueryContext queryContext)
			throws DAOException;
}
