package ZallaTia.Replication;

import ZallaTia.Common.Exception.LibraryException;

/**
 * A replication failure with the state it ends in. Without a state it ends as UnknownError.
 */
public class ReplicationException extends LibraryException {
  private final ReplicationState _state;

  public ReplicationException(String message) {
    this(message, ReplicationState.UnknownError);
  }

  public ReplicationException(String message, ReplicationState state) {
    super(message);
    _state = state;
  }

  public ReplicationException(String message, Throwable cause, ReplicationState state) {
    super(message, null, cause);
    _state = state;
  }

  public ReplicationState getState() {
    return _state;
  }
}
