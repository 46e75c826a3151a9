/*
 * Publishes the DAO operations of AbstractDAOService as RPC services, each bound to the executor
 * named HibernateSupportExecutor. Every method only forwards its arguments to the superclass
 * implementation and returns that result unchanged. Any DAOException from the superclass passes
 * straight through, so the behaviour of each call is the superclass's. Subclassing here changes
 * only how the calls are exposed and run, not what they do.
 */
package ctd.dao.support;

import ctd.dao.exception.DAOException;
import ctd.util.annotation.RpcService;

import java.util.HashMap;
import java.util.List;

public class HibernateSupportDAOService extends AbstractDAOService {

	/**
	 * The executor name is the only thing that differs from the inherited method; the save itself
	 * is done by AbstractDAOService.
	 */
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object save(String daoId, Object o) throws DAOException {
		return super.save(daoId, o);
	}
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object update(String daoId, Object o) throws DAOException {
		return super.update(daoId, o);
	}
	
	/**
	 * Field-map update form; the map and condition list go to the superclass as given.
	 */
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object update(String daoId, HashMap<String, Object> o,
			List<Object> cnds) throws DAOException {
		return super.update(daoId, o, cnds);
	}

	
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object saveOrUpdate(String daoId, Object o) throws DAOException {
		return super.saveOrUpdate(daoId, o);
	}
	
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object get(String daoId, Object id) throws DAOException {
		return super.get(daoId, id);
	}

	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Integer remove(String daoId, Object id) throws DAOException {
		return super.remove(daoId, id);
	}
	
	/**
	 * Removes by condition list rather than by id, returning the superclass's Integer result.
	 */
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Integer removeByCnds(String daoId, List<Object> cnds)
			throws DAOException {
		return super.removeByCnds(daoId, cnds);
	}
	
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public Object loadAndRemove(String daoId, Object id) throws DAOException {
		return super.loadAndRemove(daoId, id);
	}
	
	/**
	 * Two find overloads are exposed; this one passes no field list, the next one restricts the
	 * returned fields.
	 */
	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public QueryResult<?> find(String daoId, List<Object> cnds, QueryContext ctx)
			throws DAOException {
		return super.find(daoId, cnds, ctx);
	}

	@RpcService(executor="HibernateSupportExecutor")
	@Override
	public QueryResult<?> find(String daoId, List<String> fields,
			List<Object> cnds, QueryContext ctx) throws DAOException {
		return super.find(daoId, fields, cnds, ctx);
	}
}
