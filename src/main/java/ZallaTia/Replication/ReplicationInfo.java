/*
 * Holds the state, phase, message, table name and the byte and table counters of one replication
 * run in plain mutable fields, with a getter and a setter for each. copy makes a new instance with
 * each field's current value. Every field is a primitive, an enum or a String, so later setter
 * calls on either instance do not change the other.
 */
package ZallaTia.Replication;

/**
 * State and counters of a replication run, as shown by the progress view. A new info has no state.
 */
public class ReplicationInfo {
  private ReplicationState _state;
  /**
   * Progress starts at End while _state starts null, so a new info reads as a finished phase with
   * no result yet.
   */
  private ReplicationProgress _progress = ReplicationProgress.End;
  private String _message;
  private String _tableName;
  private int _bytesReceived;
  private int _bytesSent;
  private int _downloadTableCount;
  /**
   * The index and the count of each direction are separate fields, and no setter keeps an index
   * within its count, so callers must hold that range.
   */
  private int _downloadTableIndex;
  private int _uploadTableCount;
  private int _uploadTableIndex;

  /**
   * Package-private, so only code in this package takes snapshots.
   */
  ReplicationInfo copy() {
    ReplicationInfo info = new ReplicationInfo();
    info._state = _state;
    info._progress = _progress;
    info._message = _message;
    info._tableName = _tableName;
    info._bytesReceived = _bytesReceived;
    info._bytesSent = _bytesSent;
    info._downloadTableCount = _downloadTableCount;
    info._downloadTableIndex = _downloadTableIndex;
    info._uploadTableCount = _uploadTableCount;
    info._uploadTableIndex = _uploadTableIndex;
    return info;
  }

  public ReplicationState getState() {
    return _state;
  }

  public void setState(ReplicationState value) {
    _state = value;
  }

  public ReplicationProgress getProgress() {
    return _progress;
  }

  public void setProgress(ReplicationProgress value) {
    _progress = value;
  }

  public String getMessage() {
    return _message;
  }

  public void setMessage(String value) {
    _message = value;
  }

  public String getTableName() {
    return _tableName;
  }

  public void setTableName(String value) {
    _tableName = value;
  }

  public int getBytesReceived() {
    return _bytesReceived;
  }

  public void setBytesReceived(int value) {
    _bytesReceived = value;
  }

  public int getBytesSent() {
    return _bytesSent;
  }

  public void setBytesSent(int value) {
    _bytesSent = value;
  }

  public int getDownloadTableCount() {
    return _downloadTableCount;
  }

  public void setDownloadTableCount(int value) {
    _downloadTableCount = value;
  }

  public int getDownloadTableIndex() {
    return _downloadTableIndex;
  }

  public void setDownloadTableIndex(int value) {
    _downloadTableIndex = value;
  }

  public int getUploadTableCount() {
    return _uploadTableCount;
  }

  public void setUploadTableCount(int value) {
    _uploadTableCount = value;
  }

  public int getUploadTableIndex() {
    return _uploadTableIndex;
  }

  public void setUploadTableIndex(int value) {
    _uploadTableIndex = value;
  }
}
