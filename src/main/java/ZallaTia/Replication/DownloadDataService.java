/*
 * Writes the download request, then applies the server's download to the local database.
 * writeRequest comes first. begin opens a transaction and releases the synch triggers. Each
 * prepare switches the statement to one table's insert-or-replace or delete, and writeRow binds
 * one response row and runs it. commit restores the triggers, records the download, commits, and
 * only then deletes the queued files. rollback undoes an open transaction and drops the queued
 * deletions. The statement handle, parameter types, key positions and media indexes are set by
 * prepare and read by writeRow.
 */
package ZallaTia.Replication;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Files.ExternalFileManager;
import ZallaTia.Common.Logger;
import ZallaTia.Data.TableInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Asks for the download and writes the server's rows into the local tables: one transaction with the synch triggers
 * released, so downloaded rows keep SynchState 0.
 */
class DownloadDataService extends DataService {
  /**
   * Filled and read by UploadDataService between releaseSynchTriggers and restoreSynchTriggers.
   */
  private final List<String> _triggers = new ArrayList<>();
  private final ExternalFileManager _files = ExternalFileManager.getInstance();
  /**
   * One replication type per statement parameter, in placeholder order; _keys holds the positions
   * of primary key columns among them.
   */
  private final List<ProtocolSettings.ReplicationTypes> _types = new ArrayList<>();
  private final List<Integer> _keys = new ArrayList<>();
  private SynchTableInfo _table;
  private File _folder;
  /**
   * Both stay -1 when the prepared table has no such column.
   */
  private int _mediaIndex;
  private int _extensionIndex;
  /**
   * Native handle; 0 means no statement is prepared, which writeRow rejects and closeStatement
   * skips.
   */
  private long _statement;
  /**
   * Tells rollback whether there is a transaction to undo.
   */
  private boolean _inTransaction;

  DownloadDataService() throws LibraryException {}

  /**
   * "#download|type|" and a row per table: name, last synch date, then each column but SynchState after its type
   * letter, e.g. "ICustomerId".
   */
  void writeRequest(ClientOutputStream out, List<SynchTableInfo> tables, int replicationType) throws LibraryException, ReplicationException, IOException {
    out.command("download").value(String.valueOf(replicationType)).end();
    for (SynchTableInfo table : tables) {
      TableInfo info = getTableInfo(table.getName());
      out.row().text(table.getName()).text(table.getLastSynchDate(replicationType));
      for (int i = 0; i < info.getColumns().size(); i++) {
        String name = info.getColumns().get(i).getName();
        // SynchState is left out here as prepare leaves it out of the statement, so the requested
        // columns and the bound parameters match in order.
        if (!name.equals("SynchState"))
          out.text(typeToReplType(info.getColumnType(i)).name() + name);
      }
      out.end();
    }
  }

  void begin() throws ReplicationException {
    _database.beginTransaction("DownloadDataService/begin");
    _inTransaction = true;
    releaseSynchTriggers();
  }

  /**
   * Prepares the statement for the rows of an "#insertUpdate" section (the requested columns) or of a "#delete"
   * section (the primary key columns, in table order). Multimedia blobs go to the table's folder.
   */
  void prepare(SynchTableInfo table, boolean delete) throws LibraryException, ReplicationException {
    // Each new section replaces the previous table's statement, so it is closed before anything
    // else is set.
    closeStatement();
    TableInfo info = getTableInfo(table.getName());
    List<String> primaryKeys = info.getPrimaryKeys();
    _types.clear();
    _keys.clear();
    _mediaIndex = -1;
    _extensionIndex = -1;
    StringBuilder columns = new StringBuilder();
    for (int i = 0; i < info.getColumns().size(); i++) {
      String name = info.getColumns().get(i).getName();
      boolean key = primaryKeys.contains(name);
      // Deletes bind only key columns. For CustomerId (key), Name, SynchState: insert gives
      // "INSERT OR REPLACE INTO T (CustomerId, Name) VALUES (?, ?)", delete gives "DELETE FROM T
      // WHERE CustomerId = ?"; keys A and B give "A = ? AND B = ?".
      if (name.equals("SynchState") || (delete && !key))
        continue;
      // The parameter position this column will take, read before its type is added.
      int index = _types.size();
      ProtocolSettings.ReplicationTypes type = typeToReplType(info.getColumnType(i));
      if (key)
        _keys.add(index);
      if (type == ProtocolSettings.ReplicationTypes.Y && name.equals("Value"))
        _mediaIndex = index;
      if (name.equals("FileType"))
        _extensionIndex = index;
      _types.add(type);
      columns.append(index == 0 ? "" : delete ? " AND " : ", ").append(name).append(delete ? " = ?" : "");
    }
    String sql = delete ? "DELETE FROM " + table.getName() + " WHERE " + columns
        : "INSERT OR REPLACE INTO " + table.getName() + " (" + columns + ") VALUES (" + String.join(", ", Collections.nCopies(_types.size(), "?")) + ")";
    // Delete sections use a new SynchTableInfo built from the name alone; insert sections keep the
    // requested table, whose containsMultimedia decides whether a folder is fetched.
    _table = delete ? new SynchTableInfo(table.getName(), false, false, null, null) : table;
    _folder = _table.containsMultimedia() ? _files.getDirectory(table.getName()) : null;
    _statement = _database.prepareStatement(sql);
  }

  void writeRow(ServerResponse response) throws Exception {
    // A data row before any section, or after commit has closed the statement, is a bad response.
    if (_statement == 0)
      throw new ReplicationException("Data row outside of a table.", ReplicationState.BadResponseError);
    response.setParametersValue(_statement, _types, _table, _mediaIndex, _extensionIndex, _keys, _folder, _files);
    _database.executeStatement(_statement);
  }

  void commit(String synchName, int replicationType) throws ReplicationException {
    // Statement closed and triggers restored before afterDownload, so both happen inside the
    // transaction; files are deleted only after the commit succeeded, otherwise rollback clears
    // the list.
    closeStatement();
    restoreSynchTriggers();
    afterDownload(synchName, replicationType);
    _database.commitTransaction();
    _inTransaction = false;
    _files.commitDeleteFiles();
    _files.clearFilesToDelete();
  }

  void rollback() {
    closeStatement();
    _files.clearFilesToDelete();
    // The flag is cleared first, so a failing rollback is logged and never retried.
    if (_inTransaction) {
      _inTransaction = false;
      try {
        _database.rollbackTransaction();
      } catch (Exception ex) {
        Logger.logMessage(Logger.LogType.Error, "DownloadDataService/rollback " + ex.getMessage());
      }
    }
  }

  private void closeStatement() {
    if (_statement != 0)
      _database.closeStatement(_statement);
    _statement = 0;
  }

  public void releaseSynchTriggers() throws ReplicationException {
    UploadDataService.releaseTriggers(_database, _triggers);
  }

  public void restoreSynchTriggers() throws ReplicationException {
    UploadDataService.restoreTriggers(_database, _triggers);
  }
}
