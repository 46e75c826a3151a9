/*
 * Abstract base for data access classes, giving them Hibernate DAO support.
 */
package ctd.dao;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public abstract class  BaseDao extends HibernateDaoSupport implements IDao {
	public void test(){
		
	}
}
