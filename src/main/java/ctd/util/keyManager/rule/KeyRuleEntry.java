/*
 * Base for rule implementations: reads the shared id, name and padding settings from the
 * configuration map and provides fillChar, which forces a segment to the configured width.
 */
package ctd.util.keyManager.rule;

import java.util.HashMap;

public abstract class KeyRuleEntry {

	/**
	 * Zero unless "length" is set, and a zero length also leaves padding off.
	 */
	protected int mLenth;
	protected String mID;
	protected String mName;
	protected boolean mNeedFill = false;
	protected char mDefaultFillChar = '0';
	protected boolean mFillAfter = false;
	protected HashMap<String, String> mCfg;

	public KeyRuleEntry(HashMap<String, String> rule) {
		this.mCfg = rule;
		this.mID = mCfg.get("id");
		this.mName = mCfg.get("name");
		defaultCheck();		
	}

	protected void defaultCheck() {
		String tmp = (String) mCfg.get("length");
		if (!isNull(tmp)) {
			mLenth = Integer.parseInt(tmp.trim());
			mNeedFill = true;
		}
		tmp = (String) mCfg.get("defaultFill");
		if (!isNull(tmp)) {
			mDefaultFillChar = ((String) mCfg.get("defaultFill")).charAt(0);
		}
		tmp = (String) mCfg.get("fillPos");
		if (!isNull(tmp)) {
			// Any fillPos other than "before" pads on the right.
			if (!"before".equals(tmp.trim())) {
				mFillAfter = true;
			}
		}
	}

	/**
	 * Pads with mDefaultFillChar or truncates from the right. With length 5 and fill '0', "42"
	 * becomes "00042" ("42000" when padding after), and "1234567" becomes "12345". Without a
	 * length the key is returned as is.
	 */
	protected String fillChar(String key) {
		if (mNeedFill) {
			int len = key.length();
			StringBuffer sSeed = new StringBuffer();
			if (len < mLenth) {
				if (!mFillAfter) {
					for (int i = 0; i < (mLenth - len); i++) {
						sSeed.append(mDefaultFillChar);
					}
					sSeed.append(key);
				} else {
					sSeed.append(key);
					for (int i = 0; i < (mLenth - len); i++) {
						sSeed.append(mDefaultFillChar);
					}
				}
				key = sSeed.toString();
			}
			if (len > mLenth) {
				key = key.substring(0, mLenth);
			}
		}
		return key;
	}

	/**
	 * Only null or zero-length text counts as empty; whitespace is kept.
	 */
	protected boolean isNull(String str) {
		return (str == null) || (str.length() == 0);
	}
	public String getName(){
		return mName;
	}
	public int getLength(){
		return mLenth;
	}
}
