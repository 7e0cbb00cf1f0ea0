/*
 * Shared Base64 flags: URL-safe alphabet, no line wrapping, no trailing padding.
 */
package unnamed;

import android.util.Base64;

public class Config {
	public static int base64Flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
}
