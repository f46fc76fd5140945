// Stand-in of the RenbeZa card-payment client (Manager): the manager a request went through.
package io.renbeza.client;

public class Manager<T> {
}
