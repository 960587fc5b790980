/*
 * Stand-in for the app's backend server, which can't be had here. It answers the app's commands on
 * https://localhost:<port>/mc (and the static file folders) from seed data in stubs/server/seed/ and
 * from what the app uploads while it runs. Start it alone with (from the project root):
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dexec.args=8443
 * The app reaches it through its own "server" setting, set to localhost:<port>.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** One command of /mc: answers a request, or throws Failure for an HTTP error. */
    public interface Command {
        Reply handle(Request request) throws Exception;
    }

    /** An HTTP error answer with a plain-text body whose first line is a log id. */
    public static class Failure extends Exception {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A part of a multipart body that carried a file. */
    public static class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public static class Request {
        public final String cmd;
        public final Map<String, String> params;
        public final Map<String, Upload> uploads;
        /** The logged-in user (a seed "users" entry), null for the commands without a session. */
        public JsonObject user;
        public String sessionKey;

        Request(Map<String, String> params, Map<String, Upload> uploads) {
            this.params = params;
            this.uploads = uploads;
            this.cmd = params.get("cmd");
        }

        public String get(String name) {
            return params.get(name);
        }

        public int getInt(String name, int fallback) {
            String value = params.get(name);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    public static class Reply {
        final String contentType;
        final byte[] body;

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(JsonElement json) {
            return new Reply("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(byte[] bytes) {
            return new Reply("application/octet-stream", bytes);
        }
    }

    private final Map<String, Command> commands = new HashMap<>();
    /** Commands that need no session key. */
    private final List<String> open = new ArrayList<>();
    /** Session key → user login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Static files by path, e.g. /photolist/3/17.fullsize.jpg, and stored uploads by Files_ID. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The data: the merged seed files, changed by what the app sends. */
    public final JsonObject data;
    private HttpsServer https;
    private int nextId = 100000;

    public StubServer(File seedDir) throws IOException {
        data = new JsonObject();
        File[] seeds = seedDir.listFiles((dir, name) -> name.endsWith(".json"));
        java.util.Arrays.sort(seeds);
        for (File seed : seeds) {
            JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : part.entrySet())
                data.add(entry.getKey(), entry.getValue());
        }
        AccountCommands.register(this);
        ProjectCommands.register(this);
        CaptureCommands.register(this);
        SafetyRoundCommands.register(this);
    }

    public void register(String cmd, Command command) {
        commands.put(cmd, command);
    }

    /** Registers a command that is answered without a session key. */
    public void registerOpen(String cmd, Command command) {
        commands.put(cmd, command);
        open.add(cmd);
    }

    /** The command registered for cmd, or null: lets one part build its answer on another part's. */
    public Command command(String cmd) {
        return commands.get(cmd);
    }

    public synchronized int newId() {
        return nextId++;
    }

    public String openSession(String login) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, login);
        return key;
    }

    /** Ends every session, as the real server does when sessions time out. */
    public void endSessions() {
        sessions.clear();
    }

    /** The seed array of the given name (created empty when missing). */
    public JsonArray table(String name) {
        if (!data.has(name))
            data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** A seed array as JSON text: the tests' sandbox has its own Gson classes, so they read the data as text. */
    public String tableText(String name) {
        synchronized (this) {
            return table(name).toString();
        }
    }

    /** The first object of a seed array whose field has the given value, or null. */
    public synchronized JsonObject find(String table, String field, Object value) {
        for (JsonElement element : table(table)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && object.get(field).getAsString().equals(String.valueOf(value)))
                return object;
        }
        return null;
    }

    public JsonObject userByLogin(String login) {
        for (JsonElement element : table("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("login").getAsString().equalsIgnoreCase(login))
                return user;
        }
        return null;
    }

    /**
     * Starts HTTPS on localhost with a self-signed certificate for localhost that is made at start in
     * workDir (keystore.p12), and writes truststore.p12 there for the clients to trust.
     */
    public int start(int port, File workDir) throws Exception {
        workDir.mkdirs();
        File keystore = new File(workDir, "keystore.p12");
        File certificate = new File(workDir, "localhost.cer");
        File truststore = new File(workDir, "truststore.p12");
        keystore.delete();
        certificate.delete();
        truststore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        run(keytool, "-exportcert", "-alias", "localhost", "-keystore", keystore.getPath(), "-storepass", "changeit", "-file", certificate.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", certificate.getPath(),
                "-keystore", truststore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::serve);
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0)
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/mc")) {
                reply = dispatch(readRequest(exchange));
            } else {
                byte[] bytes = files.get(path);
                if (bytes == null)
                    throw new Failure(404, "No file at " + path);
                reply = Reply.bytes(bytes);
            }
        } catch (Failure f) {
            status = f.status;
            reply = new Reply("text/plain; charset=utf-8", (UUID.randomUUID() + "\n" + f.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = new Reply("text/plain; charset=utf-8", (UUID.randomUUID() + "\n" + e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request) throws Exception {
        Command command = commands.get(request.cmd);
        if (command == null)
            throw new Failure(400, "Unknown command " + request.cmd);
        if (!open.contains(request.cmd)) {
            String login = request.get("sessionkey") == null ? null : sessions.get(request.get("sessionkey"));
            if (login == null)
                throw new Failure(401, "Invalid session");
            request.user = userByLogin(login);
            request.sessionKey = request.get("sessionkey");
        }
        synchronized (this) {
            return command.handle(request);
        }
    }

    private static Request readRequest(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, Upload> uploads = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        else if (type != null && type.startsWith("multipart/form-data"))
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0], params, uploads);
        return new Request(params, uploads);
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> uploads) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0)
                break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null)
                    uploads.put(name, new Upload(fileName, content));
                else
                    params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            position = next;
        }
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("stubs/server/seed"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, new File("target/stub-server"));
        System.out.println("Server stand-in on https://localhost:" + port + "/mc (set the app's server to localhost:" + port
                + "); clients trust target/stub-server/truststore.p12 (password changeit)");
        Thread.currentThread().join();
    }
}
