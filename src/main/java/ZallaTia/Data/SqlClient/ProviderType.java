/*
 * Kind of database provider: SqlLite or none.
 */
package ZallaTia.Data.SqlClient;

public enum ProviderType {
    None,
    SqlLite
}
