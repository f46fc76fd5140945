/*
 * Parses one replication response row read from a ServerInputStream and binds its column values to
 * a prepared SQLite statement. parseResponseType must run first for every row: it resets the byte
 * counters, reads the leading marker and, for command rows, the command name and optional value;
 * setParametersValue then reads the fields of a data row. All methods share one ByteArrayBuffer,
 * so each read clears it first and a decoded value lasts only until the next read. For multimedia
 * tables, key and extension columns build the file name that a streamed blob is renamed to.
 */
package ZallaTia.Replication;

import ZallaTia.Common.CharsetEncoder;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Files.ExternalFileManager;
import ZallaTia.Common.Logger;
import ZallaTia.Common.Logger.LogType;
import ZallaTia.Replication.ProtocolSettings.ReplicationTypes;
import ZallaTia.Replication.ProtocolSettings.ResponseType;
import ZallaTia.SQLite3.SQLite3;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

class ServerResponse
{
	/**
	 * Collects the extension column's text for the media file name; reset at the start of each
	 * row.
	 */
	private final StringBuilder		_extensionBuilder;
	/**
	 * Collects key column values, each followed by an underscore; reset at the start of each row.
	 */
	private final StringBuilder		_keyBuilder;
	/**
	 * Scratch buffer shared by every read; supplied by the caller and also filled by setValue.
	 */
	private final ByteArrayBuffer		_buffer;

	/**
	 * Must be set through setInputStream before any parse call.
	 */
	private ServerInputStream		_stream;
	private String					_commandValue;
	/**
	 * _rowLength is the byte count declared for the current row and _readLength counts the bytes
	 * consumed so far; the two must match when a data row ends.
	 */
	private int						_rowLength;
	private int						_readLength;

	private final SQLite3	_database;

	ServerResponse(ByteArrayBuffer buffer)
	{
		_extensionBuilder = new StringBuilder();
		_keyBuilder = new StringBuilder();
		_database = SQLite3.getInstance();
		_buffer = buffer;
	}

	/**
	 * Linear scan of values from start up to, but not including, length, returning the first
	 * position holding element, or -1 if none. length bounds the scan rather than values.length,
	 * so a partly filled backing array can be searched. Example: element 5 in {1,5,5} from 0 gives
	 * 1.
	 */
	public static int indexOf(byte element, int start, byte[] values, int length)
	{
		int result = -1;

		while (result == -1 && start < length)
		{
			byte check = values[start];

			if (check == element)
			{
				result = start;
			}

			start++;
		}

		return result;
	}

	public void clear()
	{
		_buffer.clear();
	}

	public int getBufferLength()
	{
		return _buffer.length();
	}

	public String getCommandValue() throws Exception
	{
		return _commandValue;
	}

	public void setInputStream(ServerInputStream stream)
	{
		_stream = stream;
	}

	/**
	 * Reads the first byte of a row: byte 35 starts a command row whose name runs up to byte 124,
	 * byte 124 starts a data row, and any other byte is rejected. rowLength is stored for the
	 * column parsing that follows.
	 */
	public ResponseType parseResponseType(ReplicationInfo info, Integer rowLength) throws ReplicationException, IOException
	{
		ResponseType result = ResponseType.ErrorState;

		_rowLength = rowLength;
		_readLength = 0;

		_commandValue = null;
		int readResult = _stream.read();
		_readLength++;

		if (readResult == 35)
		{
			_buffer.clear();

			// The returned count advances _readLength so the value parser below knows how many
			// bytes are left on the row.
			readResult = _stream.readUntil((byte) 124, _buffer, _readLength, _rowLength);
			_readLength += readResult;

			ResponseType type;

			try
			{
				type = transformResponseType(CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length()));
			}
			catch (Exception e)
			{
				throw new ReplicationException(Dictionary.getInstance().translate("09e485db-6cbc-4faf-8cc3-70dd43cb9786", "Unknown command type.", ContextType.Error), e, ReplicationState.UnknownCommandType);
			}

			// A command value exists only if bytes remain on the row; otherwise _commandValue
			// stays null.
			if (_rowLength > _readLength)
			{
				parseCommandValue(type);
			}

			// An errorState row must carry an integer code. A missing or non-numeric value makes
			// parseInt throw and is reported as a bad response, -1 is treated the same way, and a
			// positive code is mapped to a ReplicationState. Code 0 or other negative codes fall
			// through and the method returns ErrorState.
			if (type == ResponseType.ErrorState)
			{
				int errorCode = -1;

				try
				{
					errorCode = Integer.parseInt(_commandValue);
				}
				catch (Throwable tw) 
				{
					String errorMessage = "B\u0142\u0105d sprawdzania odpowiedzi serwera "
							+ " - kod b\u0142\u0119du " + errorCode;
					Logger.logMessage(LogType.Error, "ServerResponse/parseResponseType "
							+ errorMessage);

					errorMessage += Dictionary.getInstance().translate("40e8f80f-3cc8-45ef-9273-163918702973", "Bad answer error (missing or incorrect parameter \"errorCode\").", ContextType.Error);
					Logger.logMessage(LogType.Error, "ServerResponse/parseResponseType "
							+ errorMessage);
					throw new ReplicationException(Dictionary.getInstance().translate("40e8f80f-3cc8-45ef-9273-163918702973", "Bad answer error (missing or incorrect parameter \"errorCode\").", ContextType.Error), ReplicationState.BadResponseError);
				}

				String errorMessage = "B\u0142\u0105d sprawdzania odpowiedzi serwera " + " - kod b\u0142\u0119du "
						+ errorCode;
				Logger.logMessage(LogType.Error, "ServerResponse/parseResponseType "
						+ errorMessage);

				if (errorCode == -1)
				{
					errorMessage = "B\u0142\u0105d sprawdzania odpowiedzi serwera "	+ " - kod b\u0142\u0119du " + errorCode + Dictionary.getInstance().translate("40e8f80f-3cc8-45ef-9273-163918702973", "Bad answer error (missing or incorrect parameter \"errorCode\").", ContextType.Error);
					Logger.logMessage(LogType.Error, "ServerResponse/parseResponseType "
							+ errorMessage);
					throw new ReplicationException(Dictionary.getInstance().translate("40e8f80f-3cc8-45ef-9273-163918702973", "Bad answer error (missing or incorrect parameter \"errorCode\").", ContextType.Error), ReplicationState.BadResponseError);
				}

				if (errorCode > 0)
				{
					errorMessage = "B\u0142\u0105d sprawdzania odpowiedzi serwera " + " - kod b\u0142\u0119du "
									+ errorCode + Dictionary.getInstance().translate("f9220ec4-08cc-42a2-a1ea-f2f90b386e37", "Server error.", ContextType.Error);
					Logger.logMessage(LogType.Error, "ServerResponse/parseResponseType "
							+ errorMessage);
					ReplicationState state = ReplicationState.getState(errorCode);
					throw new ReplicationException(Dictionary.getInstance().translate("f9220ec4-08cc-42a2-a1ea-f2f90b386e37", "Server error.", ContextType.Error), state);
				}
			}

			result = type;
		}
		else if (readResult == 124)
		{
			// Only the marker byte is consumed here; the columns are read afterwards by
			// setParametersValue.
			result = ResponseType.Data;
		}
		else
		{
			throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
		}

		return result;
	}

	/**
	 * Download and errorState values are read up to byte 124 in one piece; insertUpdate and delete
	 * values carry a part up to byte 58 that is skipped. Other types leave _commandValue null.
	 */
	private void parseCommandValue(ResponseType commandType) throws IOException, ReplicationException
	{
		switch (commandType)
		{
			case Download:
			case ErrorState:
			{
				parseValue();

				return;
			}
			case InsertUpdate:
			case Delete:
			{
				parseStringValue();

				return;
			}
			default:
			{
				return;
			}
		}
	}

	private void parseStringValue() throws IOException, ReplicationException
	{
		_buffer.clear();

		// Discards the bytes before byte 58; only the text after it becomes the command value.
		byte delimeter = 0x3A;//58
		int readResult = _stream.readUntil(delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		_buffer.clear();
		delimeter = 0x7C;//124
		_stream.readUntil(delimeter, _buffer, _readLength, _rowLength);

		_commandValue = CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length());
	}

	private void parseValue() throws IOException, ReplicationException
	{
		_buffer.clear();

		byte delimeter = 0x7C;
		int readResult = _stream.readUntil(delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		_commandValue = CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length());
	}

	/**
	 * Reads one data row's fields in the order of replicationTypes and binds each to rowStatement
	 * at the 1-based position columnCounter. C fields are length-prefixed text, Y fields are
	 * length-prefixed bytes, and other types are plain text up to byte 124. Must follow
	 * parseResponseType, which sets _rowLength and resets _readLength.
	 */
	public void setParametersValue(long rowStatement, List<ReplicationTypes> replicationTypes, SynchTableInfo table, Integer mediaColumnIndex, Integer extensionColumnIndex, List<Integer> keysColumnIndexes, File folder, ExternalFileManager manager) throws Exception
	{
		_extensionBuilder.setLength(0);
		_keyBuilder.setLength(0);

		boolean useExternal = table.containsMultimedia();
		File replaceTo = null;

		int columnIndex = 0;
		int columnCounter = 0;
		int allColumnsCount = replicationTypes.size();

		while (columnIndex < allColumnsCount)
		{
			ReplicationTypes type = replicationTypes.get(columnIndex);
			columnCounter++;

			boolean hasData = true;

			// jeżeli rowLength > readLength znaczy że nadal są jakieś dane na wierszu
			if (_rowLength > _readLength)
			{
				// The field's first byte decides its kind: byte 124 at once means an empty field
				// bound as NULL; any other byte is handed to the type handler as the field's first
				// byte.
				final int readResult = _stream.read();
				_readLength++;

				if (readResult == 124)
				{
					hasData = false;
				}
				else
				{
					if (type == ReplicationTypes.C)
					{
						handleStringValue(readResult, rowStatement, columnCounter, useExternal, extensionColumnIndex, keysColumnIndexes);
					}
					else if (type == ReplicationTypes.Y)
					{
						// Only the media column of a multimedia table is streamed to a file
						// instead of being bound; mediaColumnIndex is compared against the 0-based
						// columnIndex.
						if (useExternal && mediaColumnIndex.intValue() == columnIndex)
						{
							replaceTo = handleBlobExternalValue(readResult, table.getName(), folder);
						}
						else
						{
							handleBlobValue(readResult, rowStatement, columnCounter);
						}
					}
					else
					{
						handleSimpleValue(readResult, rowStatement, columnCounter, useExternal, keysColumnIndexes);
					}
				}
			}
			else
			{
				// Columns past the end of the row are bound as NULL.
				hasData = false;
			}

			if (!hasData)
			{
				_database.bindNullValue(rowStatement, columnCounter);
			}

			columnIndex++;
		}

		if (allColumnsCount != columnCounter)
		{
			throw new ReplicationException(Dictionary.getInstance().translate("3e5c0303-4c09-455d-a284-9f7644e4cd77", "Nieprawid\u0142owa ilo\u015b\u0107 odczytanych kolumn na wierszu.", ContextType.Error), ReplicationState.CommunicationError);
		}
		else if (useExternal)
		{
			// Drops the underscore that follows the last key value. Example: key values 12 and A
			// give 12_A_, then 12_A; with extension text .jpg the file becomes 12_A.jpg, and with
			// no extension text it becomes 12_A.mto.
			_keyBuilder.deleteCharAt(_keyBuilder.length() - 1);

			if (replaceTo != null)
			{
				if (_extensionBuilder.length() > 0)
				{
					_keyBuilder.append(_extensionBuilder.toString());
				}
				else
				{
					_keyBuilder.append(".mto");
				}

				File destinationFileName = new File(folder, _keyBuilder.toString());

				// Names built from server data must stay inside folder; on failure the temporary
				// blob file is removed before the exception.
				if (!isInsideFolder(folder, destinationFileName))
				{
					replaceTo.delete();
					throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
				}

				replaceTo.renameTo(destinationFileName);
			}
			else
			{
				// When no blob arrived for this row, the file with this name is scheduled for
				// deletion through the manager, after the same folder check.
				if (!isInsideFolder(folder, new File(folder, _keyBuilder.toString())))
				{
					throw new ReplicationException(Dictionary.getInstance().translate("4b1857eb-0c48-484e-a83d-7d4219516e75", "Bad answer error.", ContextType.Error), ReplicationState.BadResponseError);
				}

				manager.addFileToDelete(folder, _keyBuilder.toString());
			}
		}

		// Every byte declared for the row must be consumed; a mismatch means the row layout did
		// not match replicationTypes.
		if(_rowLength != _readLength)
		{
			throw new ReplicationException(Dictionary.getInstance().translate("75b30b7f-3f0f-4b30-aa4f-e64d4548a9b3", "Nieprawid\u0142owa ilo\u015b\u0107 odczytanych danych na wierszu.", ContextType.Error), ReplicationState.CommunicationError);
		}
	}

	/**
	 * Compares canonical paths, so dot-dot segments and symbolic links are resolved first. The
	 * separator is appended to the base so that /data/media does not accept /data/media2/x,
	 * because the test becomes startsWith("/data/media/"). The folder itself also fails the test.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String basePath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}

		return filePath.startsWith(basePath);
	}

	/**
	 * Parses the length from the bytes before byte 58 with IntegerParser, starting from the byte
	 * the caller already consumed, then streams that many bytes into a new file in folder and
	 * returns it for renaming. If bytes remain on the row, the next one must be the byte 124
	 * separator.
	 */
	private File handleBlobExternalValue(int currentReadedValue, String tableName, File folder) throws Exception
	{
		_buffer.clear();
		byte delimeter = 0x3A;//58
		int readResult = _stream.readUntil(currentReadedValue, delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		// The final name is known only after all key columns are read, so the file is written
		// under a random name first.
		File resultFile = new File(folder, UUID.randomUUID().toString());

		Integer contentLength = IntegerParser.getIntValue(_buffer.buffer(), 0, _buffer.length());
		readResult = _stream.readBufferToFile(resultFile, contentLength, _buffer);
		_readLength += readResult;

		// jeżeli rowLength > readLength znaczy że nadal są jakieś dane na wierszu
		if (_rowLength > _readLength)
		{
			readResult = _stream.read();
			_readLength++;

			if (readResult != 124)
			{
				throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "B\u0142\u0105d przy parsowaniu kolumny typu Blob.", ContextType.Error), ReplicationState.BadResponseError);
			}
		}

		return resultFile;
	}

	/**
	 * Same length-prefixed layout as the external variant, but the payload goes into the shared
	 * buffer and is bound as a blob. The bind comes after the separator check, so a malformed
	 * field throws before anything is bound for this column.
	 */
	private void handleBlobValue(int currentReadedValue, long rowStatement, int columnIndex) throws Exception
	{
		_buffer.clear();
		byte delimeter = 0x3A;//58
		int readResult = _stream.readUntil(currentReadedValue, delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		Integer length = IntegerParser.getIntValue(_buffer.buffer(), 0, _buffer.length());

		readResult = _stream.readBuffer(length, _buffer);
		_readLength += readResult;

		// jeżeli rowLength > readLength znaczy że nadal są jakieś dane na wierszu
		if (_rowLength > _readLength)
		{
			readResult = _stream.read();
			_readLength++;

			if (readResult != 124)
			{
				throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "B\u0142\u0105d przy parsowaniu kolumny typu Blob.", ContextType.Error), ReplicationState.BadResponseError);
			}
		}

		_database.bindBlobValue(rowStatement, columnIndex, _buffer.buffer(), 0, _buffer.length());
	}

	/**
	 * Reads a length-prefixed text field, binds its bytes, and for multimedia tables collects it
	 * into the extension or key builder. columnIndex is 1-based, so realColumnIndex converts back
	 * to the 0-based indexes in extensionColumnIndex and keysColumnIndexes; for example, bind
	 * position 3 matches key index 2.
	 */
	private void handleStringValue(int currentReadedValue, long rowStatement, int columnIndex, boolean useExternal, Integer extensionColumnIndex, List<Integer> keysColumnIndexes) throws Exception
	{
		_buffer.clear();
		byte delimeter = 0x3A;//58
		int readResult = _stream.readUntil(currentReadedValue, delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		Integer length = IntegerParser.getIntValue(_buffer.buffer(), 0, _buffer.length());

		readResult = _stream.readBuffer(length, _buffer);
		_readLength += readResult;

		// jeżeli rowLength > readLength znaczy że nadal są jakieś dane na wierszu
		if (_rowLength > _readLength)
		{
			readResult = _stream.read();
			_readLength++;

			if (readResult != 124)
			{
				throw new ReplicationException(Dictionary.getInstance().translate("0ac324d6-26a6-416a-897b-fd07beb4658c", "B\u0142\u0105d przy parsowaniu kolumny typu String.", ContextType.Error), ReplicationState.BadResponseError);
			}
		}

		_database.bindBlobStringValue(rowStatement, columnIndex, _buffer.buffer(), 0, _buffer.length());

		if (useExternal)
		{
			int realColumnIndex = columnIndex - 1;

			// Checked before the key list, so a column listed as both extension and key adds only
			// to the extension.
			if (extensionColumnIndex.equals(realColumnIndex))
			{
				String buffer = CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length());
				_extensionBuilder.append(buffer);
			}
			else if (keysColumnIndexes.contains(realColumnIndex))
			{
				String buffer = CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length());
				_keyBuilder.append(buffer);
				_keyBuilder.append('_');
			}
		}
	}

	/**
	 * These fields have no length prefix: their bytes run up to byte 124, which also serves as the
	 * separator, so no trailing check follows. Key values are collected as in handleStringValue,
	 * but these types never supply the extension.
	 */
	private void handleSimpleValue(int currentReadedValue, long rowStatement, int columnIndex, boolean useExternal, List<Integer> keysColumnIndexes) throws Exception
	{
		_buffer.clear();
		final byte delimeter = 0x7C;//124
		int readResult = _stream.readUntil(currentReadedValue, delimeter, _buffer, _readLength, _rowLength);
		_readLength += readResult;

		_database.bindBlobStringValue(rowStatement, columnIndex, _buffer.buffer(), 0, _buffer.length());

		if (useExternal)
		{
			if (keysColumnIndexes.contains(columnIndex - 1))
			{
				String result = CharsetEncoder.decode(_buffer.buffer(), 0, _buffer.length());
				_keyBuilder.append(result);
				_keyBuilder.append('_');
			}
		}
	}

	/**
	 * Maps the command name to a ResponseType by exact, case-sensitive match; any other name
	 * throws, and parseResponseType turns that into an UnknownCommandType ReplicationException.
	 */
	static ProtocolSettings.ResponseType transformResponseType(String input) throws Exception
	{
		if(input.equals("data"))
		{
			return ProtocolSettings.ResponseType.Data;
		}
		else if(input.equals("errorState"))
		{
			return ProtocolSettings.ResponseType.ErrorState;
		}
		else if(input.equals("download"))
		{
			return ProtocolSettings.ResponseType.Download;
		}
		else if(input.equals("delete"))
		{
			return ProtocolSettings.ResponseType.Delete;
		}
		else if(input.equals("insertUpdate"))
		{
			return ProtocolSettings.ResponseType.InsertUpdate;
		}
		else if(input.equals("end"))
		{
			return ProtocolSettings.ResponseType.End;
		}
		else if(input.equals("endDownload"))
		{
			return ProtocolSettings.ResponseType.EndDownload;
		}
		else
		{
			throw new Exception(Dictionary.getInstance().translate("164b7b76-421d-42b8-9953-2db37fa6b7db", "Unknown type", ContextType.Error));
		}
	}

	/**
	 * Replaces the shared buffer's content with the bytes of value, so anything parsed earlier
	 * from the buffer is lost.
	 */
	public void setValue(byte[] value)
	{
		clear();
		_buffer.append(value, 0, value.length);
	}

	/**
	 * Appends only the first source.length() bytes, because source.buffer() returns the whole
	 * backing array, which can be longer.
	 */
	public void setValue(ByteArrayBuffer source)
	{
		clear();
		final byte[] value = source.buffer();
		final int valueLength = source.length();
		_buffer.append(value, 0, valueLength);
	}
}
