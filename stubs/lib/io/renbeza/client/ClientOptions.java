// Stand-in of the RenbeZa card-payment client (ClientOptions): the context and integrator a client is made with.
package io.renbeza.client;

import android.content.Context;

import io.renbeza.client.domain.Integrator;

public class ClientOptions {
    public ClientOptions(Context context, Integrator integrator) {
    }
}
