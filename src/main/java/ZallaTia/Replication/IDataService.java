package ZallaTia.Replication;

import java.util.Collection;
import java.util.UUID;

/**
 * Local bookkeeping of a replication run. The synch triggers (SynchInsert_, SynchUpdate_ and SynchDelete_ of each
 * replicated table) are released while replicated rows are written, so those writes mark nothing for upload.
 */
interface IDataService {
  void releaseSynchTriggers() throws ReplicationException;

  void restoreSynchTriggers() throws ReplicationException;

  void afterDownload(String synchName, Integer synchType) throws ReplicationException;

  void afterUpload(Collection<SynchTableInfo> synchTables, UUID synchSessionLogId) throws ReplicationException;
}
