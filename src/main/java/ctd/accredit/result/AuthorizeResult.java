/*
 * Contract for an authorization outcome: an int result of YES, NO or UNDERCONDITION, optional
 * named conditions, an authorize value and a context list. unite combines two outcomes, as
 * User.authorize does across a user's roles. NegativeResult and PositiveResult are shared constant
 * instances.
 */
package ctd.accredit.result;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

import java.util.List;

public interface AuthorizeResult {
	
	public final static int YES = 1;
	public final static int NO = 0;
	public final static int UNDERCONDITION = 2;

	public final static AuthorizeResult NegativeResult = new NegativeResult();
	public final static AuthorizeResult PositiveResult = new PositiveResult();

	public void setContextList(AccreditList list);
	
	public AccreditList getContextList();


	/**
	 * return accredit result.
	 */
	public int getResult();
	
	/**
	 * condition size
	 */
	public int conditionCount();

	public Condition getCondition(String name);

	public List<Condition> getAllConditions();

	public String getAuthorizeValue();

	/**
	 * the way of unite to AuthorizeResult
	 */
	public AuthorizeResult unite(AuthorizeResult other);

}
