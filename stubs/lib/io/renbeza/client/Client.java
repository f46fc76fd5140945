// Stand-in of the RenbeZa card-payment client (Client): gives the transaction manager.
package io.renbeza.client;

import io.renbeza.client.transaction.TransactionManager;

public class Client {
    private final TransactionManager transactionManager = new TransactionManager();

    Client(ClientOptions options) {
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
}
