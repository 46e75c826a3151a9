/*
 * Result of an authorization check: an outcome code (YES, NO or UNDERCONDITION), optional named
 * conditions, the list that produced it and a permission code, and results can be combined with
 * unite.
 */
package ctd.account.accredit.result;

import ctd.account.accredit.condition.Condition;
import ctd.account.accredit.list.AccreditList;

import java.util.List;

/**
 * 授权接口
 */
public interface AuthorizeResult {
	int UNDERCONDITION = 2;
	int YES = 1;
	int NO = 0;
	AuthorizeResult NegativeResult = new NegativeResult();
	AuthorizeResult PositiveResult = new PositiveResult();

	void setContextList(AccreditList contextList);

	AccreditList getContextList();

	int getResult();

	int conditionCount();

	Condition getCondition(String attr);

	List<Condition> getAllConditions();

	/**
	 * 得到当前设定的权限代码
	 */
	String getAuthorizeValue();

	/**
	 * 两个AuthorizeResult能进行"与"操作
	 */
	AuthorizeResult unite(AuthorizeResult result);
}
