// Stand-in of the RenbeZa card-payment client (TransactionManager): makes the request for a payment and hands it to the caller to process.
package io.renbeza.client.transaction;

import java.util.function.Consumer;

import io.renbeza.client.Manager;
import io.renbeza.client.Request;

public class TransactionManager extends Manager<PaymentTransaction> {
    public void requestFor(PaymentTransaction transaction, long requestCode, Consumer<Request> onRequest) {
        onRequest.accept(new Request(this, transaction));
    }
}
