/*
 * Holds the shared local-database steps around a replication pass: a mapping from column types to
 * protocol type codes, bookkeeping after a download, and cleanup after an upload. All SQL runs on
 * one SQLite3 handle, with values spliced into the SQL text as quoted literals. afterDownload
 * picks one of three stamping routines by replication type and writes the sync name into
 * SynchTable. afterUpload works inside one transaction: it resets SynchState on each uploaded
 * table, trims the session log and the delete log, and empties tables flagged ClearAfterUpload.
 */
package ZallaTia.Replication;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DbType;
import ZallaTia.Data.TableInfo;
import ZallaTia.SQLite3.DataTableInfo;
import ZallaTia.SQLite3.SQLite3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class DataService implements IDataService {
  /**
   * Per-table metadata cache keyed by table name; getTableInfo looks here before asking
   * _dataTableInfo.
   */
  private final Map<String, TableInfo> _tableInfoMap = new HashMap<>();

  /**
   * Singleton handle from SQLite3.getInstance(); every statement and transaction in this class
   * runs on it.
   */
  protected final SQLite3 _database = SQLite3.getInstance();
  
  /**
   * Metadata reader built on the same handle; getTableInfo falls back to it on a cache miss.
   */
  protected DataTableInfo _dataTableInfo = new DataTableInfo(this._database);
  
  /**
   * Maps a local column type to its one-letter replication code: Boolean to B, Integer to I, Real
   * to F, Blob to Y, DateTime to D, and both Text and NULL to C. Any other DbType throws
   * ReplicationException.
   */
  protected static ProtocolSettings.ReplicationTypes typeToReplType(DbType type) throws LibraryException, ReplicationException {
    ProtocolSettings.ReplicationTypes dataType;
    switch (type) {
      case Boolean:
        dataType = ProtocolSettings.ReplicationTypes.B;
        break;
      case Integer:
        dataType = ProtocolSettings.ReplicationTypes.I;
        break;
      case Real:
        dataType = ProtocolSettings.ReplicationTypes.F;
        break;
      case Blob:
        dataType = ProtocolSettings.ReplicationTypes.Y;
        break;
      case DateTime:
        dataType = ProtocolSettings.ReplicationTypes.D;
        break;
      case Text:
      case NULL:
        dataType = ProtocolSettings.ReplicationTypes.C;
        break;
      default:
        throw new ReplicationException(Dictionary.getInstance().translate(
            "cacf9d66-ac5f-4b55-9114-e19a6fb0c152", "Unknown type.", 
            ContextType.Error));
    }
    if (dataType == null)
      throw new LibraryException(Dictionary.getInstance().translate(
          "032dd92d-e867-4976-ab63-3c92a7daac1e", "Nie uda\u0142a si\u0119 konwersja danych.", 
          ContextType.Error)); 
    return dataType;
  }

  DataService() throws LibraryException {}

  /**
   * Dispatches on synchType: FULL (2) stamps every download-enabled table, while LITE_V1 (1) and
   * LITE_V2 (3) stamp multimedia tables only on the without-multimedia column. Any other value,
   * including UNKNOWN (0), does nothing. A null synchType fails when unboxed for the comparison
   * and, like any SQL failure, is rethrown as ReplicationException with state AfterDownloadError.
   */
  public void afterDownload(String synchName, Integer synchType) throws ReplicationException {
    try {
      if (synchType == ReplicationSettings.REPLICATION_TYPE_FULL)
        afterMultimediaDownload(synchName); 
      if (synchType == ReplicationSettings.REPLICATION_TYPE_LITE_V1)
        afterLiteV1Download(synchName); 
      if (synchType == ReplicationSettings.REPLICATION_TYPE_LITE_V2)
        afterLiteV2Download(synchName); 
    } catch (Exception ex) {
      throw new ReplicationException(Dictionary.getInstance().translate(
            "b7910167-f68c-43f6-b040-e7e849ad4194", 
            "After download error.", ContextType.Error), ex, 
          ReplicationState.AfterDownloadError);
    } 
  }
  
  /**
   * Doubles each single quote so the value can sit inside a '...' SQL literal, e.g. it's becomes
   * it''s; a null value becomes the text null through String.valueOf.
   */
  private static String escapeLiteral(String value) {
    return String.valueOf(value).replace("'", "''");
  }
  
  /**
   * Tables with ContainMultimedia = 1 get only LastSynchDateWithoutMultimedia set, while tables
   * with ContainMultimedia = 0 get both dates; only rows with IsDownloadEnable = 1 change.
   */
  private void afterLiteV1Download(String synchName) {
    synchName = escapeLiteral(synchName);
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE SynchTable SET LastSynchDateWithoutMultimedia = '");
    sb.append(synchName);
    sb.append("' WHERE IsDownloadEnable = 1 and ContainMultimedia = 1");
    String sql = sb.toString();
    this._database.execSql(sql);
    sb.setLength(0);
    sb.append("UPDATE SynchTable SET LastSynchDate = '").append(synchName).append("', LastSynchDateWithoutMultimedia = '").append(synchName).append("' WHERE IsDownloadEnable = 1 and ContainMultimedia = 0");
    sql = sb.toString();
    this._database.execSql(sql);
  }
  
  /**
   * Same as afterLiteV1Download, except the five attribute tables listed below are left out of the
   * first update, so their LastSynchDateWithoutMultimedia keeps its old value.
   */
  private void afterLiteV2Download(String synchName) {
    synchName = escapeLiteral(synchName);
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE SynchTable SET LastSynchDateWithoutMultimedia = '");
    sb.append(synchName);
    sb.append("' WHERE IsDownloadEnable = 1 and ContainMultimedia = 1");
    sb.append(" AND Name NOT IN (\"dbo_Attribute\", \"dbo_AttributeDetail\", \"dbo_AttributeValue\", \"dbo_AttributeValueBinary\", \"dbo_AttributeValueBinaryCollection\")");
    String sql = sb.toString();
    this._database.execSql(sql);
    sb.setLength(0);
    sb.append("UPDATE SynchTable SET LastSynchDate = '").append(synchName).append("', LastSynchDateWithoutMultimedia = '").append(synchName).append("' WHERE IsDownloadEnable = 1 and ContainMultimedia = 0");
    sql = sb.toString();
    this._database.execSql(sql);
  }
  
  /**
   * Every download-enabled table gets both dates set to synchName, whatever its ContainMultimedia
   * flag.
   */
  private void afterMultimediaDownload(String synchName) {
    synchName = escapeLiteral(synchName);
    String sql = "UPDATE SynchTable SET LastSynchDate = '" + synchName + "', LastSynchDateWithoutMultimedia = '" + synchName + "' WHERE IsDownloadEnable = 1";
    this._database.execSql(sql);
  }
  
  /**
   * On any exception it rolls back and throws ReplicationException with state AfterUploadError,
   * carrying the original exception as cause. If the rollback also fails, the same exception is
   * thrown and the rollback error is dropped.
   */
  public void afterUpload(Collection<SynchTableInfo> synchTables, UUID synchSessionLogId) throws ReplicationException {
    try {
      this._database.beginTransaction("DataService/afterUpload");
      // Trigger release comes before every write below and restore after all of them, both inside
      // the open transaction.
      releaseSynchTriggers();
      // The template has an empty table slot at index 7, right after "UPDATE ". pos marks where
      // the previous table name ends, so each pass overwrites that name.
      StringBuffer sb = new StringBuffer("UPDATE  SET SynchState = 0");
      int pos = 7;
      for (SynchTableInfo pair : synchTables) {
        String name = pair.getName();
        // When a session id is given, dbo_SessionLog keeps only rows with that id before its state
        // reset.
        if (synchSessionLogId != null && name.equals("dbo_SessionLog")) {
          String delSQL = "DELETE FROM dbo_SessionLog WHERE SessionLogId <> '" + synchSessionLogId + "'";
          this._database.execSql(delSQL);
        } 
        // Example: the first table dbo_A, with pos 7, is inserted to give UPDATE dbo_A SET
        // SynchState = 0, and pos becomes 12. A next table dbo_Item then replaces chars 7 to 12,
        // giving UPDATE dbo_Item SET SynchState = 0.
        sb.replace(7, pos, name);
        pos = 7 + name.length();
        String sql = sb.toString();
        this._database.execSql(sql);
      } 
      // Clears the whole delete log, whichever tables were in synchTables.
      this._database.execSql("DELETE FROM SynchDeleteLog");
      sb.setLength(0);
      sb.append("SELECT Name FROM SynchTable WHERE ClearAfterUpload = 1");
      String markSQL = sb.toString();
      List<String> result = new ArrayList<>();
      long st = 0L;
      try {
        // All names are read and the statement is closed before any DELETE runs; a zero handle
        // means the prepare never returned one, so there is nothing to close.
        st = this._database.prepareStatement(markSQL);
        while (this._database.nextStep(st))
          result.add(this._database.getStringValue(st, 0)); 
      } finally {
        if (st != 0L)
          this._database.closeStatement(st); 
      } 
      sb.setLength(0);
      sb.append("DELETE FROM ");
      // length keeps the "DELETE FROM " prefix, so each pass truncates back to it and appends the
      // next table name.
      int length = sb.length();
      for (String table : result) {
        sb.setLength(length);
        sb.append(table);
        this._database.execSql(sb.toString());
      } 
      restoreSynchTriggers();
      this._database.commitTransaction();
    } catch (Exception ex) {
      try {
        this._database.rollbackTransaction();
      } catch (Throwable ex2) {
        throw new ReplicationException(Dictionary.getInstance().translate(
              "5aa986cd-a775-48cc-bd4f-7c0b2bd39d93", 
              "After upload error.", ContextType.Error), ex, 
            ReplicationState.AfterUploadError);
      } 
      throw new ReplicationException(Dictionary.getInstance().translate(
            "5aa986cd-a775-48cc-bd4f-7c0b2bd39d93", 
            "After upload error.", ContextType.Error), ex, 
          ReplicationState.AfterUploadError);
    } 
  }
  
  /**
   * Returns the cached entry when the name is a key in _tableInfoMap, even if it maps to null;
   * otherwise it asks _dataTableInfo and does not store the result in the map.
   */
  protected TableInfo getTableInfo(String tableName) throws LibraryException {
    if (this._tableInfoMap.containsKey(tableName))
      return this._tableInfoMap.get(tableName); 
    return this._dataTableInfo.getTableInfo(tableName);
  }
}
