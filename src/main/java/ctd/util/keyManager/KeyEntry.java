/*
 * Builds a composite key by joining the outputs of an ordered array of rules, each rule supplying
 * one segment. toString(obj) stores obj as the shared parameter and runs getKey, which records
 * each segment in mRulesNowValue so a counter rule can read sibling segments through
 * getNowKeyValue during the same pass. getSeed and getRelationIndex find the counter segment
 * inside a finished key from the rules' fixed lengths.
 */
package ctd.util.keyManager;

import java.util.HashMap;
import java.util.List;

public class KeyEntry {
	private String mEntryName;
	private String field=null;
	private KeyRule[] mRules;
	private String[] mRulesNowValue;
	/**
	 * Maps a rule's configured name to its position in mRules.
	 */
	private HashMap<String, Integer> mKeyIdxMap=new HashMap<String,Integer>();
	private Object mParameter;
	/**
	 * Position of the rule being evaluated inside getKey; set back to 0 after each pass.
	 */
	private int mInitPos = 0;
	

	public KeyEntry(){
		
	}
	
	/**
	 * 根据数据记录初始化key配置
	 * @param entryName
	 * @param list 
	 * @throws KeyMgtInitException
	 */
	public KeyEntry(String entryName,List<HashMap<String,String>> list) throws KeyMgtInitException {
		mEntryName = (String) entryName;
		int len = list.size();
		// An empty rule list shuts down storage through KeyManager.exit before failing.
		if(len==0){
			KeyManager.exit();
			throw new KeyMgtInitException("Key:" + mEntryName + "没有任何规则，不符合逻辑，无法正常启动");
		}
		mRules = new KeyRule[len];
		mRulesNowValue = new String[len];
		for (int i = 0; i < len; i++) {
			HashMap<String, String> ruleCfg = (HashMap<String, String>) list
					.get(i);
			String index = ruleCfg.get("index");
			// An "index" setting places the rule at that position instead of list order, so
			// indexes must lie within 0 to size-1.
			if (!isNull(index)) {
				int pos = Integer.valueOf(index)
						.intValue();
				ruleCfg.put("id", mEntryName);
				mRules[pos] = new KeyRule(ruleCfg,this);
				if(mRules[pos].getName()!=null){
					mKeyIdxMap.put(mRules[pos].getName(), pos);
				}
			} else {
				ruleCfg.put("id", mEntryName);
				mRules[i] = new KeyRule(ruleCfg,this);
				if(mRules[i].getName()!=null){
					mKeyIdxMap.put(mRules[i].getName(), i);
				}
			}
		}
	}
	public KeyEntry(String entryName,String pkey,List<HashMap<String,String>> list) throws KeyMgtInitException {
		this(entryName,list);
		this.field=pkey;
	}

	/**
	 * 产生一个key,供拼装key时使用
	 * @return
	 */
	private String getKey() {
		// Rules run strictly in array order, so a rule can read the values of earlier rules from
		// mRulesNowValue.
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < mRules.length; i++) {
			mRulesNowValue[i] = mRules[i].toString(mParameter);
			key.append(mRulesNowValue[i]);
			mInitPos++ ;
		}
		mInitPos = 0;
		return key.toString();
	}

	/**
	 * Returns the counter segment of a stored key by skipping the lengths of the rules before the
	 * first "increase" rule: a 3-character string rule followed by a 4-digit counter turns
	 * "XYZ0042" into "0042". A value shorter than that span raises KeyManagerError, and a lone
	 * increase rule returns the value whole.
	 */
	public String getSeed(String value) {
		if (isNull(value)) {
			return null;
		}
		if((mRules.length == 1) && ("increase".equals(mRules[0].getType()))){
			return value;
		}
		int len = 0;
		for (int i = 0; i < mRules.length; i++) {
			KeyRule kr = mRules[i];
			if ("increase".equals(kr.getType())) {
				if (value.length() >= (kr.getLength() + len)) {
					return value.substring(len, len + kr.getLength());
				} else {
					throw new KeyManagerError("KeyMananger: 主键配置规则与数据库中的不匹配");
				}
			} else {
				len += kr.getLength();
			}
		}
		return value;
	}
	public String getNowKeyValue(String ruleName){
		int idx = 0;
		try{
			idx = Integer.parseInt(ruleName);
		}catch(NumberFormatException e){
			idx = mKeyIdxMap.get(ruleName);
		}
		// Rules after the one being evaluated have no value yet in this pass, so they are computed
		// now; the others come from the stored values.
		if(mInitPos < idx){
			return mRules[idx].toString(mParameter);
		}else{
			return mRulesNowValue[idx];
		}
	}
	/**
	 * Returns the 1-based start position of the named rule's segment, so preceding lengths 3 and 8
	 * give 12.
	 */
	public int getRelationIndex(String ruleName){
		int idx = (int)mKeyIdxMap.get(ruleName);
		int len = 1;
		for(int i = 0;i<idx;i++){
			len += mRules[i].getLength();
		}
		return len;
	}

	public String toString() {
		return this.toString(null);
	}

	public String toString(Object obj) {
		this.mParameter = obj;
		return getKey();
	}

	public String getEntryName(){
		return this.mEntryName;
	}
	
	public String getField(){
		return field;
	}
	public boolean hasField(){
		return !isNull(field);
	}

	public boolean isNoLengthIncrease() {
		if(mRules == null){
			throw new KeyManagerError("KeyMananger: 主键配置规则生成错误");
		}else{
			// True only for a single rule with no configured length.
			return (mRules.length == 1 && mRules[0].getLength() == 0);
		}
	}
	/**
	 * Unlike KeyRuleEntry.isNull, whitespace-only text also counts as empty here.
	 */
	private boolean isNull(String str) {
		if (str == null || "".equals(str.trim())) {
			return true;
		} else {
			return false;
		}
	}

}
