// Stand-in of the RenbeZa card-payment client (Renbeza): keeps the one client of the app.
package io.renbeza.client;

import java.util.function.Supplier;

public class Renbeza {
    private static Client client;

    public static synchronized Client clientOrNew(Supplier<ClientOptions> options) {
        if (client == null) client = new Client(options.get());
        return client;
    }
}
