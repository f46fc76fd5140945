/*
 * Writes the device's local changes for upload: it finds the tables with changed rows, sends their
 * rows under a typed column header, and sends the logged deletes. It can also drop and re-create
 * the Synch triggers. All output goes through ClientOutputStream's command, row, text, value,
 * bytes and end calls. _triggers carries the dropped trigger SQL from releaseSynchTriggers to
 * restoreSynchTriggers on the same instance, so the two calls must alternate, because each release
 * clears the list before refilling it.
 */
package ZallaTia.Replication;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Files.ExternalFileManager;
import ZallaTia.Data.TableInfo;
import ZallaTia.SQLite3.SQLite3;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends what the device changed: rows whose SynchState is 2 (inserted) or 1 (updated), and the keys logged in
 * SynchDeleteLog.
 */
class UploadDataService extends DataService {
  private final List<String> _triggers = new ArrayList<>();

  UploadDataService() throws LibraryException {}

  List<SynchTableInfo> getChangedTables(List<SynchTableInfo> tables) {
    List<SynchTableInfo> result = new ArrayList<>();
    for (SynchTableInfo table : tables) {
      // EXISTS stops at the first row with a non-zero SynchState and gives 1, so a table whose
      // rows are all 0 is left out.
      long st = _database.prepareStatement("SELECT EXISTS (SELECT 1 FROM " + table.getName() + " WHERE SynchState <> 0)");
      try {
        if (_database.nextStep(st) && _database.getIntValue(st, 0) == 1)
          result.add(table);
      } finally {
        _database.closeStatement(st);
      }
    }
    return result;
  }

  /**
   * "#insertUpdate|length:table|", a row of the column names after their type letters, then every row in the given
   * SynchState. A multimedia table's Value blob, when not stored in the row, is read from its file.
   */
  void writeRows(ClientOutputStream out, SynchTableInfo table, int synchState) throws LibraryException, ReplicationException, IOException {
    // The columns list fixes one order for the header and the SELECT, so index i names the same
    // column in both and in keys.
    TableInfo info = getTableInfo(table.getName());
    int count = info.getColumns().size();
    List<ProtocolSettings.ReplicationTypes> types = new ArrayList<>();
    List<Integer> keys = new ArrayList<>();
    StringBuilder sql = new StringBuilder("SELECT ");
    out.command("insertUpdate").text(table.getName()).end();
    out.row();
    for (int i = 0; i < count; i++) {
      String name = info.getColumns().get(i).getName();
      // The header sends each name after its type letter; for example, a column Name mapped to C
      // goes out as CName.
      types.add(typeToReplType(info.getColumnType(i)));
      if (info.getPrimaryKeys().contains(name))
        keys.add(i);
      sql.append(i == 0 ? "" : ", ").append(name);
      out.text(types.get(i).name() + name);
    }
    out.end();
    sql.append(" FROM ").append(table.getName()).append(" WHERE SynchState = ?");
    long st = _database.prepareStatement(sql.toString());
    try {
      _database.bindIntValue(st, 1, synchState);
      while (_database.nextStep(st)) {
        out.row();
        for (int i = 0; i < count; i++) {
          // Y values go out as bytes, C values as text, and all other types as value strings; a
          // non-null value never reaches readMedia.
          ProtocolSettings.ReplicationTypes type = types.get(i);
          // A null Value in a multimedia table is read from its file; if no file is found, the
          // null from readMedia is passed to out.bytes.
          if (_database.isNull(st, i)) {
            if (type == ProtocolSettings.ReplicationTypes.Y && table.containsMultimedia() && info.getColumns().get(i).getName().equals("Value"))
              out.bytes(readMedia(table.getName(), st, keys));
            else
              out.value(null);
          } else if (type == ProtocolSettings.ReplicationTypes.Y)
            out.bytes(_database.getByteValue(st, i));
          else if (type == ProtocolSettings.ReplicationTypes.C)
            out.text(_database.getStringValue(st, i));
          else
            out.value(_database.getStringValue(st, i));
        }
        out.end();
      }
    } finally {
      _database.closeStatement(st);
    }
  }

  /**
   * The file is named from the key values joined by '_', with or without an extension; null when there is none.
   */
  private byte[] readMedia(String tableName, long st, List<Integer> keys) throws IOException {
    // For example, primary key values 12 and A give the name 12_A, and a single key gives just its
    // value.
    StringBuilder name = new StringBuilder();
    for (int key : keys)
      name.append(name.length() == 0 ? "" : "_").append(_database.getStringValue(st, key));
    ExternalFileManager manager = ExternalFileManager.getInstance();
    File file = manager.getFileByFileName(manager.getDirectory(tableName), name.toString());
    if (file == null)
      return null;
    // The whole file goes into one array sized by its length, and readFully throws EOFException if
    // fewer bytes can be read.
    byte[] data = new byte[(int) file.length()];
    try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
      input.readFully(data);
    }
    return data;
  }

  /**
   * Per table "#delete|length:table|" and a row with the logged key for each deleted row. Returns the count of keys.
   */
  int writeDeletes(ClientOutputStream out) throws IOException {
    int count = 0;
    String current = null;
    // Sorting by TableName groups each table's keys, so one delete command opens each group, and
    // SynchDeleteLogId keeps the logged order within the group.
    long st = _database.prepareStatement("SELECT TableName, KeyValue FROM SynchDeleteLog ORDER BY TableName, SynchDeleteLogId");
    try {
      while (_database.nextStep(st)) {
        String table = _database.getStringValue(st, 0);
        // current starts null, so the first row opens a command; an empty log writes nothing and
        // returns 0.
        if (!table.equals(current))
          out.command("delete").text(table).end();
        current = table;
        out.row().text(_database.getStringValue(st, 1)).end();
        count++;
      }
    } finally {
      _database.closeStatement(st);
    }
    return count;
  }

  public void releaseSynchTriggers() throws ReplicationException {
    releaseTriggers(_database, _triggers);
  }

  public void restoreSynchTriggers() throws ReplicationException {
    restoreTriggers(_database, _triggers);
  }

  /**
   * Drops the synch triggers (named Synch...) and keeps their SQL in saved.
   */
  static void releaseTriggers(SQLite3 database, List<String> saved) throws ReplicationException {
    try {
      saved.clear();
      List<String> names = new ArrayList<>();
      long st = database.prepareStatement("SELECT name, sql FROM sqlite_master WHERE type = 'trigger' AND name LIKE 'Synch%'");
      try {
        while (database.nextStep(st)) {
          names.add(database.getStringValue(st, 0));
          saved.add(database.getStringValue(st, 1));
        }
      } finally {
        database.closeStatement(st);
      }
      // Names and SQL are collected first, and the triggers are dropped only after the
      // sqlite_master statement is closed.
      for (String name : names)
        database.execSql("DROP TRIGGER \"" + name + "\"");
    } catch (Exception ex) {
      // Any failure becomes RemoveTriggersError with its cause. Triggers dropped before the
      // failure stay dropped, and saved still holds the SQL of every trigger found.
      throw new ReplicationException(Dictionary.getInstance().translate("ed34b3b9-a6f5-49fb-ade7-b4c27839e5c0",
          "Nie uda\u0142o si\u0119 wy\u0142\u0105czenie wyzwalaczy replikacji.", ContextType.Error), ex, ReplicationState.RemoveTriggersError);
    }
  }

  static void restoreTriggers(SQLite3 database, List<String> saved) throws ReplicationException {
    try {
      for (String sql : saved)
        database.execSql(sql);
      // The list is cleared only when every statement ran; after a failure saved still lists all
      // entries, including those already re-created.
      saved.clear();
    } catch (Exception ex) {
      throw new ReplicationException(Dictionary.getInstance().translate("10087032-a93b-4a57-bdc3-5457da373280",
          "Nie uda\u0142o si\u0119 przywr\u00f3cenie wyzwalaczy replikacji.", ContextType.Error), ex, ReplicationState.RestoreTriggersError);
    }
  }
}
