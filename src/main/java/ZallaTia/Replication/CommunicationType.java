package ZallaTia.Replication;

/**
 * Transport used to reach the replication server. Only the TCP socket protocol of ReplicationClient exists.
 */
public enum CommunicationType {
  Socket
}
