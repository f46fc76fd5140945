// Stand-in of the RenbeZa card-payment client (Transaction): a finished payment (never made by the stand-in).
package io.renbeza.client.domain;

public class Transaction {
}
