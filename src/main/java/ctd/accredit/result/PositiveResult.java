/*
 * Grant that carries a four-character code and a list of conditions. getResult reports YES or
 * UNDERCONDITION depending on whether conditions are attached, and unite merges two grants into a
 * new one.
 */
package ctd.accredit.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

/**
 * 授权通过:带权限代码(删改增查四位,如1111)及附加条件
 */
public class PositiveResult implements AuthorizeResult, Serializable {
	private static final long serialVersionUID = 1L;

	private AccreditList contextList;
	/**
	 * Default code kept when the constructor gets a null or empty value.
	 */
	private String authorizeValue = "1111";
	private final List<Condition> conditions = new ArrayList<Condition>();

	public PositiveResult() {
	}

	public PositiveResult(String authorizeValue, List<Condition> conditions) {
		if (authorizeValue != null && authorizeValue.length() > 0) {
			this.authorizeValue = authorizeValue;
		}
		this.conditions.addAll(conditions);
	}

	public void setContextList(AccreditList list) {
		this.contextList = list;
	}

	public AccreditList getContextList() {
		return contextList;
	}

	public int getResult() {
		// A single attached condition turns the grant into UNDERCONDITION.
		return conditions.isEmpty() ? YES : UNDERCONDITION;
	}

	public int conditionCount() {
		return conditions.size();
	}

	public Condition getCondition(String name) {
		for (Condition c : conditions) {
			// The first condition with that name wins; a null name throws NullPointerException.
			if (name.equals(c.name())) {
				return c;
			}
		}
		return null;
	}

	public List<Condition> getAllConditions() {
		// Returns the internal list itself, so changes made by callers alter this result.
		return conditions;
	}

	public String getAuthorizeValue() {
		return authorizeValue;
	}

	/**
	 * 合并另一结果:任一通过即通过,权限代码逐位取或,条件合并
	 */
	public AuthorizeResult unite(AuthorizeResult other) {
		// A denial or null leaves this result unchanged.
		if (other == null || other.getResult() == NO) {
			return this;
		}
		char[] v = authorizeValue.toCharArray();
		String ov = other.getAuthorizeValue();
		// Per-character OR over the shorter length: "1010" united with "0110" gives "1110";
		// positions beyond the other code's length stay as they are.
		for (int i = 0; i < v.length && i < ov.length(); i++) {
			if (ov.charAt(i) == '1') {
				v[i] = '1';
			}
		}
		List<Condition> cs = new ArrayList<Condition>(conditions);
		cs.addAll(other.getAllConditions());
		// The merged result is new and has no context list set.
		return new PositiveResult(new String(v), cs);
	}
}
