/*
 * Drives the replication client against a local stub server over a socket, then checks both the
 * local tables and the file the server received. Each test opens the shared SQLite3 instance on a
 * new file in its temporary folder and builds the schema there, and @After closes it again.
 */
package ZallaTia.Replication;

import static org.junit.Assert.assertEquals;

import ZallaTia.SQLite3.SQLite3;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.ReplicationServer;

@RunWith(RobolectricTestRunner.class)
public class ReplicationClientTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final SQLite3 _database = SQLite3.getInstance();

  @After
  public void closeDatabase() {
    _database.close();
  }

  @Test
  public void replicatesWithTheStandInServer() throws Exception {
    openDatabase();
    _database.execSql("INSERT INTO dbo_Document (DocumentId, Type, Status, CustomerId, Number) VALUES (900, 3, 1, 101, 'ZAM/1/06/2025')");
    File received = folder.newFolder("received");
    // Port 0 is passed and the client dials whatever port the server reports; the checks after the
    // block run once the server is closed.
    try (ReplicationServer server = ReplicationServer.start(0, new File("stubs/servers/replication-data.sql"), received)) {
      assertEquals(ReplicationState.Ok, replicate(server.getPort(), "jan"));
    }
    // Joining with '|' checks customer 101, product 201 and document 900's SynchState of 0 in one
    // string; the insert above set no SynchState.
    assertEquals("Delikatesy Kasztan|Kawa ziarnista 1 kg|0", scalar("SELECT c.Name || '|' || p.Name || '|' || d.SynchState FROM dbo_Customer c, dbo_Product p, dbo_Document d WHERE c.CustomerId = 101 AND p.ProductId = 201 AND d.DocumentId = 900"));
    assertEquals(true, Files.readString(new File(received, "dbo_Document.sql").toPath()).contains("'ZAM/1/06/2025'"));
  }

  @Test
  public void wrongPasswordEndsWithAuthenticationError() throws Exception {
    openDatabase();
    try (ReplicationServer server = ReplicationServer.start(0, new File("stubs/servers/replication-data.sql"), folder.newFolder("received"))) {
      assertEquals(ReplicationState.AuthenticationError, replicate(server.getPort(), "wrong"));
    }
    // With the login refused no customer arrives, so the count read back as text is "0".
    assertEquals("0", scalar("SELECT count(*) FROM dbo_Customer"));
  }

  private void openDatabase() throws Exception {
    _database.open(new File(folder.getRoot(), "replication.db").getAbsolutePath());
    // The script is split at lines holding only go, so 'CREATE ...\ngo\nCREATE ...' gives two
    // statements; blank pieces, such as the text after the last go, are skipped, and an error
    // naming a duplicate column is ignored while any other is rethrown.
    for (String sql : Files.readString(new File("src/main/res/raw/db_schema").toPath()).split("\\r?\\ngo\\r?\\n?"))
      try {
        if (!sql.isBlank())
          _database.execSql(sql);
      } catch (RuntimeException e) {
        if (!String.valueOf(e.getMessage()).contains("duplicate column"))
          throw e;
      }
  }

  private ReplicationState replicate(int port, String password) {
    ReplicationSettings settings = new ReplicationSettings();
    settings.setType(CommunicationType.Socket);
    settings.setAddress("127.0.0.1");
    settings.setPort(port);
    settings.setCommunicationProtocolVersion("05");
    settings.setDataTransferProtocolVersion("01");
    settings.setReplicationType(ReplicationSettings.REPLICATION_TYPE_FULL);
    settings.setLogin("JAN");
    settings.setPassword(ReplicationServer.passwordHash(password, "3000002"));
    ReplicationClient client = new ReplicationClient(null);
    // getInfo is read as soon as start returns, so the test takes the state that start leaves
    // behind.
    client.start(settings, UUID.randomUUID());
    return client.getInfo().getState();
  }

  private String scalar(String sql) {
    long statement = _database.prepareStatement(sql);
    try {
      _database.nextStep(statement);
      return _database.getStringValue(statement, 0);
    } finally {
      _database.closeStatement(statement);
    }
  }
}
