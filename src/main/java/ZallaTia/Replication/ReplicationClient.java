package ZallaTia.Replication;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Logger;
import ZallaTia.Replication.ProtocolSettings.ResponseType;
import ZallaTia.SQLite3.SQLite3;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Replication with the company's server over one TCP connection: the client sends its whole request, then reads the
 * whole response.
 * <p>
 * Rows, both ways: the row's byte length in decimal digits, ':', then the row. A command row is "#name|" with an
 * optional value; a data row is "|" followed by fields: "text|" for B, I, F and D, "length:bytes|" for C and Y (text
 * in UTF-8), a lone "|" for NULL.
 * <p>
 * Request: "#login|", then a data row of C fields: communication protocol version, data transfer protocol version, app
 * name, app id, app version id, app version name, code version name, script version name, login, password hash,
 * service login, device number, OS number, user context changed, connection quality, replication type, session log
 * id. Then the device's changes per table: "#insertUpdate|length:table|", a row of the column names each after its
 * type letter ("ICustomerId", "CName"), the rows of the table in that order (inserted ones, then the same header and
 * the updated ones); "#delete|length:table|" and a row of one C field per deleted row, its SynchDeleteLog.KeyValue.
 * Then "#download|replicationType|" and a row per table to download: name, last synch date and each column but
 * SynchState after its type letter. Last "#end|".
 * <p>
 * Response: "#errorState|0|" once the login is accepted and the changes are kept, otherwise "#errorState|code|" with
 * a ReplicationState code, and the connection closes. Then "#download|synchName|", for each requested table
 * "#insertUpdate|length:table|" and rows of the requested columns, optionally "#delete|length:table|" and rows of
 * the key columns, then "#endDownload|" and "#end|".
 */
public class ReplicationClient {
  public interface OnReplicationInfoListener {
    void onInfoEvent(ReplicationInfo info);
  }

  private ReplicationInfo _info = new ReplicationInfo();
  private OnReplicationInfoListener _onInfoEvent;
  private ClientOutputStream _output;
  private ServerInputStream _input;
  private volatile Socket _socket;
  private volatile boolean _aborted;

  public ReplicationClient(Context context) {}

  public void setOnInfoEvent(OnReplicationInfoListener listener) {
    _onInfoEvent = listener;
  }

  public ReplicationInfo getInfo() {
    return _info;
  }

  /**
   * Ends a running replication with UserBreakError; what was downloaded so far is rolled back.
   */
  public void abort() {
    _aborted = true;
    closeSocket();
  }

  /**
   * Blocks until the replication ends. Errors end in getInfo().getState(); the last info event has progress End.
   */
  public void start(ReplicationSettings settings, UUID sessionLogId) {
    _aborted = false;
    _output = null;
    _input = null;
    _info = new ReplicationInfo();
    _info.setState(ReplicationState.Ok);
    DownloadDataService download = null;
    try {
      if (settings.getType() != CommunicationType.Socket)
        throw new ReplicationException(Dictionary.getInstance().translate("a34000b6-307e-4073-a429-aadacda6271c",
            "Nieobs\u0142ugiwany spos\u00f3b komunikacji.", ContextType.Error), ReplicationState.ComunicationTypeError);
      UploadDataService upload = new UploadDataService();
      download = new DownloadDataService();
      List<SynchTableInfo> tables = SynchTableInfo.load(SQLite3.getInstance());
      List<SynchTableInfo> changed = upload.getChangedTables(tables);
      List<SynchTableInfo> downloads = new ArrayList<>();
      for (SynchTableInfo table : tables)
        if (table.isDownloadEnable())
          downloads.add(table);
      _info.setDownloadTableCount(downloads.size());
      _info.setUploadTableCount(changed.size());
      fire(ReplicationProgress.Connection, null);
      connect(settings);
      _output = new ClientOutputStream(_socket.getOutputStream());
      _input = new ServerInputStream(_socket.getInputStream());
      sendLogin(settings, sessionLogId);
      for (SynchTableInfo table : changed) {
        _info.setUploadTableIndex(_info.getUploadTableIndex() + 1);
        fire(ReplicationProgress.UploadInsert, table.getName());
        upload.writeRows(_output, table, 2);
        fire(ReplicationProgress.UploadUpdate, table.getName());
        upload.writeRows(_output, table, 1);
      }
      if (upload.writeDeletes(_output) > 0)
        fire(ReplicationProgress.UploadDelete, null);
      download.writeRequest(_output, downloads, settings.getReplicationType());
      _output.command("end").end();
      _output.flush();
      ServerResponse response = new ServerResponse(new ByteArrayBuffer(settings.getReceiveBufferSize()));
      response.setInputStream(_input);
      if (next(response) != ResponseType.ErrorState)
        throw badResponse();
      upload.afterUpload(tables, sessionLogId);
      receive(response, download, downloads, settings.getReplicationType());
    } catch (Exception ex) {
      if (download != null)
        download.rollback();
      _info.setState(getState(ex));
      _info.setMessage(ex.getMessage());
      Logger.logMessage(Logger.LogType.Error, "ReplicationClient/start " + _info.getState() + " " + ex);
    } finally {
      closeSocket();
    }
    fire(ReplicationProgress.End, null);
  }

  private void connect(ReplicationSettings settings) throws IOException {
    _socket = new Socket();
    if (_aborted)
      throw new IOException("Aborted");
    _socket.setSoTimeout(settings.getReceiveTimeout());
    _socket.setReceiveBufferSize(settings.getReceiveBufferSize());
    _socket.setSendBufferSize(settings.getSendBufferSize());
    _socket.connect(new InetSocketAddress(settings.getAddress(), settings.getPort()), settings.getSendTimeout());
  }

  private void sendLogin(ReplicationSettings settings, UUID sessionLogId) throws IOException {
    _output.command("login").end();
    _output.row().text(settings.getCommunicationProtocolVersion()).text(settings.getDataTransferProtocolVersion())
        .text(settings.getAppName()).text(text(settings.getAppId())).text(text(settings.getAppVersionId()))
        .text(settings.getAppVersionName()).text(settings.getCodeVersionName()).text(settings.getScriptVersionName())
        .text(settings.getLogin()).text(settings.getPassword()).text(settings.getServiceLogin())
        .text(settings.getDeviceNumber()).text(settings.getOsNumber()).text(text(settings.getIsUserContextChanged()))
        .text(text(settings.getConnectionQuality())).text(text(settings.getReplicationType())).text(text(sessionLogId))
        .end();
  }

  private void receive(ServerResponse response, DownloadDataService download, List<SynchTableInfo> tables, int replicationType) throws Exception {
    String synchName = null;
    while (true) {
      ResponseType type = next(response);
      switch (type) {
        case Download:
          synchName = response.getCommandValue();
          download.begin();
          break;
        case InsertUpdate:
        case Delete:
          SynchTableInfo table = find(tables, response.getCommandValue());
          if (synchName == null || table == null)
            throw badResponse();
          download.prepare(table, type == ResponseType.Delete);
          if (type == ResponseType.InsertUpdate)
            _info.setDownloadTableIndex(_info.getDownloadTableIndex() + 1);
          fire(type == ResponseType.Delete ? ReplicationProgress.DownloadDelete : ReplicationProgress.DownloadInsertUpdate, table.getName());
          break;
        case Data:
          download.writeRow(response);
          break;
        case EndDownload:
          if (synchName == null)
            throw badResponse();
          download.commit(synchName, replicationType);
          break;
        case End:
          return;
        default:
          throw badResponse();
      }
    }
  }

  private ResponseType next(ServerResponse response) throws IOException, ReplicationException {
    if (_aborted)
      throw new IOException("Aborted");
    return response.parseResponseType(_info, _input.readRowLength());
  }

  private static SynchTableInfo find(List<SynchTableInfo> tables, String name) {
    for (SynchTableInfo table : tables)
      if (table.getName().equals(name))
        return table;
    return null;
  }

  private static ReplicationException badResponse() {
    return new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.",
        ContextType.Error), ReplicationState.BadResponseError);
  }

  private static String text(Object value) {
    return value == null ? null : value.toString();
  }

  private ReplicationState getState(Exception ex) {
    if (_aborted)
      return ReplicationState.UserBreakError;
    if (ex instanceof ReplicationException)
      return ((ReplicationException) ex).getState();
    if (ex instanceof SocketTimeoutException)
      return ReplicationState.TimeOutError;
    if (ex instanceof ConnectException || ex instanceof UnknownHostException || ex instanceof NoRouteToHostException)
      return ReplicationState.ConnectionError;
    if (ex instanceof IOException)
      return ReplicationState.CommunicationError;
    if (ex instanceof SQLException || ex instanceof LibraryException)
      return ReplicationState.DatabaseError;
    return ReplicationState.UnknownError;
  }

  private void closeSocket() {
    Socket socket = _socket;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Listeners get a copy, so a later step does not change an info still waiting to be shown.
   */
  private void fire(ReplicationProgress progress, String tableName) {
    _info.setProgress(progress);
    _info.setTableName(tableName);
    if (_input != null)
      _info.setBytesReceived(_input.getReadBytes());
    if (_output != null)
      _info.setBytesSent(_output.getSentBytes());
    if (_onInfoEvent != null)
      _onInfoEvent.onInfoEvent(_info.copy());
  }
}
