/*
 * Holds the file path of the database to open.
 */
package ZallaTia.Data.SqlClient;

public class DbCredentials {
    private final String _databasePath;

    public DbCredentials(String databasePath) {
        _databasePath = databasePath;
    }

    public String getDatabasePath() {
        return _databasePath;
    }
}
