/*
 * Generates a fresh random UUID as 32 hex characters each time it is rendered; any parameter is
 * ignored.
 */
package ctd.util.keyManager.rule;

import java.util.UUID;

/**
 * guid规则: 每次产生一个32位的随机GUID(十六进制,无分隔符).
 */
public class RandomGUIDRuleImpl implements Rule {

	private static final int LENGTH = 32;

	public String toString() {
		// Removing the four hyphens from the 36-character UUID text leaves the 32 characters that
		// LENGTH reports.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public String toString(Object param) {
		return toString();
	}

	public String getName() {
		return null;
	}

	public int getLength() {
		return LENGTH;
	}
}
