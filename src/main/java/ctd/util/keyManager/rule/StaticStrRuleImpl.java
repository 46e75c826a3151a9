/*
 * Emits the configured "text" as a segment. Given a Context, the text first goes through
 * ConfigValueParser, and the result is padded or truncated by fillChar.
 */
package ctd.util.keyManager.rule;

import ctd.util.ConfigValueParser;
import ctd.util.context.Context;
import ctd.util.keyManager.KeyMgtInitException;

import java.util.HashMap;

public class StaticStrRuleImpl extends KeyRuleEntry implements Rule {

	private String mStaticString;

	public StaticStrRuleImpl(HashMap<String, String> rule) throws KeyMgtInitException {
		super(rule);
		String tmp = mCfg.get("text");
		if (!isNull(tmp)) {
			mStaticString = tmp;
		}
	}

	public String toString() {
		return this.toString(null);
	}

	public String toString(Object obj) {
		String key = mStaticString;
		if(obj instanceof Context){
			key = ConfigValueParser.parse(mStaticString,(Context)obj);
		}
		return fillChar(key);
	}
}
