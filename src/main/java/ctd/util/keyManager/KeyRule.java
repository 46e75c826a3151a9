/*
 * Wraps one configured key rule, picking a Rule implementation from the "type" setting and passing
 * segment text and length through to it. The raw type text is kept for getType, while matching
 * uses a trimmed, lower-cased copy.
 */
package ctd.util.keyManager;

import ctd.util.keyManager.rule.ParameterRuleImpl;
import ctd.util.keyManager.rule.RandomGUIDRuleImpl;
import ctd.util.keyManager.rule.Rule;
import ctd.util.keyManager.rule.SeedRuleImpl;
import ctd.util.keyManager.rule.StaticStrRuleImpl;
import ctd.util.keyManager.rule.TimeRuleImpl;

import java.util.HashMap;

public class KeyRule {
	private Rule mInstance;
	private String type;

	public String getName() {
		return mInstance.getName();
	}

	public KeyRule(HashMap<String, String> rule, KeyEntry entry) throws KeyMgtInitException {
		String tmp = rule.get("type");

		// A missing type shuts down storage through KeyManager.exit before failing.
		if (tmp == null) {
			KeyManager.exit();
			throw new KeyMgtInitException("Rule: type没有定义");
		}

		type = tmp;

		do {
			tmp = tmp.trim().toLowerCase();
			if ("increase".equals(tmp)) {
				mInstance = new SeedRuleImpl(rule);
				((SeedRuleImpl)mInstance).setKeyEntry(entry);
				return;
			}
			if ("date".equals(tmp)) {
				mInstance = new TimeRuleImpl(rule);
				return;
			}
			if ("string".equals(tmp)) {
				mInstance = new StaticStrRuleImpl(rule);
				return;
			}
			if ("guid".equals(tmp)) {
				mInstance = new RandomGUIDRuleImpl();
				return;
			}
			if ("parameter".equals(tmp)) {
				mInstance = new ParameterRuleImpl(rule);
				return;
			}
			// Any other type text fails initialization.
			throw new KeyMgtInitException("Rule: type " + type + " 未知");
		} while (!"parameter".equals(tmp));

	}

	public String toString() {
		return this.toString(null);
	}

	public String toString(Object obj) {
		return mInstance.toString(obj);
	}

	/**
	 * Returns the configured text unchanged, so KeyEntry's exact comparison with "increase"
	 * matches only that spelling.
	 */
	public String getType() {
		return type;
	}

	public int getLength() {
		return mInstance.getLength();
	}
}
