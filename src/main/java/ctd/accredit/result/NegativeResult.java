/*
 * Denial result with no conditions, the code 0000, and the list that produced it.
 */
package ctd.accredit.result;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

/**
 * 授权不通过
 */
public class NegativeResult implements AuthorizeResult, Serializable {
	private static final long serialVersionUID = 1L;

	private AccreditList contextList;

	public void setContextList(AccreditList list) {
		this.contextList = list;
	}

	public AccreditList getContextList() {
		return contextList;
	}

	public int getResult() {
		return NO;
	}

	public int conditionCount() {
		return 0;
	}

	public Condition getCondition(String name) {
		return null;
	}

	public List<Condition> getAllConditions() {
		return Collections.emptyList();
	}

	public String getAuthorizeValue() {
		// Four zero characters, the same width as the code of a grant, so uniting it leaves a
		// grant's code unchanged.
		return "0000";
	}

	public AuthorizeResult unite(AuthorizeResult other) {
		// Uniting a denial with any result yields that other result, so one grant among several
		// wins; with null the denial itself is returned.
		return other == null ? this : other;
	}
}
