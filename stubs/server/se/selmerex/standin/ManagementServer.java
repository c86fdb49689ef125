/*
 * Stand-in for the Revival management server (not to be had): registration (PIN, company code,
 * credentials), sessions with long-poll, commands a person drops as XML files into <data-dir>/commands/,
 * a log of what the device sends, answers to device requests, file-share downloads (Range) and uploads,
 * and the e-mail lookup. JDK only, on 127.0.0.1. Wire format: core-protocol.md §2 and PROTOCOL.md.
 * Run: java stubs/server/se/selmerex/standin/ManagementServer.java <port> <data-dir>
 */
package se.selmerex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ManagementServer {
    static final String ENGINE = "398B5329-1440-44B4-BFE5-8FA2C5AD9B93";
    static final String SERVER = "349B0757-A1E9-43DF-A163-51B2E884780F";
    private static final Map<String, String> NAMES = Map.of(ENGINE, "ENGINE", SERVER, "SERVER_DEFAULT",
            "293CC8DF-7F93-4FF0-A00B-5EFB656AAC2D", "ALL_PLUGINS", "F5A17F7C-4D27-490E-AF7D-0C1EB1458C33", "POLICY",
            "6DB26939-7B59-422D-A9F7-E1B8C4330094", "STORAGE", "3F211D53-71FA-42D6-AEAF-63D19A140C03", "DEPLOYMENT");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String DEFAULTS = "# Stand-in management server settings\npin=1234\ncompanycode=ACME\n"
            + "user=user@acme.example\npassword=secret\ndomain=acme\n# e-mail domains the lookup knows (comma-separated)\n"
            + "lookupdomains=acme.example\n# documents (paths under files/, comma-separated) listed without the sync attribute\nnosync=\n# redirect=<port> answers POST /revival with 302 to 127.0.0.1:<port>\n";

    private final Path dir;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Deque<String> commands = new ArrayDeque<>();
    private final List<String[]> received = new ArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private HttpServer http;
    private long pollGen;
    private volatile boolean running = true;

    private ManagementServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java ManagementServer.java <port> <data-dir>");
            System.exit(2);
        }
        ManagementServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Management stand-in on http://127.0.0.1:" + s.port() + "/revival, data dir " + s.dir.toAbsolutePath());
    }

    public static ManagementServer start(int port, Path dir) throws IOException {
        ManagementServer s = new ManagementServer(dir);
        for (String d : new String[] {"commands/sent", "files", "uploads", "packages", "policies", "log"})
            Files.createDirectories(dir.resolve(d));
        if (!Files.exists(dir.resolve("server.properties")))
            Files.writeString(dir.resolve("server.properties"), DEFAULTS);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/revival", s::revival);
        s.http.createContext("/api/find", s::lookup);
        s.http.setExecutor(s.pool);
        s.http.start();
        Thread watcher = new Thread(s::watchCommands, "commands-watcher");
        watcher.setDaemon(true);
        watcher.start();
        return s;
    }

    public void stop() {
        running = false;
        synchronized (this) {
            pollGen++;
            notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Queues the {@code <message>} elements of an XML string for the next long-poll (fills in id and source). */
    public void queue(String xml) throws Exception {
        List<String> out = new ArrayList<>();
        for (Element m : messages(parse("<x>" + xml.replaceAll("<\\?xml[^>]*\\?>", "") + "</x>"))) {
            if (m.getAttribute("id").isEmpty())
                m.setAttribute("id", uuid());
            if (m.getAttribute("source").isEmpty())
                m.setAttribute("source", SERVER);
            out.add(serialize(m));
        }
        synchronized (this) {
            commands.addAll(out);
            notifyAll();
        }
    }

    /** Waits up to ms for a device message with the verb (method or response, any case); takes it from the list. */
    public String awaitMessage(String verb, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            for (long left = ms; ; left = end - System.currentTimeMillis()) {
                for (Iterator<String[]> it = received.iterator(); it.hasNext(); ) {
                    String[] r = it.next();
                    if (r[0].equalsIgnoreCase(verb)) {
                        it.remove();
                        return r[1];
                    }
                }
                if (left <= 0)
                    return null;
                received.wait(left);
            }
        }
    }

    private void revival(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String name = path.startsWith("/revival/") ? URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8) : "";
            if (ex.getRequestMethod().equals("GET"))
                download(ex, name);
            else if (!name.isEmpty())
                upload(ex, name);
            else
                post(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "");
        }
    }

    private void post(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String redirect = settings().getProperty("redirect", "").trim();
        if (!redirect.isEmpty()) {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + redirect + "/revival");
            print("POST /revival -> 302 to port " + redirect);
            send(ex, 302, "");
            return;
        }
        Element root;
        try {
            root = parse(body);
        } catch (Exception e) {
            print("POST /revival: not XML (" + e.getMessage() + ") -> 400");
            send(ex, 400, "");
            return;
        }
        List<Element> msgs = messages(root);
        if (msgs.isEmpty()) {
            longPoll(ex, root.getAttribute("sid"));
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Element m : msgs) {
            log(m);
            out.append(answer(m, ex.getRequestURI().getRawQuery()));
        }
        send(ex, 200, out.length() == 0 ? "" : envelope(out.toString()));
    }

    private void longPoll(HttpExchange ex, String sid) throws Exception {
        if (!sessions.containsKey(sid)) {
            print("poll with unknown session '" + sid + "' -> <revival/> (device starts a new session)");
            send(ex, 200, "<revival/>");
            return;
        }
        String rt = ex.getRequestHeaders().getFirst("rtimeout");
        long end = System.currentTimeMillis() + 1000L * (rt == null ? 30 : Integer.parseInt(rt.trim()));
        List<String> out = new ArrayList<>();
        synchronized (this) {
            long gen = ++pollGen;
            notifyAll();
            for (long left; commands.isEmpty() && gen == pollGen && (left = end - System.currentTimeMillis()) > 0; )
                wait(left);
            if (gen == pollGen) {
                out.addAll(commands);
                commands.clear();
            }
        }
        if (out.isEmpty()) {
            send(ex, 200, "");
            return;
        }
        try {
            send(ex, 200, envelope(String.join("", out)));
            for (String c : out)
                print("-> " + summary(parse(c)));
        } catch (IOException e) {
            synchronized (this) {
                for (int i = out.size() - 1; i >= 0; i--)
                    commands.addFirst(out.get(i));
            }
            print("poll lost (" + e.getMessage() + "), " + out.size() + " command(s) kept");
        }
    }

    private String answer(Element m, String query) throws Exception {
        String verb = verb(m);
        if (!m.hasAttribute("method") || !"true".equals(m.getAttribute("reply")))
            return "";
        String payload;
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "queryhost": payload = queryhost(m, query); break;
            case "deviceinfo": payload = result(1, "Ok"); break;
            case "getfilelist": payload = fileList(); break;
            case "getpackage": payload = stored("packages", first(m, "package")); break;
            case "getpolicy": payload = stored("policies", first(m, "policy")); break;
            case "enrollwithca": payload = enroll(m); break;
            case "generateauthenticationtoken":
                payload = fragment("androidemm.xml").contains("<enterpriseid>" + text(m, "enterpriseid") + "</enterpriseid>")
                        ? "<token>" + uuid() + "</token>" : result(-402, "Unknown enterprise"); break;
            default: return "";
        }
        String reply = "<message response=\"" + verb + "\" source=\"" + m.getAttribute("dest") + "\" dest=\"" + m.getAttribute("source")
                + "\" id=\"" + uuid() + "\" rid=\"" + m.getAttribute("id") + "\" reply=\"false\"><payload format=\"xml\">" + payload + "</payload></message>";
        print("-> " + summary(parse(reply)));
        return reply;
    }

    private String queryhost(Element m, String query) throws IOException {
        Properties s = settings();
        String key = text(m, "key");
        if (key != null) {
            if (!devices().containsKey(key))
                return result(-302, "Unknown device key");
            String sid = "S-" + uuid();
            sessions.put(sid, key);
            return result(1, "Ok") + "<session id=\"" + sid + "\"/>";
        }
        Element cred = first(m, "credentials");
        String pin = text(m, "pin"), cc = param(query, "cc");
        if (cred != null) {
            if (!s.getProperty("domain", "").equals(Objects.toString(text(cred, "domain"), "")))
                return result(-1006, "Domain not found");
            if (!s.getProperty("user", "").equals(text(cred, "username")) || !s.getProperty("password", "").equals(text(cred, "password")))
                return result(-103, "Wrong user name or password");
        } else if (pin == null) {
            return result(-402, "PIN, credentials or key missing");
        } else if (cc != null && !cc.equals(s.getProperty("companycode"))) {
            return result(-1006, "Unknown company code");
        } else if (!pin.equals(s.getProperty("pin"))) {
            return result(-302, "Wrong PIN");
        }
        String newKey = uuid();
        synchronized (this) {
            Properties d = devices();
            d.setProperty(newKey, Objects.toString(text(m, "uid"), ""));
            try (Writer w = Files.newBufferedWriter(dir.resolve("devices.properties"))) {
                d.store(w, "device key = device id");
            }
        }
        print("registered device " + text(m, "uid") + " with key " + newKey);
        return result(1, "Ok") + "<settings><engine><uri>127.0.0.1:" + port() + "/revival</uri><key>" + newKey + "</key><domain>"
                + esc(s.getProperty("domain", "")) + "</domain></engine></settings>" + fragment("owner.xml") + fragment("androidemm.xml")
                + fragment("workprofile.xml");
    }

    private String fileList() throws IOException {
        Path root = dir.resolve("files");
        StringBuilder sb = new StringBuilder("<directory id=\"root\" name=\"root\"" + attrs("root", root) + "><description/>");
        tree(root, root, sb);
        String list = sb.append("</directory>").toString();
        return "<path checksum=\"" + hex(crc(list.getBytes(StandardCharsets.UTF_8))) + "\">" + list + "</path>";
    }

    private void tree(Path root, Path d, StringBuilder sb) throws IOException {
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : s.sorted().toArray(Path[]::new)) {
                String rel = root.relativize(p).toString().replace('\\', '/'), name = esc(p.getFileName().toString());
                String a = " id=\"" + hex(crc(rel.getBytes(StandardCharsets.UTF_8))) + "\" name=\"" + name + "\"" + attrs(rel, p);
                if (Files.isDirectory(p)) {
                    sb.append("<directory").append(a).append("><description/>");
                    tree(root, p, sb);
                    sb.append("</directory>");
                } else {
                    sb.append("<file").append(a).append(" size=\"").append(Files.size(p)).append("\" checksum=\"")
                            .append(hex(crc(Files.readAllBytes(p)))).append("\"><description/></file>");
                }
            }
        }
    }

    private String attrs(String rel, Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        boolean sync = !Arrays.asList(settings().getProperty("nosync", "").split("\\s*,\\s*")).contains(rel);
        return " fattrib=\"" + (sync ? "sync," : "") + "share\" created=\"" + (a.creationTime().toMillis() + 11644473600000L) * 10000
                + "\" lastwrite=\"" + (a.lastModifiedTime().toMillis() + 11644473600000L) * 10000 + "\"";
    }

    private String stored(String folder, Element ref) throws IOException {
        String id = ref == null ? "" : ref.getAttribute("id");
        Path f = dir.resolve(folder).resolve(id + ".xml");
        if (id.isEmpty() || !Files.isRegularFile(f))
            return result(-402, "Not found: " + folder + "/" + id + ".xml");
        return Files.readString(f).replaceAll("<\\?xml[^>]*\\?>", "").trim();
    }

    /** Acts as the CA: a new key pair and certificate for the subject, as PKCS#12 under the requested password. */
    private String enroll(Element m) throws Exception {
        Path p12 = Files.createTempFile(dir, "enroll", ".p12");
        Files.delete(p12);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "EC", "-alias", "client", "-storetype", "pkcs12", "-keystore", p12.toString(), "-storepass",
                Objects.toString(text(m, "pkcs12password"), ""), "-dname", Objects.toString(text(m, "subject"), "")).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (keytool.waitFor() != 0)
            return result(-1, out);
        String cert = Base64.getEncoder().encodeToString(Files.readAllBytes(p12));
        Files.delete(p12);
        return "<enrollmentresponse><pkistatus>success</pkistatus><messagetype>CERT_REP</messagetype><certificate>" + cert
                + "</certificate></enrollmentresponse>";
    }

    private void download(HttpExchange ex, String name) throws IOException {
        Path root = dir.resolve("files").toAbsolutePath().normalize(), f = root.resolve(name).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            print("GET " + name + " -> 404");
            send(ex, 404, "");
            return;
        }
        long size = Files.size(f), a = 0, b = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher mt = range == null ? null : RANGE.matcher(range.trim());
        if (mt != null && mt.matches()) {
            a = Long.parseLong(mt.group(1));
            if (!mt.group(2).isEmpty())
                b = Math.min(b, Long.parseLong(mt.group(2)));
            if (a > b) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                print("GET " + name + " " + range + " -> 416");
                send(ex, 416, "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + size);
        }
        long len = b - a + 1;
        print("GET " + name + (range == null ? "" : " " + range) + " -> " + code + ", " + len + " of " + size + " bytes");
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (InputStream in = Files.newInputStream(f); OutputStream os = ex.getResponseBody()) {
            in.skipNBytes(a);
            byte[] buf = new byte[65536];
            for (int n; len > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, len))) > 0; len -= n)
                os.write(buf, 0, n);
        }
    }

    private void upload(HttpExchange ex, String name) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String sum = ex.getRequestHeaders().getFirst("checksum");
        Path root = dir.resolve("uploads").toAbsolutePath().normalize(), f = root.resolve(name).normalize();
        int code = 200;
        if (sum != null && Long.parseLong(sum.trim()) != crc(body))
            code = 400;
        else if (!f.startsWith(root) || f.equals(root))
            code = 403;
        else if (Files.exists(f) && "false".equalsIgnoreCase(ex.getRequestHeaders().getFirst("overwrite")))
            code = 409;
        if (code == 200) {
            Files.createDirectories(f.getParent());
            Files.write(f, body);
        }
        print("POST upload " + name + ", " + body.length + " bytes, checksum " + sum + " -> " + code);
        send(ex, code, "");
    }

    private void lookup(HttpExchange ex) throws IOException {
        String kw = param(ex.getRequestURI().getRawQuery(), "keyword");
        Properties s = settings();
        int code = kw == null || kw.isEmpty() ? 400
                : Arrays.asList(s.getProperty("lookupdomains", "").toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains(kw.toLowerCase(Locale.ROOT)) ? 200 : 404;
        print("lookup '" + kw + "' -> " + code);
        if (code == 200)
            ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, code != 200 ? "" : "{\"host\":\"127.0.0.1:" + port() + "/revival\",\"domain\":\"" + s.getProperty("domain", "") + "\"}");
    }

    private void watchCommands() {
        Path in = dir.resolve("commands");
        while (running) {
            try (Stream<Path> s = Files.list(in)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).sorted().toArray(Path[]::new)) {
                    if (System.currentTimeMillis() - Files.getLastModifiedTime(f).toMillis() < 200)
                        continue;
                    String target = f.getFileName().toString();
                    try {
                        queue(Files.readString(f));
                        print("queued commands from " + target);
                    } catch (Exception e) {
                        print("bad command file " + target + ": " + e.getMessage() + " (moved to sent/" + target + ".bad)");
                        target += ".bad";
                    }
                    Files.move(f, in.resolve("sent").resolve(target), StandardCopyOption.REPLACE_EXISTING);
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                print("commands folder: " + e);
            }
        }
    }

    private void log(Element m) throws Exception {
        String xml = serialize(m);
        synchronized (received) {
            received.add(new String[] {verb(m), xml});
            if (received.size() > 1000)
                received.remove(0);
            received.notifyAll();
        }
        Files.writeString(dir.resolve("log/received.xml"), xml + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        print("<- " + summary(m));
    }

    private static String summary(Element m) throws Exception {
        Element p = first(m, "payload");
        String payload = p == null ? "" : serialize(p).replaceAll("^<payload[^>]*>|</payload>$", "");
        return (m.hasAttribute("method") ? "" : "response ") + verb(m) + " " + name(m.getAttribute("source")) + "->" + name(m.getAttribute("dest"))
                + " id=" + m.getAttribute("id") + (m.hasAttribute("rid") ? " rid=" + m.getAttribute("rid") : "")
                + " " + (payload.length() > 160 ? payload.substring(0, 160) + "…" : payload);
    }

    private static String name(String uuid) {
        return NAMES.getOrDefault(uuid.toUpperCase(Locale.ROOT), uuid);
    }

    private static void print(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }

    private Properties settings() throws IOException {
        return load(dir.resolve("server.properties"));
    }

    private Properties devices() throws IOException {
        return load(dir.resolve("devices.properties"));
    }

    private static Properties load(Path f) throws IOException {
        Properties p = new Properties();
        if (Files.exists(f))
            try (Reader r = Files.newBufferedReader(f)) {
                p.load(r);
            }
        return p;
    }

    private String fragment(String file) throws IOException {
        Path f = dir.resolve(file);
        return Files.isRegularFile(f) ? Files.readString(f).replaceAll("<\\?xml[^>]*\\?>", "").trim() : "";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String envelope(String messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><revival>" + messages + "</revival>";
    }

    private static String result(int code, String text) {
        return "<result code=\"" + code + "\">" + esc(text) + "</result>";
    }

    private static String param(String query, String name) {
        for (String kv : query == null ? new String[0] : query.split("&"))
            if (kv.startsWith(name + "="))
                return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String verb(Element m) {
        return m.hasAttribute("method") ? m.getAttribute("method") : m.getAttribute("response");
    }

    private static Element first(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static String text(Element e, String tag) {
        Element f = first(e, tag);
        return f == null ? null : f.getTextContent().trim();
    }

    /** The message elements not nested in another message (the root itself when it is one). */
    private static List<Element> messages(Element root) {
        List<Element> l = new ArrayList<>();
        if (root.getTagName().equals("message"))
            return List.of(root);
        NodeList nl = root.getElementsByTagName("message");
        outer:
        for (int i = 0; i < nl.getLength(); i++) {
            for (Node p = nl.item(i).getParentNode(); p != root; p = p.getParentNode())
                if (p.getNodeName().equals("message"))
                    continue outer;
            l.add((Element) nl.item(i));
        }
        return l;
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        return b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static String serialize(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }

    private static String hex(long v) {
        return String.format("%08X", v);
    }

    private static String uuid() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }
}
