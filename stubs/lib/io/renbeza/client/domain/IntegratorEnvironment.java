// Stand-in of the RenbeZa card-payment client (IntegratorEnvironment): the kind of app integrating (here a Java app).
package io.renbeza.client.domain;

public abstract class IntegratorEnvironment {
    public static class JavaEnvironment extends IntegratorEnvironment {
    }
}
