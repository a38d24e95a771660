// Stand-in for the app's server (the real one can't be had here): answers login, airports, books and the
// latest app version from the JSON files of its data folder (users.json, airports.json, books.json,
// version.json, read again on every request), and serves the files those answers name from data/files.
// File names in the data become http://127.0.0.1:PORT/files/<name> in the answers. Binds to 127.0.0.1 only.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** port 0 takes a free port. */
    public static StubServer start(File dataDir, int port) throws IOException {
        return new StubServer(dataDir, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the system property efb.server. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/interface/%s";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        JSONObject answer;
        switch (path) {
            case "/interface/login.ashx":
                answer = login(params);
                break;
            case "/interface/get_airports.ashx":
                answer = airports();
                break;
            case "/interface/v2/get_books.ashx":
                answer = books(params.get("appuser"));
                break;
            case "/interface/get_last_appversion.ashx":
                answer = version();
                break;
            default:
                File file = path.startsWith("/files/") ? new File(dataDir, "files/" + path.substring(7)) : null;
                if (file == null || !file.isFile()) {
                    log(exchange, 404);
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                log(exchange, 200);
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
                return;
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        log(exchange, 200);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject login(Map<String, String> params) throws IOException {
        JSONObject user = findUser(params.get("appuser"));
        if (user == null || !user.getString("pwd").equals(params.get("pwd"))) {
            return answer("1701", "用户名或密码错误");
        }
        user.remove("pwd");
        return answer("1700", user);
    }

    private JSONObject airports() throws IOException {
        JSONArray airports = (JSONArray) read("airports.json");
        for (int i = 0; i < airports.size(); i++) {
            JSONObject airport = airports.getJSONObject(i);
            airport.put("iconurl", fileUrl(airport.getString("iconurl")));
            airport.put("mapurl", fileUrl(airport.getString("mapurl")));
        }
        return answer("1300", airports);
    }

    private JSONObject books(String appuser) throws IOException {
        if (findUser(appuser) == null) {
            return answer("1101", "用户不存在，请重新登录");
        }
        JSONArray books = (JSONArray) read("books.json");
        for (int i = 0; i < books.size(); i++) {
            JSONObject book = books.getJSONObject(i);
            // The app decodes bookurl with URLDecoder before it downloads.
            book.put("bookurl", URLEncoder.encode(fileUrl(book.getString("bookurl")), StandardCharsets.UTF_8));
            book.put("bookcoverurl", fileUrl(book.getString("bookcoverurl")));
        }
        return answer("1100", books);
    }

    private JSONObject version() throws IOException {
        JSONObject version = (JSONObject) read("version.json");
        version.put("url", fileUrl(version.getString("url")));
        return answer("1600", version);
    }

    private JSONObject findUser(String appuser) throws IOException {
        for (Object user : (JSONArray) read("users.json")) {
            if (((JSONObject) user).getString("appuser").equals(appuser)) return (JSONObject) user;
        }
        return null;
    }

    private Object read(String name) throws IOException {
        return JSON.parse(Files.readString(new File(dataDir, name).toPath()));
    }

    private String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : "http://127.0.0.1:" + port() + "/files/" + name;
    }

    private static JSONObject answer(String code, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("R", code);
        answer.put("M", data);
        return answer;
    }

    /** Query and form-encoded body fields together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void log(HttpExchange exchange, int code) {
        System.out.println("StubServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File("stubs/server/data");
        int port = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) dataDir = new File(args[i + 1]);
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        System.out.println(start(dataDir, port).url());
    }
}
