package ZallaTia.Replication;

/**
 * Result of a replication. Codes 1 to 25 are sent by the server in "#errorState|code|"; codes from 100 on are
 * raised by the client itself. Ok is 0, the value stored in SynchInfo.SynchResult for a successful run.
 */
public enum ReplicationState {
  Ok(0),
  UnknownDataProtocol(1),
  UnknownCommunicationProtocol(2),
  DataTransferProtocolVersionError(3),
  CommunicationProtocolVersionError(4),
  ApplicationVersionUnsupported(5),
  ApplicationVersionUnsupported2(6),
  DeviceUnknown(7),
  AuthenticationError(8),
  PermissionDenied(9),
  DeviceNotRegistered(10),
  UserNotRegistered(11),
  NoProperLicence(12),
  NoScriptForEvent(13),
  IllegalArgumentCount(14),
  IllegalArgumentType(15),
  IncorrectClientRequest(16),
  CommunicationProtocolError(17),
  SystemError(18),
  SqlError(19),
  LogicalServerError(20),
  ScriptReturnNoData(21),
  DemoVersionEndError(22),
  LicenseAmountOverrunError(23),
  CentralApplicationVersionError(24),
  Warning(25),
  UnknownError(100),
  ConnectionError(101),
  ComunicationError(102),
  CommunicationError(103),
  TimeOutError(104),
  UserBreakError(105),
  BadResponseError(106),
  RemoveTriggersError(107),
  RestoreTriggersError(108),
  AfterUploadError(109),
  AfterDownloadError(110),
  DatabaseError(111),
  ComunicationTypeError(112),
  ProviderTypeError(113),
  UnknownCommandType(114);

  private final int _value;

  ReplicationState(int value) {
    _value = value;
  }

  public int getValue() {
    return _value;
  }

  /**
   * An unknown code gives UnknownError.
   */
  public static ReplicationState getState(int value) {
    for (ReplicationState state : values())
      if (state._value == value)
        return state;
    return UnknownError;
  }
}
