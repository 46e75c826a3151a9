/*
 * Counter rule that emits an increasing number, padded to its length, as a key segment. On first
 * use it loads the last stored value from KeyManager storage and continues one step past it. With
 * seedRel set, it keeps a separate counter for each value of another rule in the same key and
 * caches the next value per related value in mSeedMap.
 */
package ctd.util.keyManager.rule;

import ctd.util.keyManager.KeyEntry;
import ctd.util.keyManager.KeyManager;
import ctd.util.keyManager.KeyManagerError;

import java.util.HashMap;
import java.util.Map;

public class SeedRuleImpl extends KeyRuleEntry implements Rule {

	private KeyEntry mKey;
	/**
	 * Step added per key, read from "set".
	 */
	private long mSet = 1; // 公差
	private long mStartPos = 0;
	private long mEndPos = 268435455;
	/**
	 * -1 marks a counter not yet loaded from storage.
	 */
	private long mSeed = -1;
	private Map<String,Long> mSeedMap = new HashMap<String,Long>();
	private String mSeedRelationRule;
	private boolean mIsSeedRelation=false;

	public SeedRuleImpl(HashMap<String, String> rule) {
		super(rule);
		increaseCfgCheck(rule);
	}

	/**
	 * 检查配置文件的起点，终点以及公差
	 * 
	 * @param rule
	 */
	private void increaseCfgCheck(HashMap<String, String> rule) {
		String tmp = rule.get("startPos");
		if (!isNull(tmp)) {
			mStartPos = Long.parseLong(tmp.trim());
		}
		tmp = rule.get("endPos");
		if (!isNull(tmp)) {
			mEndPos = Long.parseLong(tmp.trim());
		}
		tmp = rule.get("set");
		if (!isNull(tmp)) {
			mSet = Integer.parseInt(tmp.trim());
		}
		tmp = rule.get("seedRel");
		if(!isNull(tmp)){
			mSeedRelationRule = tmp;
			mIsSeedRelation = true;
		}
	}
	private void initSeed(String seed){
		// A null stored seed restarts at mStartPos. Otherwise fill characters are turned back into
		// zeros before parsing, so with fill 'X' and step 1, "XX41" reads as 41 and the next value
		// is 42.
		if (seed == null) { // 没有数据,重新生成
			mSeed = mStartPos;
		} else {
			if(mDefaultFillChar!='0'){
				seed = seed.replaceAll(String.valueOf(mDefaultFillChar), "0");
			}
			mSeed = Long.parseLong(seed) + mSet;
		}
	}
	private void resetSeed(){
		String seed = null;
		// In relation mode the counter comes from mSeedMap for the related segment's current
		// value, or from storage the first time that value appears.
		if (mIsSeedRelation) {
			String val = mKey.getNowKeyValue(mSeedRelationRule);
			if (mSeedMap.containsKey(val)) {
				mSeed = mSeedMap.get(val);
			} else {
				int index = mKey.getRelationIndex(mSeedRelationRule);
				if(mKey.hasField()){
					seed = KeyManager.getRelationSeed(mID, index, val, mKey.getField());
				}else{
					seed = KeyManager.getRelationSeed(mID, index, val);
				}
				initSeed(seed);
			}
		} else if (mSeed == -1) {
			if(mKey.hasField()){
				seed = KeyManager.getSeedByID(mID, mKey.getField());				
			}else{
				seed = KeyManager.getSeedByID(mID);
			}
			initSeed(seed);
		}
	}
	private String getSeed() {
		long seed;
		// Locks on the id string object so concurrent callers of the same rule do not hand out the
		// same value.
		synchronized(mID){
			this.resetSeed();
			seed = mSeed;
			mSeed += mSet;
			// The value just taken is checked, so with endPos 99 a taken value of 100 shuts down
			// storage and raises KeyManagerError.
			if (seed > mEndPos) {
				KeyManager.exit();
				throw new KeyManagerError("规则" + mID + "的当前值" + mSeed
						+ "已超过最大值" + mEndPos + ",系统将终止运行");
			}
			if (mIsSeedRelation) {
				String relVal = mKey.getNowKeyValue(mSeedRelationRule);
				// Stores the advanced counter for this related value, so the next key with the
				// same value continues from it.
				mSeedMap.put(relVal, mSeed);	
			}
		}
		String strSeed = Long.toString(seed);
		return fillChar(strSeed);
	}
	
	public void setKeyEntry(KeyEntry key){
		this.mKey = key;
	}
	public String toString() {		
		return getSeed();
	}

	public String toString(Object obj) {
		return this.toString();
	}
}
