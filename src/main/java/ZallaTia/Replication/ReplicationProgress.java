package ZallaTia.Replication;

/**
 * Phase of a replication run, reported through ReplicationInfo.
 */
public enum ReplicationProgress {
  Connection, DownloadInsertUpdate, DownloadDelete, UploadInsert, UploadUpdate, UploadDelete, AfterUpload, End
}
