/*
 * Tests SQLiteConnector against a fresh database file per test: setUp opens the connector and
 * creates table T, and tearDown closes it. The query helper wraps SQL text and named parameters in
 * a DbExecuteSingleQuery, and insert uses it to add rows with only Id set. The cases cover named
 * parameter binding, nested transaction rollback, column ordinals, BLOB and 64-bit integer round
 * trips, error wrapping and separate database files.
 */
package ZallaTia.Data.SqlClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DbType;
import ZallaTia.Data.IDataReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Runs in Robolectric's sandbox like the other tests, so the native library is loaded by one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteConnectorTest {
    /**
     * TemporaryFolder gives each test its own directory, so every test starts with an empty
     * database file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private IDbConnector _connector;

    @Before
    public void setUp() throws Exception {
        _connector = new SQLiteConnector(new DbCredentials(folder.newFile("test.sqlite").getAbsolutePath()));
        _connector.open();
        // T has an integer, a text and a blob column, one for each kind of value the tests bind.
        _connector.executeNonQuery("CREATE TABLE T (Id INTEGER, Name TEXT, Data BLOB)");
    }

    @After
    public void tearDown() throws Exception {
        _connector.close();
    }

    /**
     * Builds a single query from a template and the varargs parameters; with no parameters the
     * list is empty.
     */
    private DbExecuteSingleQuery query(String sql, DbParameter... parameters) {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(sql);
        query.setParameterList(Arrays.asList(parameters));
        return query;
    }

    private void insert(int id) throws LibraryException {
        _connector.executeNonQuery(query("INSERT INTO T (Id) VALUES (@Id)", new DbParameterSingleValue("@Id", DbType.Integer, id)));
    }

    @Test
    public void bindsParametersByNameAndSkipsThoseTheSqlLacks() throws Exception {
        // The parameters are in a different order than in the SQL, one names @Missing, which the
        // SQL lacks, and one is named Id without the @. The insert must still bind Name and Id by
        // name and ignore the extra one.
        _connector.executeNonQuery(query("INSERT INTO T (Name, Id) VALUES (@Name, @Id)",
                new DbParameterSingleValue("@Missing", DbType.Text, "x"),
                new DbParameterSingleValue("Id", DbType.Integer, 7),
                new DbParameterSingleValue("@Name", DbType.Text, "Ala")));
        assertEquals("Ala", _connector.executeScalar(query("SELECT Name FROM T WHERE Id = @Id", new DbParameterSingleValue("@Id", DbType.Integer, 7))));
    }

    @Test
    public void innerRollbackUndoesTheWholeNestedTransaction() throws Exception {
        // Two begins, two rollbacks and one commit: rolling back the inner level must also discard
        // the outer level's insert, so the count ends at 0 despite the final commit.
        _connector.beginTransaction("outer");
        insert(1);
        _connector.beginTransaction("inner");
        insert(2);
        _connector.rollbackTransaction();
        _connector.rollbackTransaction();
        _connector.commitTransaction();
        assertEquals(0, _connector.executeScalar("SELECT COUNT(*) FROM T"));
    }

    @Test
    public void missingColumnHasOrdinalMinusOne() throws Exception {
        insert(1);
        // With an alias the reader knows the column only as Key at ordinal 0; asking for the
        // source name Id gives -1 instead of throwing, and there is no second result set.
        IDataReader reader = _connector.executeReader("SELECT Id AS Key FROM T");
        assertTrue(reader.read());
        assertEquals(0, reader.getOrdinal("Key"));
        assertEquals(-1, reader.getOrdinal("Id"));
        assertFalse(reader.nextResult());
        reader.close();
    }

    @Test
    public void blobRoundTrip() throws Exception {
        // The bytes include 0 and 0xFF, so the BLOB round trip is checked at both ends of the byte
        // range.
        byte[] data = {0, 1, (byte) 0xFF, 42};
        _connector.executeNonQuery(query("INSERT INTO T (Data) VALUES (@Data)", new DbParameterSingleValue("@Data", DbType.Blob, data)));
        IDataReader reader = _connector.executeReader("SELECT Data FROM T");
        assertTrue(reader.read());
        assertArrayEquals(data, reader.getBytes(0));
        reader.close();
    }

    @Test
    public void integerBeyondIntRangeIsReadWhole() throws Exception {
        // The value is larger than Integer.MAX_VALUE, so it must be bound and read back whole;
        // executeScalar is expected to return a Long equal to it.
        _connector.executeNonQuery(query("INSERT INTO T (Id) VALUES (@Id)", new DbParameterSingleValue("@Id", DbType.Integer, 4102444800000L)));
        assertEquals(4102444800000L, _connector.executeScalar("SELECT Id FROM T"));
    }

    @Test(expected = LibraryException.class)
    public void sqlErrorReachesCallerAsLibraryException() throws Exception {
        // Table Missing does not exist, and the SQLite error must surface to the caller as
        // LibraryException.
        _connector.executeNonQuery("INSERT INTO Missing VALUES (1)");
    }

    @Test
    public void connectorForAnotherFileQueriesThatFile() throws Exception {
        // A second connector on a new file sees an empty schema, so it is not reading the file
        // where T exists.
        IDbConnector other = new SQLiteConnector(new DbCredentials(folder.newFile("other.sqlite").getAbsolutePath()));
        other.open();
        assertEquals(0, other.executeScalar("SELECT COUNT(*) FROM sqlite_master"));
    }
}
