package ZallaTia.Replication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The client's side of the connection, written row by row in the format of ReplicationClient. A row is built by
 * command() or row(), then fields, then end(). Counts the bytes sent.
 */
class ClientOutputStream {
  private final OutputStream _stream;
  private final ByteArrayOutputStream _row = new ByteArrayOutputStream();
  private int _sentBytes;

  ClientOutputStream(OutputStream stream) {
    _stream = new BufferedOutputStream(stream, 65536);
  }

  int getSentBytes() {
    return _sentBytes;
  }

  /**
   * Starts a command row "#name|".
   */
  ClientOutputStream command(String name) {
    _row.reset();
    _row.write('#');
    return value(name);
  }

  /**
   * Starts a data row "|".
   */
  ClientOutputStream row() {
    _row.reset();
    _row.write('|');
    return this;
  }

  /**
   * A plain field "value|"; null gives the empty field, which is NULL.
   */
  ClientOutputStream value(String value) {
    if (value != null)
      append(value.getBytes(StandardCharsets.UTF_8));
    _row.write('|');
    return this;
  }

  /**
   * A length-prefixed field "length:text|" (UTF-8); null gives NULL.
   */
  ClientOutputStream text(String value) {
    return bytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
  }

  ClientOutputStream bytes(byte[] value) {
    if (value != null) {
      append((value.length + ":").getBytes(StandardCharsets.US_ASCII));
      append(value);
    }
    _row.write('|');
    return this;
  }

  /**
   * Sends the row as "length:row".
   */
  void end() throws IOException {
    byte[] length = (_row.size() + ":").getBytes(StandardCharsets.US_ASCII);
    _stream.write(length);
    _row.writeTo(_stream);
    _sentBytes += length.length + _row.size();
  }

  private void append(byte[] value) {
    _row.write(value, 0, value.length);
  }

  void flush() throws IOException {
    _stream.flush();
  }
}
