/*
 * Stand-in for the label print server. The real one is the maker's program that drives label
 * printers and can't be had here. This plain server drives no printer: it keeps each printer's
 * queue of labels, the template cache and the virtual printers' tokens in memory, from what the
 * client sends, so that Client's jobs can be run and tested.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PrintServer {
    /**
     * Labels queued per printer serial. Each label holds tpid, vars and opts.
     */
    public final Map<String, List<JSONObject>> queues = new ConcurrentHashMap<>();
    /**
     * Template ids printed since the cache was last cleared.
     */
    public final Set<String> cache = ConcurrentHashMap.newKeySet();
    /**
     * Virtual printer tokens per printer serial.
     */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final HttpServer server;

    private interface Command {
        JSONObject run(JSONObject body);
    }

    /**
     * Listens on the loopback address. Port 0 takes a free one.
     */
    public PrintServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/print", exchange -> handle(exchange, this::print));
        server.createContext("/reset-printer", exchange -> handle(exchange, this::resetPrinter));
        server.createContext("/register-printer", exchange -> handle(exchange, this::registerPrinter));
        server.createContext("/clear-cache", exchange -> {
            log(exchange, "");
            cache.clear();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void log(HttpExchange exchange, String body) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
    }

    private static void handle(HttpExchange exchange, Command command) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream body = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = body.read(buffer)) > 0; ) {
                in.write(buffer, 0, n);
            }
        }
        String text = in.toString("UTF-8");
        log(exchange, text);
        int status = 200;
        String answer;
        try {
            answer = command.run(new JSONObject(text)).toString();
        } catch (JSONException e) {
            status = 400;
            answer = "body is not JSON: " + e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static JSONObject error(String msg) {
        return new JSONObject().put("rc", "ERR").put("msg", msg);
    }

    private JSONObject print(JSONObject cmd) {
        JSONObject data = cmd.optJSONObject("data", new JSONObject());
        JSONObject opts = cmd.optJSONObject("opts", new JSONObject());
        String printer = opts.optString("printer");
        String tpid = data.optString("tpid");
        if (printer.isEmpty()) {
            return error("opts.printer is missing").put("cnt", 0);
        }
        if (tpid.isEmpty()) {
            return error("data.tpid is missing").put("cnt", 0);
        }
        JSONArray vars = data.optJSONArray("vars", new JSONArray());
        List<JSONObject> queue = queues.computeIfAbsent(printer, k -> Collections.synchronizedList(new ArrayList<>()));
        for (int i = 0; i < vars.length(); i++) {
            queue.add(new JSONObject().put("tpid", tpid).put("vars", vars.get(i)).put("opts", opts));
        }
        cache.add(tpid);
        return new JSONObject().put("rc", "OK").put("cnt", vars.length());
    }

    private JSONObject resetPrinter(JSONObject cmd) {
        String printer = cmd.optString("printer");
        if (printer.isEmpty()) {
            return error("printer is missing");
        }
        queues.remove(printer);
        return new JSONObject().put("rc", "OK");
    }

    private JSONObject registerPrinter(JSONObject options) {
        String printer = options.optString("printer");
        if (printer.isEmpty()) {
            return error("printer is missing");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(printer, token);
        return new JSONObject().put("rc", "OK").put("token", token);
    }

    /**
     * @param args the port to listen on, 9011 if none
     */
    public static void main(String[] args) throws IOException {
        PrintServer server = new PrintServer(args.length > 0 ? Integer.parseInt(args[0]) : 9011);
        System.out.println("print server stand-in listening on port " + server.port());
    }
}
