// Stand-in for the company's replication server (outside system): a small working server speaking the TCP protocol
// of ZallaTia.Replication.ReplicationClient (the format is described there). It checks the login against its own
// users (table srv_User of its data file), keeps the rows the app uploads as SQL in <data dir>/received/<table>.sql
// and sends the rows of its own tables (replication-data.sql) for every table the app asks to download (of dbo_User
// only the login's own row: the app takes the first dbo_User row as the device's user).
// Errors are answered as "#errorState|code|" with ReplicationState codes. JDK only.
// Run: java stubs/servers/ReplicationServer.java [port, default 2450] [data dir, default stubs/servers]
package stubs.servers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReplicationServer implements Closeable {
    // ReplicationState codes
    static final int DATA_TRANSFER_VERSION_ERROR = 3, COMMUNICATION_VERSION_ERROR = 4, AUTHENTICATION_ERROR = 8,
            INCORRECT_CLIENT_REQUEST = 16, DEMO_VERSION_END = 22;

    private final ServerSocket _server;
    private final Map<String, List<Map<String, String>>> _tables;
    private final File _received;

    private ReplicationServer(ServerSocket server, Map<String, List<Map<String, String>>> tables, File received) {
        _server = server;
        _tables = tables;
        _received = received;
    }

    /** Listens on 127.0.0.1:port (0 = a free port) until closed. */
    public static ReplicationServer start(int port, File dataFile, File receivedDir) throws IOException {
        Map<String, List<Map<String, String>>> tables = parseInserts(Files.readString(dataFile.toPath()));
        ReplicationServer server = new ReplicationServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), tables, receivedDir);
        Thread thread = new Thread(server::accept, "replication-server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return _server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        _server.close();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 1 ? args[1] : "stubs/servers");
        try (ReplicationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2450, new File(dir, "replication-data.sql"), new File(dir, "received"))) {
            System.out.println("Replication server on 127.0.0.1:" + server.getPort() + ", uploads go to " + server._received.getAbsolutePath());
            Thread.currentThread().join();
        }
    }

    private void accept() {
        while (!_server.isClosed()) {
            try {
                Socket socket = _server.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!_server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** Reads the whole request, then answers. */
    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            List<byte[]> rows = new ArrayList<>();
            byte[] row;
            do {
                row = readRow(in);
                rows.add(row);
            } while (!text(row).equals("#end|"));
            Response response = new Response(out);
            int code;
            Map<String, StringBuilder> uploads = new LinkedHashMap<>();
            List<List<Object>> downloads = new ArrayList<>();
            String login = "";
            try {
                code = handle(rows, uploads, downloads);
                login = (String) fields(rows.get(1), null).get(8);
            } catch (RuntimeException e) {
                code = INCORRECT_CLIENT_REQUEST;
            }
            System.out.println("Replication of " + login + ": " + (code == 0 ? "ok" : "errorState " + code));
            response.command("errorState", String.valueOf(code));
            if (code == 0) {
                keep(login, uploads);
                response.command("download", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                for (List<Object> table : downloads)
                    sendTable(response, table, login);
                response.command("endDownload", null);
                response.command("end", null);
            }
            out.flush();
        } catch (IOException e) {
            System.out.println("Replication connection failed: " + e);
        }
    }

    /** Returns 0 or the error code; fills what was uploaded (as SQL per table) and the download requests. */
    private int handle(List<byte[]> rows, Map<String, StringBuilder> uploads, List<List<Object>> downloads) {
        if (!text(rows.get(0)).equals("#login|"))
            return INCORRECT_CLIENT_REQUEST;
        List<Object> login = fields(rows.get(1), null);
        String table = null, types = null, mode = null;
        List<String> columns = new ArrayList<>();
        for (byte[] row : rows.subList(2, rows.size() - 1)) {
            if (row[0] == '#') {
                String command = text(row);
                mode = command.substring(1, command.indexOf('|'));
                if (!mode.equals("download"))
                    table = (String) fields(Arrays.copyOfRange(row, mode.length() + 1, row.length), null).get(0);
                types = null;
            } else if (mode.equals("download")) {
                downloads.add(fields(row, null));
            } else if (mode.equals("delete")) {
                uploads.computeIfAbsent(table, k -> new StringBuilder()).append("-- deleted on the device, key ").append(fields(row, null).get(0)).append('\n');
            } else if (types == null) {
                StringBuilder letters = new StringBuilder();
                columns.clear();
                for (Object column : fields(row, null)) {
                    letters.append(((String) column).charAt(0));
                    columns.add(((String) column).substring(1));
                }
                types = letters.toString();
            } else {
                StringBuilder sql = uploads.computeIfAbsent(table, k -> new StringBuilder());
                sql.append("INSERT OR REPLACE INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES (");
                List<Object> values = fields(row, types);
                for (int i = 0; i < values.size(); i++)
                    sql.append(i == 0 ? "" : ", ").append(literal(values.get(i), types.charAt(i)));
                sql.append(");\n");
            }
        }
        if (!"05".equals(login.get(0)))
            return COMMUNICATION_VERSION_ERROR;
        if (!"01".equals(login.get(1)))
            return DATA_TRANSFER_VERSION_ERROR;
        if ("DEMO".equalsIgnoreCase((String) login.get(8)))
            return DEMO_VERSION_END;
        for (Map<String, String> user : _tables.getOrDefault("srv_User", List.of()))
            if (user.get("Login").equalsIgnoreCase((String) login.get(8)) && passwordHash(user.get("Password"), user.get("SystemId")).equals(login.get(9)))
                return 0;
        return AUTHENTICATION_ERROR;
    }

    /** The app's ValueEncoder.encryptPassword. */
    public static String passwordHash(String password, String systemId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(("SALT_PREFIX_PLACEHOLDER" + systemId + password + "SALT_SUFFIX_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void keep(String login, Map<String, StringBuilder> uploads) throws IOException {
        _received.mkdirs();
        for (Map.Entry<String, StringBuilder> entry : uploads.entrySet()) {
            File file = new File(_received, entry.getKey().replaceAll("[^A-Za-z0-9_]", "") + ".sql");
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(("-- " + new Date() + ", " + login + "\n" + entry.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** request: table name, last synch date, then each column as type letter + name. */
    private void sendTable(Response response, List<Object> request, String login) throws IOException {
        String table = (String) request.get(0);
        response.command("insertUpdate", table.getBytes(StandardCharsets.UTF_8).length + ":" + table);
        for (Map<String, String> values : _tables.getOrDefault(table, List.of())) {
            if (table.equals("dbo_User") && !values.get("Login").equalsIgnoreCase(login))
                continue;
            response.row();
            for (Object column : request.subList(2, request.size())) {
                String name = (String) column;
                String value = values.get(name.substring(1));
                if (value == null)
                    response.value(null);
                else if (name.charAt(0) == 'C' || name.charAt(0) == 'Y')
                    response.text(value);
                else
                    response.value(value);
            }
            response.end();
        }
    }

    private static String literal(Object value, char type) {
        if (value == null)
            return "NULL";
        if ("BIF".indexOf(type) >= 0 && ((String) value).matches("-?[0-9.]+"))
            return (String) value;
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("X'");
            for (byte b : (byte[]) value)
                hex.append(String.format("%02X", b));
            return hex.append('\'').toString();
        }
        return "'" + ((String) value).replace("'", "''") + "'";
    }

    private static String text(byte[] row) {
        return new String(row, StandardCharsets.UTF_8);
    }

    /** A row: its length in decimal digits, ':', then the row. */
    private static byte[] readRow(InputStream in) throws IOException {
        int length = 0, value;
        while ((value = in.read()) != ':') {
            if (value < '0' || value > '9')
                throw new IOException("Bad row length");
            length = length * 10 + value - '0';
        }
        return in.readNBytes(length);
    }

    /** Fields of a data row ("|" first); types gives each field's type letter, null means all C. Y fields stay bytes. */
    private static List<Object> fields(byte[] row, String types) {
        List<Object> result = new ArrayList<>();
        for (int p = 1; p < row.length; ) {
            char type = types == null ? 'C' : types.charAt(result.size());
            if (row[p] == '|') {
                result.add(null);
                p++;
            } else if (type == 'C' || type == 'Y') {
                int colon = p;
                while (row[colon] != ':')
                    colon++;
                int length = Integer.parseInt(new String(row, p, colon - p, StandardCharsets.US_ASCII));
                byte[] value = Arrays.copyOfRange(row, colon + 1, colon + 1 + length);
                result.add(type == 'Y' ? value : new String(value, StandardCharsets.UTF_8));
                p = colon + length + 2;
            } else {
                int end = p;
                while (row[end] != '|')
                    end++;
                result.add(new String(row, p, end - p, StandardCharsets.UTF_8));
                p = end + 1;
            }
        }
        return result;
    }

    /** Rows of "INSERT INTO t (columns) VALUES (...), (...);" statements; "--" starts a comment. */
    static Map<String, List<Map<String, String>>> parseInserts(String sql) {
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < sql.length(); ) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder("'");
                for (i++; sql.charAt(i) != '\'' || sql.startsWith("''", i); i++)
                    if (sql.charAt(i) == '\'')
                        value.append(sql.charAt(i++));
                    else
                        value.append(sql.charAt(i));
                tokens.add(value.toString());
                i++;
            } else if ("(),;".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int end = i;
                while (end < sql.length() && !Character.isWhitespace(sql.charAt(end)) && "(),;'".indexOf(sql.charAt(end)) < 0)
                    end++;
                tokens.add(sql.substring(i, end));
                i = end;
            }
        }
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        for (int t = 0; t < tokens.size(); ) {
            if (!tokens.get(t).equalsIgnoreCase("INSERT") || !tokens.get(t + 1).equalsIgnoreCase("INTO"))
                throw new IllegalArgumentException("Only INSERT INTO statements are read, found: " + tokens.get(t));
            List<Map<String, String>> rows = tables.computeIfAbsent(tokens.get(t + 2), k -> new ArrayList<>());
            List<String> columns = new ArrayList<>();
            for (t += 4; !tokens.get(t).equals(")"); t++)
                if (!tokens.get(t).equals(","))
                    columns.add(tokens.get(t));
            for (t += 2; !tokens.get(t).equals(";"); t++) {
                if (!tokens.get(t).equals("("))
                    continue;
                Map<String, String> row = new HashMap<>();
                for (int column = 0; !tokens.get(++t).equals(")"); )
                    if (!tokens.get(t).equals(","))
                        row.put(columns.get(column++), tokens.get(t).equalsIgnoreCase("NULL") ? null
                                : tokens.get(t).startsWith("'") ? tokens.get(t).substring(1) : tokens.get(t));
                rows.add(row);
            }
            t++;
        }
        return tables;
    }

    /** Writes rows as the client reads them. */
    private static final class Response {
        private final OutputStream _out;
        private final ByteArrayOutputStream _row = new ByteArrayOutputStream();

        Response(OutputStream out) {
            _out = out;
        }

        /** "#name|" plus the value and "|" when there is one. */
        void command(String name, String value) throws IOException {
            _row.reset();
            _row.writeBytes(("#" + name + "|" + (value == null ? "" : value + "|")).getBytes(StandardCharsets.UTF_8));
            end();
        }

        Response row() {
            _row.reset();
            _row.write('|');
            return this;
        }

        Response value(String value) {
            _row.writeBytes(((value == null ? "" : value) + "|").getBytes(StandardCharsets.UTF_8));
            return this;
        }

        Response text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            _row.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
            _row.writeBytes(bytes);
            _row.write('|');
            return this;
        }

        void end() throws IOException {
            _out.write((_row.size() + ":").getBytes(StandardCharsets.US_ASCII));
            _row.writeTo(_out);
        }
    }
}
