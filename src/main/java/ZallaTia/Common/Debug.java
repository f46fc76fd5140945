package ZallaTia.Common;

/**
 * Whether the application runs as a debug build (Logger logs only then).
 */
public class Debug {

	private static volatile boolean _isDebug;

	public static void initialize(final boolean isDebug) {
		_isDebug = isDebug;
	}

	public static boolean isDebug() {
		return _isDebug;
	}
}
