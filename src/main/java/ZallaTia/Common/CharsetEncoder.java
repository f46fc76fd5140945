package ZallaTia.Common;

import java.nio.charset.StandardCharsets;

/**
 * Text encoding of the replication protocol (UTF-8).
 */
public class CharsetEncoder {

	public static String decode(final byte[] buffer, final int offset, final int length) {
		return new String(buffer, offset, length, StandardCharsets.UTF_8);
	}
}
