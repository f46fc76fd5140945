/*
 * Maps database column types to fixed int codes and to type-name strings, with lookups from a code
 * or from a name.
 */
package ZallaTia.Data;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

/**
 * Declaration order differs from the codes, so ordinal() is not getValue(): NULL has ordinal 0 but
 * code 5.
 */
public enum DbType {
    NULL(5),
    Integer(1),
    Real(2),
    Text(3),
    Blob(4),
    DateTime(6),
    Boolean(7);

    private int _value;

    /**
     * A linear scan that stops at the first match; an unknown code returns null. For example, 6
     * gives DateTime and 8 gives null.
     */
    public static DbType getType(int value) {
        int tableLen = DbType.values().length;
        DbType result = null;

        for (int i = 0; i < tableLen && result == null; i++) {
            DbType temp = DbType.values()[i];
             if (temp.getValue() == value)
                result = temp;
        }

        return result;
    }

    /**
     * The match is exact and case-sensitive. FLOAT maps to Real, no name maps to NULL, and
     * anything else throws LibraryException with a translated message.
     */
    public static DbType getType(String typeName) throws LibraryException {
        DbType result;

        if (typeName.equals("BLOB")) {
            result = DbType.Blob;
        } else if (typeName.equals("BOOL")) {
            result = DbType.Boolean;
        } else if (typeName.equals("DATETIME")) {
            result = DbType.DateTime;
        } else if (typeName.equals("INTEGER")) {
            result = DbType.Integer;
        } else if (typeName.equals("FLOAT")) {
            result = DbType.Real;
        } else if (typeName.equals("TEXT")) {
            result = DbType.Text;
        } else {
            throw new LibraryException(Dictionary.getInstance().translate("fa0f5950-148f-41ad-b59d-8807df0dd448", String.format("Nieznany typ pola bazy danych: %s.", typeName), ContextType.Error));
        }

        return result;
    }

    DbType(final int value) {
        this._value = value;
    }

    public int getValue() {
        return _value;
    }
}
