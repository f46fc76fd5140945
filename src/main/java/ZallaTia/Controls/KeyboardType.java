package ZallaTia.Controls;

import android.text.InputType;

public enum KeyboardType {
    /**
     * Reprezentuje standardową klawiaturę
     */
    Standard(InputType.TYPE_CLASS_TEXT),
    /**
     * Reprezentuje klawiaturę do uzupełniania e-maila
     */
    Email(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    /**
     * Reprezentuje klawiaturę do uzupełniania adresu strony WWW
     */
    Url(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
    /**
     * Reprezentuje klawiaturę do uzupełniania numeru telefonu
     */
    Phone(InputType.TYPE_CLASS_PHONE),
    /**
     * Reprezentuje klawiaturę do uzupełniania hasła
     */
    Password(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),
    /**
     * Reprezentuje klawiaturę do uzupełniania tylko wartości liczbowych
     */
    Numeric(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

    private int _value;

    KeyboardType(final int value) {
        this._value = value;
    }

    /**
     * Needs an exact match of the combined flags, so TYPE_CLASS_NUMBER without the signed flag is
     * not Numeric. Unknown values fall back to Standard, so the result is never null.
     */
    public static KeyboardType getType(final int value) {
        KeyboardType result = null;
        // The loop stops at the first match.
        for (int i = 0, length = KeyboardType.values().length; i < length && result == null; i++) {
            if (KeyboardType.values()[i].getValue() == value) {
                result = KeyboardType.values()[i];
            }
        }
        if (result == null) {
            result = Standard;
        }
        return result;
    }

    public int getValue() {
        return _value;
    }
}
