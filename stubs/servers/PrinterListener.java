// Stand-in of a Wi-Fi (raw TCP, port 9100) or fiscal printer: a local listener that keeps the bytes of each connection in a file of a folder and answers nothing.
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterListener {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path dir = Path.of(args.length > 1 ? args[1] : "target/printer-out");
        start(port, dir);
        System.out.println("Printer listener: 127.0.0.1:" + port + ", print jobs kept in " + dir.toAbsolutePath());
    }

    public static AutoCloseable start(int port) throws IOException {
        return start(port, Path.of("target/printer-out"));
    }

    public static AutoCloseable start(int port, Path dir) throws IOException {
        Files.createDirectories(dir);
        // The socket is bound to the loopback address only, so unlike a network printer it can be
        // reached only from this machine.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        AtomicInteger count = new AtomicInteger();
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Path file = dir.resolve(String.format("%d-%03d.bin", System.currentTimeMillis(), count.incrementAndGet()));
                    new Thread(() -> {
                        try (s; InputStream in = s.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
                            in.transferTo(out);
                        } catch (IOException e) {
                            System.err.println("Printer listener: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }).start();
        return server::close;
    }
}
