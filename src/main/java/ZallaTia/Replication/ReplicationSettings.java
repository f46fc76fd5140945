/*
 * Mutable bag of settings for one replication session: server address and port, credentials, app
 * and device identity, protocol versions, timeouts and buffer sizes, and the replication mode.
 * Fields are read and written only through getters and setters with no validation, apart from
 * setServiceLogin mapping null to an empty string. The mode codes defined here are the values
 * DataService.afterDownload branches on.
 */
package ZallaTia.Replication;

public class ReplicationSettings {
  /**
   * Mode codes: 1 and 3 are the two lite variants, 2 is full and 0 is unset; afterDownload acts on
   * 1, 2 and 3 and ignores 0.
   */
  public static final int REPLICATION_TYPE_LITE_V1 = 1;
  
  public static final int REPLICATION_TYPE_FULL = 2;
  
  public static final int REPLICATION_TYPE_LITE_V2 = 3;
  
  public static final int REPLICATION_TYPE_UNKNOWN = 0;
  
  /**
   * Starts as UNKNOWN (0), a value that none of afterDownload's branches match.
   */
  private int _replicationType = REPLICATION_TYPE_UNKNOWN;
  
  private int _appId;
  
  private int _appVersionId;
  
  private String _login;
  
  private String _password;
  
  private String _appName;
  
  private String _address;
  
  private int _port;
  
  private String _communicationProtocolVersion;
  
  private String _dataTransferProtocolVersion;
  
  private String _scriptVersionName;
  
  private String _appVersionName;
  
  private String _codeVersionName;
  
  private String _osNumber;
  
  private String _deviceNumber;
  
  /**
   * Boxed and starting at 1; setIsUserContextChanged can store null, so the getter may then return
   * null.
   */
  private Integer _isUserContextChanged = Integer.valueOf(1);
  
  /**
   * Defaults apply until the setters run: a receive timeout of 60000 and a receive buffer of
   * 1048576, which is 1024 × 1024. The send pair below uses the same values.
   */
  private int _receiveTimeout = 60000;
  
  private int _receiveBufferSize = 1048576;
  
  private int _sendTimeout = 60000;
  
  private int _sendBufferSize = 1048576;
  
  /**
   * Null until setType is called; there is no default communication type.
   */
  private CommunicationType _type;
  
  /**
   * Boxed with a default of 1; like _isUserContextChanged, it can be set to null.
   */
  private Integer _connectionQuality = Integer.valueOf(1);
  
  /**
   * Null until setServiceLogin first runs, and never null afterwards.
   */
  private String _serviceLogin;
  
  public int getReplicationType() {
    return this._replicationType;
  }
  
  public final String getAddress() {
    return this._address;
  }
  
  public int getAppId() {
    return this._appId;
  }
  
  public final String getAppName() {
    return this._appName;
  }
  
  public int getAppVersionId() {
    return this._appVersionId;
  }
  
  public String getAppVersionName() {
    return this._appVersionName;
  }
  
  public String getCodeVersionName() {
    return this._codeVersionName;
  }
  
  public final String getCommunicationProtocolVersion() {
    return this._communicationProtocolVersion;
  }
  
  public Integer getConnectionQuality() {
    return this._connectionQuality;
  }
  
  public final String getDataTransferProtocolVersion() {
    return this._dataTransferProtocolVersion;
  }
  
  public final String getDeviceNumber() {
    return this._deviceNumber;
  }
  
  public Integer getIsUserContextChanged() {
    return this._isUserContextChanged;
  }
  
  public String getLogin() {
    return this._login;
  }
  
  public String getOsNumber() {
    return this._osNumber;
  }
  
  public final String getPassword() {
    return this._password;
  }
  
  public final int getPort() {
    return this._port;
  }
  
  public final int getReceiveBufferSize() {
    return this._receiveBufferSize;
  }
  
  public final int getReceiveTimeout() {
    return this._receiveTimeout;
  }
  
  public final String getScriptVersionName() {
    return this._scriptVersionName;
  }
  
  public final int getSendBufferSize() {
    return this._sendBufferSize;
  }
  
  public final int getSendTimeout() {
    return this._sendTimeout;
  }
  
  public String getServiceLogin() {
    return this._serviceLogin;
  }
  
  public final CommunicationType getType() {
    return this._type;
  }
  
  /**
   * Stores any int, without checking it against the four REPLICATION_TYPE_ codes.
   */
  public final void setReplicationType(int value) {
    this._replicationType = value;
  }
  
  public final void setAddress(String value) {
    this._address = value;
  }
  
  public void setAppId(int value) {
    this._appId = value;
  }
  
  public final void setAppName(String value) {
    this._appName = value;
  }
  
  public void setAppVersionId(int value) {
    this._appVersionId = value;
  }
  
  public void setAppVersionName(String value) {
    this._appVersionName = value;
  }
  
  public void setCodeVersionName(String value) {
    this._codeVersionName = value;
  }
  
  public final void setCommunicationProtocolVersion(String value) {
    this._communicationProtocolVersion = value;
  }
  
  public void setConnectionQuality(Integer value) {
    this._connectionQuality = value;
  }
  
  public final void setDataTransferProtocolVersion(String value) {
    this._dataTransferProtocolVersion = value;
  }
  
  public final void setDeviceNumber(String value) {
    this._deviceNumber = value;
  }
  
  public void setIsUserContextChanged(Integer value) {
    this._isUserContextChanged = value;
  }
  
  public void setLogin(String value) {
    this._login = value;
  }
  
  public void setOsNumber(String value) {
    this._osNumber = value;
  }
  
  public final void setPassword(String value) {
    this._password = value;
  }
  
  public final void setPort(int value) {
    this._port = value;
  }
  
  /**
   * No range check: a zero or negative size is stored as given, as with the other size and timeout
   * setters.
   */
  public final void setReceiveBufferSize(int value) {
    this._receiveBufferSize = value;
  }
  
  public final void setReceiveTimeout(int value) {
    this._receiveTimeout = value;
  }
  
  public final void setScriptVersionName(String value) {
    this._scriptVersionName = value;
  }
  
  public final void setSendBufferSize(int value) {
    this._sendBufferSize = value;
  }
  
  public final void setSendTimeout(int value) {
    this._sendTimeout = value;
  }
  
  public void setServiceLogin(String value) {
    // Null becomes an empty string, while other values, including blank ones, are kept unchanged.
    if (value == null) {
      this._serviceLogin = "";
    } else {
      this._serviceLogin = value;
    } 
  }
  
  public final void setType(CommunicationType value) {
    this._type = value;
  }
}
