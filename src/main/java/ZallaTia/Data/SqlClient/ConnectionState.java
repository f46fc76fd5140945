/*
 * Whether the database connection is open or closed.
 */
package ZallaTia.Data.SqlClient;

public enum ConnectionState {
    Closed,
    Open
}
