package ZallaTia.Common.Files;

/**
 * Kinds of stored binary data (type id of a binary file) and the directories of their files.
 */
public enum SupportedFileTypes {
	AttributeValueBinary(1, "dbo_AttributeValueBinary"),
	AttributeValueBinarySignature(2, "dbo_AttributeValueBinarySignature");

	private final int _value;

	private final String _directoryName;

	SupportedFileTypes(final int value, final String directoryName) {
		_value = value;
		_directoryName = directoryName;
	}

	public int getValue() {
		return _value;
	}

	public String getDirectoryName() {
		return _directoryName;
	}

	public static SupportedFileTypes getType(final Integer value) {
		for (final SupportedFileTypes type : values()) {
			if (value != null && type._value == value)
				return type;
		}
		return null;
	}
}
