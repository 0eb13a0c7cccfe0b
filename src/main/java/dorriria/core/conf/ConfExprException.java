package dorriria.core.conf;

/**
 * A configuration expression, mapping or map that cannot be read.
 */
public class ConfExprException extends Exception {

	/**
	 * Carries a message only, with no cause.
	 */
	public ConfExprException(String message) {
		super(message);
	}
}
