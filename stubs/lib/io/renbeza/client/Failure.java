// Stand-in of the RenbeZa card-payment client (Failure): why a payment did not go through.
package io.renbeza.client;

public class Failure {
    private final String failureMessage;

    public Failure(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
