package unnamed;

public class Config {
	/**
	 * Mutable static, so any caller can change the value for all readers.
	 */
	public static int defaultRetryCount = 11;
}
