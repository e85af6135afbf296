/*
 * Stand-in for the customer's ERP exchange server, and for the licence server, which always
 * refuses. It answers the form fields that the app posts (cmd, table, pack, data, ...):
 *   down         OK, "TABLE|<table>|<pack>|<packCount>|", the field line and PACK_SIZE rows of
 *                DATA_DIR/<table>.txt (its first line is the field line)
 *   up           stores the pack in DATA_DIR/received/<table>.txt, OK
 *   finish_sync  OK
 *   app_version  OK and DATA_DIR/app_version.txt
 *   register, unreg, info   refused
 * Any file of DATA_DIR is served by GET under its name (the APK of the update check).
 *
 *   java stubs/exchange/ExchangeStub.java PORT DATA_DIR   HTTP on 127.0.0.1:PORT (0: any free port)
 *   java stubs/exchange/ExchangeStub.java usb DATA_DIR    the PC program at the other end of the
 *                                                         app's USB link: connects to 127.0.0.1:38300
 *                                                         for each request
 * It prints "listening on PORT" (or "usb"), then a line per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExchangeStub {
    /** Rows of a download pack. */
    static final int PACK_SIZE = 3;
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[1]);
        if (args[0].equals("usb")) {
            System.out.println("usb");
            while (true)
                usbRequest();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ExchangeStub::http);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static synchronized String answer(Map<String, String> params) throws IOException {
        String cmd = params.getOrDefault("cmd", "");
        String table = params.getOrDefault("table", "");
        int pack = Integer.parseInt(params.getOrDefault("pack", "0"));
        System.out.println(cmd + " " + table + " " + pack);
        switch (cmd) {
            case "down":
                Path file = dir.resolve(table + ".txt");
                if (!Files.exists(file))
                    return "ERROR: нет таблицы " + table + "\n";
                List<String> rows = new ArrayList<>();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    if (!line.trim().isEmpty())
                        rows.add(line);
                String fields = rows.remove(0);
                int packCount = Math.max(1, (rows.size() + PACK_SIZE - 1) / PACK_SIZE);
                StringBuilder sb = new StringBuilder("OK\nTABLE|" + table + "|" + pack + "|" + packCount + "|\n");
                sb.append(fields).append('\n');
                for (String row : rows.subList(Math.min(pack * PACK_SIZE, rows.size()),
                        Math.min((pack + 1) * PACK_SIZE, rows.size())))
                    sb.append(row).append('\n');
                return sb.toString();
            case "up":
                Files.createDirectories(dir.resolve("received"));
                Files.write(dir.resolve("received").resolve(table + ".txt"),
                        params.getOrDefault("data", "").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "OK\n";
            case "finish_sync":
                return "OK\n";
            case "app_version":
                Path version = dir.resolve("app_version.txt");
                if (!Files.exists(version))
                    return "ERROR: версия не задана\n";
                return "OK\n" + new String(Files.readAllBytes(version), StandardCharsets.UTF_8).trim();
            case "register":
            case "unreg":
            case "info":
                return "Отказ: сервер лицензий не регистрирует это устройство\n";
            default:
                return "ERROR: неизвестная команда " + cmd + "\n";
        }
    }

    static void http(HttpExchange exchange) throws IOException {
        byte[] reply;
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> params = new HashMap<>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            reply = answer(params).getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(dir.resolve(name))) {
            System.out.println("get " + name);
            reply = Files.readAllBytes(dir.resolve(name));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // a file goes chunked, without a length, as a server that streams it sends it
        exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("POST") ? reply.length : 0);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    // USB: the app listens on 38300 while it waits for an answer, and frames each message as
    // url, 1, then name, 2, a value tagged I (integer) or S (text), 1 for each parameter, zero
    // padded to two bytes a character.
    static void usbRequest() throws InterruptedException {
        try (Socket socket = new Socket("127.0.0.1", 38300)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Map<String, String> msg = readPacket(in, 0);                   // MSG size
            int size = Integer.parseInt(msg.get("size"));
            out.write(packet("MOK", "size", "I" + size));
            Map<String, String> request = readPacket(in, size);            // the request
            out.write(packet("MOK", "size", "I" + size));
            readPacket(in, 0);                                            // WIT
            byte[] reply = answer(request).getBytes(StandardCharsets.UTF_8);
            out.write(packet("MSG", "size", "I" + reply.length));
            readPacket(in, 0);                                            // MOK
            out.write(reply);
            readPacket(in, 0);                                            // END
        } catch (IOException | RuntimeException e) {
            Thread.sleep(50);
        }
    }

    /** Reads one framed message: exactly size bytes, or what one read brings when size is 0. */
    static Map<String, String> readPacket(InputStream in, int size) throws IOException {
        byte[] data;
        if (size > 0) {
            data = in.readNBytes(size);
        } else {
            byte[] buffer = new byte[1024];
            int n = in.read(buffer);
            if (n < 0)
                throw new IOException("closed");
            data = Arrays.copyOf(buffer, n);
        }
        Map<String, String> params = new LinkedHashMap<>();
        String name = null;
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 1 || data[i] == 2) {
                String token = new String(data, start, i - start, StandardCharsets.UTF_8);
                start = i + 1;
                if (data[i] == 2)
                    name = token;
                else if (name == null)
                    params.put("url", token);
                else
                    params.put(name, token.isEmpty() ? token : token.substring(1));
            }
        }
        return params;
    }

    static byte[] packet(String url, String name, String value) {
        byte[] data = new byte[(url.length() + name.length() + value.length()) * 2 + 3];
        byte[] text = (url + "\1" + name + "\2" + value + "\1").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, data, 0, text.length);
        return data;
    }
}
