package ZallaTia.Replication;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The server's side of the connection, read row by row (see ReplicationClient). Counts the bytes received. The
 * readLength and rowLength arguments keep a read inside the current row.
 */
class ServerInputStream {
  private final InputStream _stream;
  private final byte[] _chunk = new byte[8192];
  private int _readBytes;

  ServerInputStream(InputStream stream) {
    _stream = new BufferedInputStream(stream, 65536);
  }

  int getReadBytes() {
    return _readBytes;
  }

  public int read() throws IOException {
    int result = _stream.read();
    if (result < 0)
      throw new EOFException();
    _readBytes++;
    return result;
  }

  /**
   * The length of the next row: decimal digits up to ':'.
   */
  int readRowLength() throws IOException, ReplicationException {
    int length = 0;
    int value;
    while ((value = read()) != ':') {
      if (value < '0' || value > '9')
        throw new ReplicationException("Bad row length.", ReplicationState.BadResponseError);
      length = length * 10 + value - '0';
    }
    return length;
  }

  /**
   * Reads up to the delimiter or the end of the row. The delimiter is consumed but not stored; returns the count of
   * bytes consumed.
   */
  public int readUntil(byte delimiter, ByteArrayBuffer buffer, int readLength, int rowLength) throws IOException {
    int count = 0;
    while (readLength + count < rowLength) {
      int value = read();
      count++;
      if (value == delimiter)
        break;
      buffer.append(value);
    }
    return count;
  }

  /**
   * As readUntil, with the first byte of the value already read (and counted) by the caller.
   */
  public int readUntil(int firstValue, byte delimiter, ByteArrayBuffer buffer, int readLength, int rowLength) throws IOException {
    if (firstValue == delimiter)
      return 0;
    buffer.append(firstValue);
    return readUntil(delimiter, buffer, readLength, rowLength);
  }

  /**
   * Replaces the buffer's content with the next length bytes.
   */
  public int readBuffer(int length, ByteArrayBuffer buffer) throws IOException {
    buffer.clear();
    for (int left = length; left > 0; ) {
      int count = readChunk(_chunk, Math.min(left, _chunk.length));
      buffer.append(_chunk, 0, count);
      left -= count;
    }
    return length;
  }

  /**
   * Writes the next length bytes to the file.
   */
  public int readBufferToFile(File file, int length, ByteArrayBuffer buffer) throws IOException {
    try (FileOutputStream output = new FileOutputStream(file)) {
      for (int left = length; left > 0; ) {
        int count = readChunk(_chunk, Math.min(left, _chunk.length));
        output.write(_chunk, 0, count);
        left -= count;
      }
    }
    return length;
  }

  private int readChunk(byte[] target, int length) throws IOException {
    int count = _stream.read(target, 0, length);
    if (count < 0)
      throw new EOFException();
    _readBytes += count;
    return count;
  }
}
