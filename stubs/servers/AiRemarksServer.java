// Stand-in of the AI remarks service (OpenAI-style /v1/chat/completions): no language model; it answers with the remarks it was sent, tidied to one paragraph.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiRemarksServer {
    static final Pattern USER = Pattern.compile("\"role\"\\s*:\\s*\"user\"\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        start(port);
        System.out.println("AI remarks stand-in: http://127.0.0.1:" + port + "/v1/chat/completions");
    }

    public static AutoCloseable start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/v1/chat/completions", AiRemarksServer::handle);
        s.start();
        return () -> s.stop(0);
    }

    static void handle(HttpExchange ex) throws IOException {
        // Only the request body is read: the Authorization header is never checked, whereas the
        // OpenAI API refuses a request without a valid key with status 401. Only the first user
        // message is used, and all other messages are ignored.
        Matcher m = USER.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !m.find()) {
            send(ex, 400, "{\"error\":{\"message\":\"Brak wiadomości użytkownika\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        String remarks = unescape(m.group(1)).replaceFirst("^Remarks:\\s*", "").replaceAll("\\s+", " ").trim();
        // These usage counts are whitespace-separated words of the user content and the reply, not
        // the model-tokenizer tokens the OpenAI API reports.
        int prompt = m.group(1).split("\\s+").length, completion = remarks.isEmpty() ? 0 : remarks.split(" ").length;
        // The model is always gpt-4 and the id is always chatcmpl-local, whatever model the
        // request names; the OpenAI API reports the model that served the request and gives each
        // completion its own id.
        send(ex, 200, "{\"id\":\"chatcmpl-local\",\"object\":\"chat.completion\",\"created\":" + System.currentTimeMillis() / 1000
                + ",\"model\":\"gpt-4\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"" + escape(remarks)
                + "\"},\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":" + prompt + ",\"completion_tokens\":" + completion
                + ",\"total_tokens\":" + (prompt + completion) + "}}");
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
        }
        return sb.toString();
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
