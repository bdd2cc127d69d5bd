package crawler.common.sharepoint.util;

import java.math.BigInteger;

/**
 * Checks SharePoint permission masks (decimal strings, as GetContent reports them).
 */
public class SharepointPermissions {

	/**
	 * True when the mask holds every bit of required; an unreadable mask holds none.
	 */
	public static boolean hasPermissions(String mask, long required) {
		long bits;
		try {
			bits = new BigInteger(mask.trim()).longValue();
		} catch (RuntimeException e) {
			return false;
		}
		return (bits & required) == required;
	}
}
