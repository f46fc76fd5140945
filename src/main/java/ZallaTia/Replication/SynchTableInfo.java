/*
 * Reads SynchTable into immutable objects, one per row, and picks the date that a table's download
 * starts from. load prepares one statement, adds an object for every row it steps through, and
 * closes the statement in finally, also when a getter throws. An empty SynchTable gives an empty
 * list. getLastSynchDate compares the type with the full-type constant, so every other type value
 * selects the date kept without multimedia.
 */
package ZallaTia.Replication;

import ZallaTia.SQLite3.SQLite3;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of SynchTable: a replicated table and its download bookkeeping.
 */
class SynchTableInfo {
  private final String _name;
  private final boolean _downloadEnable;
  private final boolean _containsMultimedia;
  private final String _lastSynchDate;
  private final String _lastSynchDateWithoutMultimedia;

  SynchTableInfo(String name, boolean downloadEnable, boolean containsMultimedia, String lastSynchDate, String lastSynchDateWithoutMultimedia) {
    _name = name;
    _downloadEnable = downloadEnable;
    _containsMultimedia = containsMultimedia;
    _lastSynchDate = lastSynchDate;
    _lastSynchDateWithoutMultimedia = lastSynchDateWithoutMultimedia;
  }

  static List<SynchTableInfo> load(SQLite3 database) {
    List<SynchTableInfo> result = new ArrayList<>();
    // ORDER BY Name fixes the list order, so tables come back alphabetically on each load.
    long st = database.prepareStatement("SELECT Name, IsDownloadEnable, ContainMultimedia, LastSynchDate, LastSynchDateWithoutMultimedia FROM SynchTable ORDER BY Name");
    try {
      while (database.nextStep(st))
        result.add(new SynchTableInfo(database.getStringValue(st, 0), database.getBooleanValue(st, 1), database.getBooleanValue(st, 2),
            database.getStringValue(st, 3), database.getStringValue(st, 4)));
    } finally {
      database.closeStatement(st);
    }
    return result;
  }

  public String getName() {
    return _name;
  }

  public boolean isDownloadEnable() {
    return _downloadEnable;
  }

  public boolean containsMultimedia() {
    return _containsMultimedia;
  }

  /**
   * A full replication (type 2) goes from LastSynchDate; the lite ones leave multimedia out and go from
   * LastSynchDateWithoutMultimedia.
   */
  String getLastSynchDate(int replicationType) {
    return replicationType == ReplicationSettings.REPLICATION_TYPE_FULL ? _lastSynchDate : _lastSynchDateWithoutMultimedia;
  }
}
