package ZallaTia.Common;

/**
 * The log tag of the application.
 */
public class Tag {

	private static volatile String _name = "ZallaTia";

	public static void setName(final String name) {
		_name = name;
	}

	public static String getName() {
		return _name;
	}
}
