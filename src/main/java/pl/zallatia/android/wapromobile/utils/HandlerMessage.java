package pl.zallatia.android.wapromobile.utils;

/**
 * Codes of the progress messages a background task sends to its Handler (Message.what).
 */
public enum HandlerMessage {
    Start(0),
    Progress(1),
    Success(2),
    Error(3);

    private final int _value;

    HandlerMessage(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static HandlerMessage getType(int value) {
        for (HandlerMessage item : values()) {
            if (item._value == value) return item;
        }
        return null;
    }
}
