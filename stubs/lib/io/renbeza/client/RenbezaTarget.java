// Stand-in of the RenbeZa card-payment client (RenbezaTarget): which payment app installation is meant.
package io.renbeza.client;

public enum RenbezaTarget {
    ANY, PRODUCTION
}
