// Stand-in of the RenbeZa card-payment client (Amount): a sum in minor units and its currency.
package io.renbeza.client.domain;

public class Amount {
    public Amount(long value, String currency) {
    }
}
