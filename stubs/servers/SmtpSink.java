// Stand-in mail server: a local SMTP sink that takes every e-mail (any login) and keeps each one as an .eml file in a folder, sending nothing on.
package stubs.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class SmtpSink {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        Path dir = Path.of(args.length > 1 ? args[1] : "target/smtp-sink");
        start(port, dir);
        System.out.println("SMTP sink: 127.0.0.1:" + port + ", e-mails kept in " + dir.toAbsolutePath());
    }

    public static AutoCloseable start(int port) throws IOException {
        return start(port, Path.of("target/smtp-sink"));
    }

    public static AutoCloseable start(int port, Path dir) throws IOException {
        Files.createDirectories(dir);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        AtomicInteger count = new AtomicInteger();
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> session(s, dir, count)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        return server::close;
    }

    static void session(Socket s, Path dir, AtomicInteger count) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            out.print("220 localhost SMTP sink\r\n");
            out.flush();
            StringBuilder envelope = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                String cmd = line.length() < 4 ? line.toUpperCase() : line.substring(0, 4).toUpperCase();
                String reply = "250 OK";
                switch (cmd) {
                    case "EHLO":
                        reply = "250-localhost\r\n250-8BITMIME\r\n250 AUTH PLAIN LOGIN";
                        break;
                    case "AUTH":
                        // Any login is taken: LOGIN asks for user and password, PLAIN may come without its data.
                        boolean login = line.toUpperCase().startsWith("AUTH LOGIN"), bare = line.trim().length() == 10;
                        if (bare) {
                            send(out, login ? "334 VXNlcm5hbWU6" : "334 ");
                            in.readLine();
                        }
                        if (login) {
                            send(out, "334 UGFzc3dvcmQ6");
                            in.readLine();
                        }
                        reply = "235 2.7.0 Authentication successful";
                        break;
                    case "MAIL":
                        envelope.setLength(0);
                    // In this stub RCPT, like DATA below, is accepted even when no MAIL came
                    // first, while a standard SMTP server answers 503 for such a bad sequence of
                    // commands.
                    case "RCPT":
                        envelope.append("X-Sink-Envelope: ").append(line).append("\r\n");
                        break;
                    case "DATA":
                        send(out, "354 End data with <CR><LF>.<CR><LF>");
                        // The stub never resets the envelope after DATA, so a second message in
                        // the same session without a new MAIL keeps the earlier envelope lines. A
                        // standard server ends the transaction here.
                        StringBuilder mail = new StringBuilder(envelope);
                        for (String l; (l = in.readLine()) != null && !l.equals("."); )
                            mail.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
                        Files.write(dir.resolve(String.format("%d-%03d.eml", System.currentTimeMillis(), count.incrementAndGet())),
                                mail.toString().getBytes(StandardCharsets.ISO_8859_1));
                        reply = "250 OK: queued";
                        break;
                    case "QUIT":
                        send(out, "221 Bye");
                        return;
                    case "HELO": case "RSET": case "NOOP":
                        break;
                    default:
                        reply = "502 Command not implemented";
                }
                send(out, reply);
            }
        } catch (IOException e) {
            System.err.println("SMTP sink: " + e);
        }
    }

    static void send(PrintWriter out, String reply) {
        out.print(reply + "\r\n");
        out.flush();
    }
}
