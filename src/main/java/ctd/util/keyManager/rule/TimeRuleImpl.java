/*
 * Emits the current time formatted by "timeFormat" (default yyyyMMdd) as a segment, padded or
 * truncated by fillChar; any parameter is ignored.
 */
package ctd.util.keyManager.rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TimeRuleImpl extends KeyRuleEntry implements Rule {

	private String mDateFormat = "yyyyMMdd";
	
	public TimeRuleImpl(HashMap<String,String> rule) {
		super(rule);
		String tmp = rule.get("timeFormat");
		if (!isNull(tmp)) {
			mDateFormat = tmp.trim();
		}
	}

	public String toString() {		
		Date now = new Date();
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
		// between threads.
		SimpleDateFormat format = new SimpleDateFormat(mDateFormat);
		return fillChar(format.format(now));
	}
	
	public String toString(Object obj){
		return this.toString();
	}
	
}
