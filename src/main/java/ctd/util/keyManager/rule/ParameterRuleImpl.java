/*
 * Produces a segment from a named parameter supplied at key-generation time, padded or truncated
 * by fillChar.
 */
package ctd.util.keyManager.rule;

import ctd.util.ConfigValueParser;
import ctd.util.context.Context;
import ctd.util.keyManager.KeyMgtInitException;

import java.util.HashMap;
import java.util.Map;

public class ParameterRuleImpl extends KeyRuleEntry implements Rule{

	private String mParameterName;
	public ParameterRuleImpl(HashMap<String, String> rule)throws KeyMgtInitException {
		super(rule);
		String tmp = mCfg.get("text");
		// The "text" setting names the parameter and is required.
		if(!isNull(tmp)){
			mParameterName = tmp.trim();
		}else{
			throw new KeyMgtInitException("为参数规则"+mID+"寻找参数设定未发现相关参数");
		}
	}
	public String toString(Object obj){
		// A Context resolves the name through ConfigValueParser, a Map looks it up directly, and
		// any other argument leaves the name itself as the segment.
		String key = mParameterName;
		if(obj instanceof Context){
			key = ConfigValueParser.parse(mParameterName, (Context)obj);
		}
		if(obj instanceof Map){
			key = (String)((Map)obj).get(mParameterName);
		}
		return fillChar(key);
	}
}
