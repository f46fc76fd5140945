package ZallaTia.Common;

/**
 * Type of a data field (column or query parameter).
 */
public enum FieldType {
	None, Bool, Image, Int, Decimal, Datetime, String, Guid
}
