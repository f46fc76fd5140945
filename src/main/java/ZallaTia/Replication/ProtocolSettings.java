package ZallaTia.Replication;

/**
 * Enumerations of the replication wire protocol (see ReplicationClient).
 */
public class ProtocolSettings {
  /**
   * Field types of a data row: Boolean, Integer, Float, bYtes (blob), Date and Char (text). C and Y fields travel as
   * "length:bytes|", the others as their text up to "|".
   */
  public enum ReplicationTypes {
    B, I, F, Y, D, C
  }

  /**
   * Row kinds of the server response: a data row or one of the commands "data", "errorState", "download", "delete",
   * "insertUpdate", "end" and "endDownload".
   */
  public enum ResponseType {
    Data, ErrorState, Download, Delete, InsertUpdate, End, EndDownload
  }
}
