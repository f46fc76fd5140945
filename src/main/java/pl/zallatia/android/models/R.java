package pl.zallatia.android.models;

public final class R {
    private R() {
    }
}
