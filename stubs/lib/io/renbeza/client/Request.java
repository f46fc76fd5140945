// Stand-in of the RenbeZa card-payment client (Request): one payment request; with no payment app on this machine processing it declines the payment, never pays.
package io.renbeza.client;

import io.renbeza.client.transaction.PaymentTransaction;

public class Request {
    private final Manager<?> manager;
    private final PaymentTransaction transaction;

    public Request(Manager<?> manager, PaymentTransaction transaction) {
        this.manager = manager;
        this.transaction = transaction;
    }

    public void process() {
        transaction.onFailure(manager, this, new Failure("(płatność odrzucona: brak aplikacji płatniczej RenbeZa)"));
    }
}
