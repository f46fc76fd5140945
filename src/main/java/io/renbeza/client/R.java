package io.renbeza.client;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131887425;

        private string() {
        }
    }
}
