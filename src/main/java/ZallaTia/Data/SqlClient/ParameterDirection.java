/*
 * Direction of a query parameter; only input exists.
 */
package ZallaTia.Data.SqlClient;

public enum ParameterDirection {
    Input
}
