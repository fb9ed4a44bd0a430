/*
 * Stand-in for the game's HTTP server (not the real one): serves a folder of test titles on
 * 127.0.0.1 with the JDK's HTTP server. Every answer is computed from the request and the files:
 * ccode.php, infoDL.php, scenarioDL.php, partsDL.php, partsDL2.php, batchInfo.php,
 * bin/quadavex.apk, an external-auth URL that always refuses, and a bug-report URL that keeps what
 * it receives. Each title is a folder <path>/ holding title.properties (titleid, name),
 * script/main/{title.ini,init.sc,scenario/*}, media/<kind>/* and bin/.
 * Run alone: java -cp <class path> jp.quadavex.stub.GameServer <games folder> [port]
 */
package jp.quadavex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.quadavex.cmn.util.Crypt;
import jp.quadavex.cmn.util.GS;

public class GameServer {
    public static final Charset SJIS = Charset.forName("Shift_JIS");
    static final String CRLF = "\r\n";
    static final String[] KINDS = { "bi", "fi", "bm", "se", "rl", "vd" };

    private final File root;
    private HttpServer http;
    /** Each request as "endpoint t2[,t3]", in arrival order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The bodies posted to the bug-report URL. */
    public final List<String> bugReports = Collections.synchronizedList(new ArrayList<String>());
    /** What ccode.php answers first for a title it holds: the result code, then the shop notice's HTML and link (a test may set others). */
    public volatile String ccodeResult = "00000";
    /** While false, every request is left unanswered (the server has stopped answering). */
    public volatile boolean answering = true;
    /** How long each answer takes, in milliseconds (a slow network). */
    public volatile long delay;
    public boolean verbose;

    public GameServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        GameServer s = new GameServer(new File(args[0]));
        s.verbose = true;
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        for (String path : s.paths()) System.out.println(s.link(path));
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The folders of the titles served. */
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        File[] dirs = root.listFiles(f -> new File(f, "title.properties").isFile());
        if (dirs != null) for (File d : dirs) out.add(d.getName());
        Collections.sort(out);
        return out;
    }

    public Properties title(String path) throws IOException {
        Properties p = new Properties();
        p.load(new java.io.InputStreamReader(new java.io.FileInputStream(new File(root, path + "/title.properties")), SJIS));
        return p;
    }

    /** The launch arguments of a title: code for this server's origin, titleid, name, path, sdcard, and its others. */
    public Map<String, String> args(String path) throws Exception {
        Properties t = title(path);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("code", code(origin()));
        m.put("titleid", t.getProperty("titleid"));
        m.put("name", URLEncoder.encode(t.getProperty("name"), "UTF-8"));
        m.put("path", path);
        m.put("sdcard", "");
        // Any other property is one more argument; {origin} in it is this server.
        for (String k : t.stringPropertyNames()) {
            if (!m.containsKey(k)) m.put(k, t.getProperty(k).replace("{origin}", origin()));
        }
        return m;
    }

    /** The VIEW link a browser would open for the title. */
    public String link(String path) throws Exception {
        StringBuilder sb = new StringBuilder("quadavex://open?");
        for (Map.Entry<String, String> e : args(path).entrySet()) {
            if (sb.charAt(sb.length() - 1) != '?') sb.append('&');
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * The launch code for an origin: the reverse of the client's decoding, with the key table the
     * client holds. code = H + position + H2 + Base64(DESede(origin)).
     */
    public static String code(String origin) throws Exception {
        Field f = GS.class.getDeclaredField("keyForCode");
        f.setAccessible(true);
        String table = (String) f.get(null);
        int pos = Math.abs(origin.hashCode()) % (table.length() - 24);
        String key = table.substring(pos, pos + 24);
        String enc = Crypt.encryptDESede(origin, key);
        String h = Crypt.mD5Digest(enc + origin + Crypt.mD5Digest32Hex(key));
        String h2 = Crypt.mD5Digest(h, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        return h + pos + h2 + enc;
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!answering) {
                ex.close();
                return;
            }
            if (delay > 0) Thread.sleep(delay);
            String uriPath = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                bugReports.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                note("POST " + uriPath);
                send(ex, "OK".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (uriPath.startsWith("/auth")) {
                note("auth " + q.get("p"));
                send(ex, "dloe10001".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] parts = uriPath.substring(1).split("/");
            String path = parts[0];
            String endpoint = parts[parts.length - 1];
            File game = new File(root, path);
            note(endpoint + " " + (q.containsKey("t2") ? q.get("t2") : "") + (q.containsKey("t3") ? "," + q.get("t3") : ""));
            if (uriPath.endsWith("/bin/" + endpoint)) {
                File f = new File(game, "bin/" + endpoint);
                send(ex, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
                return;
            }
            byte[] body;
            switch (endpoint) {
                case "ccode.php": body = text(ccode(game, q)); break;
                case "infoDL.php": body = info(game, q); break;
                case "scenarioDL.php": body = text(scenario(game, q)); break;
                case "partsDL.php": body = part(game, q.get("t2"), q.get("t3")); break;
                case "partsDL2.php": body = parts(game, q.get("t2")); break;
                case "batchInfo.php": body = text(batchInfo(game, q.get("t2"))); break;
                default: body = new byte[0];
            }
            send(ex, body == null ? new byte[0] : body);
        } catch (Exception e) {
            note("error " + e);
            send(ex, new byte[0]);
        }
    }

    private void note(String line) {
        log.add(line);
        if (verbose) System.out.println("[server] " + line);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(SJIS);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) m.put(kv, "");
            else m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "Shift_JIS"));
        }
        return m;
    }

    private String titleId(File game) throws IOException {
        return title(game.getName()).getProperty("titleid");
    }

    /** The checksum every content request carries as p1. */
    private static String checksum(String titleId) throws Exception {
        return Crypt.mD5Digest32Hex("checksum:" + titleId).substring(0, 16);
    }

    private File findGame(String titleId) throws IOException {
        for (String p : paths()) if (title(p).getProperty("titleid").equals(titleId)) return new File(root, p);
        return null;
    }

    private String ccode(File game, Map<String, String> q) throws Exception {
        String tid = q.get("t1");
        File held = findGame(tid);
        String result = held == null || !held.equals(game) ? "10001" : ccodeResult;
        if (!result.split(",")[0].equals("00000")) return result + CRLF + CRLF + CRLF + CRLF + CRLF;
        for (int fields = result.split(",", -1).length; fields < 4; fields++) result += ",";
        return result + CRLF + checksum(tid) + CRLF + CRLF + "ver=" + q.get("t0") + CRLF + sdTable(game) + CRLF;
    }

    /** Every storage,label pair of the title's scenario files, as sd.tbl lists them. */
    private static String sdTable(File game) throws IOException {
        List<String> entries = new ArrayList<>();
        for (File f : list(new File(game, "script/main/scenario"))) {
            for (String line : lines(f)) {
                if (line.startsWith("*")) entries.add(f.getName() + "," + line.split("\\|")[0]);
            }
        }
        return String.join(".!!.", entries);
    }

    private byte[] info(File game, Map<String, String> q) throws Exception {
        if (!checksum(titleId(game)).equals(q.get("p1"))) return text("10001" + CRLF);
        String name = q.get("t2");
        File main = new File(game, "script/main");
        if (name.equals("fileList.tbl")) {
            List<String> names = new ArrayList<>();
            for (String kind : KINDS) {
                for (File f : list(new File(game, "media/" + kind))) names.add(kind + baseName(f.getName()));
            }
            return text("00000" + CRLF + String.join(",", names) + CRLF);
        }
        File f = new File(main, name);
        if (!f.isFile() && name.startsWith("title_")) f = new File(main, "title.ini");
        if (!f.isFile()) return text("00001" + CRLF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text("00000" + CRLF));
        out.write(Files.readAllBytes(f.toPath()));
        return out.toByteArray();
    }

    /** The requested scenario file from the requested label on, with its header and the end mark. */
    private String scenario(File game, Map<String, String> q) throws Exception {
        String tid = titleId(game);
        String[] st = q.get("t2").split(",");
        String storage = st[0], target = st.length > 1 ? st[1] : "*" + st[0] + "_start";
        File f = new File(game, "script/main/scenario/" + storage);
        if (!checksum(tid).equals(q.get("p1")) || !f.isFile()) {
            return "00001:" + storage + ":" + target + ":8::" + tid + CRLF;
        }
        List<String> lines = lines(f);
        int from = -1;
        for (int i = 0; i < lines.size() && from < 0; i++) {
            if (lines.get(i).split("\\|")[0].equals(target)) from = i;
        }
        if (from < 0) return "00001:" + storage + ":" + target + ":8::" + tid + CRLF;
        List<String> body = new ArrayList<>(lines.subList(from, lines.size()));
        body.add("[__endmark]");
        String text = String.join(CRLF, body).trim();
        return "00000:" + storage + ":" + target + ":8:" + Crypt.mD5Digest32Hex(text) + ":" + tid + CRLF + text;
    }

    /** Length-prefixed records in request order; an absent file is a zero length. */
    private byte[] parts(File game, String list) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String item : list.split(",")) {
            int colon = item.indexOf(':');
            byte[] data = colon < 0 ? null : part(game, item.substring(0, colon), item.substring(colon + 1));
            out.write(String.format("%010d", data == null ? 0 : data.length).getBytes(StandardCharsets.US_ASCII));
            if (data != null) out.write(data);
        }
        return out.toByteArray();
    }

    /** One media file by kind and name (with or without its extension); "multi" looks in every kind. */
    private byte[] part(File game, String kind, String name) throws IOException {
        List<String> kinds = new ArrayList<>();
        if (kind.equals("multi")) kinds.addAll(Arrays.asList(KINDS));
        else kinds.add(kind);
        if (kind.equals("vd")) kinds.add("bm");
        for (String k : kinds) {
            for (File f : list(new File(game, "media/" + k))) {
                if (f.getName().equalsIgnoreCase(name) || baseName(f.getName()).equalsIgnoreCase(name)) {
                    return Files.readAllBytes(f.toPath());
                }
            }
        }
        return null;
    }

    private String batchInfo(File game, String kind) {
        List<String> entries = new ArrayList<>();
        for (File f : list(new File(game, "media/" + kind))) entries.add(f.getName() + "," + f.length());
        return String.join("!{}!", entries);
    }

    private static List<File> list(File dir) {
        File[] fs = dir.listFiles(File::isFile);
        List<File> out = fs == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(fs));
        Collections.sort(out);
        return out;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static List<String> lines(File f) throws IOException {
        return new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(f.toPath()), SJIS).split("\r\n")));
    }
}
