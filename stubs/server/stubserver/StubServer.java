// Stand-in for the radio app's server (not available): one small HTTPS server on loopback that
// serves every page the app calls from stubs/server/stations.json, and the stations' streams as
// test tones encoded to MP3 on the fly with jump3r (progressive, and HLS for ".m3u8").
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFormat;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {
    // The values stubs/native/datas_lib.c gives EncryToken.token, ky1 and iv1
    static final String TOKEN = "stand-in-server-token";
    static final String KEY = "stand-in-key-0001-32-bytes-long!";
    static final String IV = "stand-in-iv-0001";
    static final long TOKEN_AGE_MS = 10 * 60 * 1000;
    static final int RATE = 44100, KBPS = 64, SEGMENT_SECONDS = 2, SEGMENTS = 30;

    public final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<>();
    // how far the server's clock is ahead of this machine's: tokens from a phone whose clock is off
    public long clockOffsetMs;
    private final int port;
    private final File dataFile = new File(System.getProperty("stub.data", "stubs/server/stations.json"));
    private final Map<String, byte[]> tones = new ConcurrentHashMap<>();
    private HttpsServer server;
    private ExecutorService pool;

    public StubServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server on https://localhost:" + server.port + "/ (Ctrl-C stops it)");
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-server.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("form-urlencoded")) {
                p.putAll(params(body));
            }
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONArray stations = data.getJSONArray("Stations");
            JSONObject station = find(stations, p.getOrDefault("ChannelID", p.get("channelID")));
            boolean tokenOk = tokenValid(p.get("azureToken"));
            String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/";
            switch (path) {
                case "/getChannelListV2.aspx": {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < stations.length(); i++) {
                        if (stations.getJSONObject(i).getString("CountryCode").equals(p.get("CountryCode"))) {
                            list.put(channel(stations.getJSONObject(i)));
                        }
                    }
                    text(ex, tokenOk ? list.toString() : "tokenInvalid");
                    break;
                }
                case "/getChannelVersion.aspx": {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String date = f.format(new Date(dataFile.lastModified()));
                    text(ex, !tokenOk ? "tokenInvalid" : new JSONObject().put("ChannelUpdate", date)
                            .put("FavoriteUpdate", date).put("AppVersionCode", data.getInt("AppVersionCode")).toString());
                    break;
                }
                case "/getChannelData.aspx": {
                    JSONArray list = new JSONArray();
                    for (String id : p.getOrDefault("ChannelIDs", "").split(",")) {
                        if (find(stations, id) != null) {
                            list.put(channel(find(stations, id)));
                        }
                    }
                    text(ex, tokenOk ? list.toString() : "tokenInvalid");
                    break;
                }
                case "/getChannelStreamInfo.aspx":
                    text(ex, !tokenOk ? "tokenInvalid" : station == null ? "Fail" : streamInfo(station, base).toString());
                    break;
                case "/StreamPage.aspx": {
                    // the page a "StreamPage" station's address is read from, with a session cookie
                    ex.getResponseHeaders().add("Set-Cookie", "sid=" + UUID.randomUUID() + "; Path=/");
                    String mms = station == null ? "" : station.getString("ChannelMMS").replace("/", "\\/");
                    send(ex, "text/html; charset=utf-8", ("<html><body><script>var streamUrl = \"" + mms + "\";</script></body></html>").getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "/ChannelFailReport.aspx":
                    if (tokenOk) {
                        p.remove("azureToken");
                        System.out.println("stub-server: fail report " + p);
                    }
                    text(ex, tokenOk ? "UpdateSuccess" : "tokenInvalid");
                    break;
                case "/MobileRadioService/RadioSearchService.asmx":
                    search(ex, body, stations);
                    break;
                case "/getCurrentProgramV2.aspx":
                    text(ex, tokenOk && station != null && station.has("Programs") ? currentProgram(station) : "Fail");
                    break;
                case "/getChannelProgramList.aspx": {
                    StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
                    if (station != null && station.has("Programs")) {
                        html.append("<h3>").append(xml(station.getString("ChannelName"))).append("</h3><table>");
                        JSONArray programs = station.getJSONArray("Programs");
                        for (int i = 0; i < programs.length(); i++) {
                            html.append("<tr><td>").append(programs.getJSONObject(i).getString("Start")).append("</td><td>")
                                    .append(xml(programs.getJSONObject(i).getString("Title"))).append("</td></tr>");
                        }
                        html.append("</table>");
                    } else {
                        html.append("<p>No program list</p>");
                    }
                    send(ex, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                case "/ToClientMessage.aspx": {
                    String answer = "NoClientMessage";
                    JSONArray messages = data.getJSONArray("Messages");
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        String country = m.getString("CountryCode");
                        if (m.getInt("SERIAL") > Integer.parseInt(p.getOrDefault("MessageID", "0"))
                                && (country.equals("ALL") || country.equals(p.get("CountryCode")))) {
                            answer = new JSONArray().put(m).toString();
                            break;
                        }
                    }
                    text(ex, answer);
                    break;
                }
                case "/ChannelSuggestionInsert.aspx": {
                    boolean ok = !p.getOrDefault("ChannelName", "").isEmpty() && !p.getOrDefault("CahnnelMMS", "").isEmpty();
                    if (ok) {
                        suggestions.add(p);
                        System.out.println("stub-server: suggestion " + p);
                    }
                    text(ex, ok ? "UpdateSuccess" : "UpdateFail");
                    break;
                }
                case "/About.aspx":
                case "/AboutTW.aspx":
                case "/AboutCN.aspx": {
                    String title = path.equals("/AboutTW.aspx") ? "關於" : path.equals("/AboutCN.aspx") ? "关于" : "About";
                    send(ex, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body><h3>" + title
                            + "</h3><p>Stand-in radio server: " + stations.length() + " stations, test tones only.</p></body></html>")
                            .getBytes(StandardCharsets.UTF_8));
                    break;
                }
                default:
                    if (path.startsWith("/stream/")) {
                        stream(ex, path.substring("/stream/".length()), stations);
                    } else {
                        ex.sendResponseHeaders(404, -1);
                    }
            }
        } catch (Exception e) {
            // a listener that hangs up ends its stream here
            System.out.println("stub-server: " + path + ": " + e);
            try {
                if (ex.getResponseCode() == -1) {
                    ex.sendResponseHeaders(500, -1);
                }
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static JSONObject find(JSONArray stations, String id) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("ChannelID").equals(id)) {
                return stations.getJSONObject(i);
            }
        }
        return null;
    }

    // The fields the app reads, named as the search service names them
    private static JSONObject channel(JSONObject s) throws JSONException {
        JSONObject c = new JSONObject();
        for (String key : new String[]{"CountryCode", "CategoryName", "ChannelID", "ChannelName", "ChannelMMS", "ChannelTypeV2"}) {
            c.put(key, s.getString(key));
        }
        return c.put("HasProgramList", s.has("Programs"));
    }

    // ClientStreamInfoTemp's fields: a "StreamPage" station's address is read from a page
    private static JSONObject streamInfo(JSONObject s, String base) throws JSONException {
        JSONObject info = new JSONObject().put("currentPlayMMS", s.getString("ChannelMMS")).put("requestIsClient", "S1");
        if (!s.optBoolean("StreamPage")) {
            return info.put("domainName", "none.domain");
        }
        return info.put("domainName", "localhost")
                .put("requestUrl", base + "StreamPage.aspx?ChannelID=" + s.getString("ChannelID"))
                .put("requestHeaderKey", new JSONArray().put("Referer"))
                .put("requestHeaderValue", new JSONArray().put(base))
                .put("findKeyword", "streamUrl")
                .put("requestPattern", "\"(https?:[^\"]+)\"")
                .put("replacePattern", new JSONArray().put("\\\\"))
                .put("responseHeaderCookieName", "Set-Cookie")
                .put("responseHederCookiePattern", "(sid=)([^;]+)")
                .put("requestHeaderCookieName", "Cookie");
    }

    // "title<br/>start-end<br/>song" of the program on air now
    private static String currentProgram(JSONObject s) throws JSONException {
        JSONArray programs = s.getJSONArray("Programs");
        String now = LocalTime.now().toString();
        int current = 0;
        for (int i = 0; i < programs.length(); i++) {
            if (programs.getJSONObject(i).getString("Start").compareTo(now) <= 0) {
                current = i;
            }
        }
        String end = current + 1 < programs.length() ? programs.getJSONObject(current + 1).getString("Start") : "24:00";
        JSONObject program = programs.getJSONObject(current);
        return program.getString("Title") + "<br/>" + program.getString("Start") + "-" + end + "<br/>Tone " + s.getInt("ToneHz") + " Hz";
    }

    // SOAP 1.2 SearchByAnyNameWithMMS: the country's stations whose name holds the keyword
    private void search(HttpExchange ex, String body, JSONArray stations) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String country = element(doc, "countryCode"), keyword = element(doc, "anyChannelName").toLowerCase(Locale.ROOT);
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>";
        if (!tokenValid(element(doc, "azureToken"))) {
            byte[] fault = (envelope + "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"en\">tokenInvalid</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            ex.sendResponseHeaders(500, fault.length);
            ex.getResponseBody().write(fault);
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            if (s.getString("CountryCode").equals(country) && s.getString("ChannelName").toLowerCase(Locale.ROOT).contains(keyword)) {
                list.put(channel(s));
            }
        }
        send(ex, "application/soap+xml; charset=utf-8", (envelope + "<SearchByAnyNameWithMMSResponse xmlns=\"http://radio-service.example/\">"
                + "<SearchByAnyNameWithMMSResult>" + xml(list.toString()) + "</SearchByAnyNameWithMMSResult>"
                + "</SearchByAnyNameWithMMSResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static String element(Document doc, String name) {
        return doc.getElementsByTagNameNS("*", name).getLength() == 0 ? "" : doc.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    /**
     * "ID.mp3": endless MP3 sent at about its play speed; "ID.m3u8": an HLS playlist of
     * "ID/N.mp3" segments.
     */
    private void stream(HttpExchange ex, String name, JSONArray stations) throws Exception {
        String id = name.replaceAll("[/.].*", "");
        JSONObject station = find(stations, id);
        if (station == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (name.endsWith(".m3u8")) {
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int i = 0; i < SEGMENTS; i++) {
                list.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(id).append("/").append(i).append(".mp3\n");
            }
            send(ex, "application/vnd.apple.mpegurl", list.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (name.contains("/")) {
            int index = Integer.parseInt(name.replaceAll(".*/|\\..*", ""));
            send(ex, "audio/mpeg", segment(index, tone(station.getInt("ToneHz"), SEGMENT_SECONDS)));
        } else {
            byte[] mp3 = tone(station.getInt("ToneHz"), 10);
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long start = Instant.now().toEpochMilli(), sent = 0;
            while (true) {
                for (int off = 0; off < mp3.length; off += 4096) {
                    int n = Math.min(4096, mp3.length - off);
                    out.write(mp3, off, n);
                    out.flush();
                    sent += n;
                    // keep at most 3 s ahead of real time
                    long ahead = sent * 8 / KBPS - (Instant.now().toEpochMilli() - start) - 3000;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
            }
        }
    }

    // an HLS packed audio segment: an ID3 PRIV frame with its start as an MPEG-2 timestamp (90 kHz), then the MP3
    private static byte[] segment(int index, byte[] mp3) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp\0".getBytes(StandardCharsets.US_ASCII);
        // sizes below 128 read the same as ID3's syncsafe integers
        ByteBuffer tag = ByteBuffer.allocate(20 + owner.length + 8 + mp3.length);
        tag.put("ID3".getBytes(StandardCharsets.US_ASCII)).put((byte) 4).putShort((short) 0).putInt(10 + owner.length + 8);
        tag.put("PRIV".getBytes(StandardCharsets.US_ASCII)).putInt(owner.length + 8).putShort((short) 0).put(owner);
        return tag.putLong((long) index * SEGMENT_SECONDS * 90000).put(mp3).array();
    }

    // seconds of a sine tone as 64 kbit/s mono MP3
    private byte[] tone(int hz, int seconds) {
        return tones.computeIfAbsent(hz + "/" + seconds, k -> {
            byte[] pcm = new byte[RATE * seconds * 2];
            for (int i = 0; i < RATE * seconds; i++) {
                short sample = (short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000);
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            LameEncoder encoder = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), KBPS,
                    LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
            ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
            byte[] buffer = new byte[encoder.getMP3BufferSize()];
            for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
                mp3.write(buffer, 0, encoder.encodeBuffer(pcm, off, Math.min(encoder.getPCMBufferSize(), pcm.length - off), buffer));
            }
            mp3.write(buffer, 0, encoder.encodeFinish(buffer));
            encoder.close();
            return mp3.toByteArray();
        });
    }

    // The app's azureToken: AES/CBC of "token|yyyy-MM-dd HH:mm:ss" (UTC), fresh within TOKEN_AGE_MS
    boolean tokenValid(String azureToken) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes(StandardCharsets.UTF_8), 32), "AES"),
                    new IvParameterSpec(Arrays.copyOf(IV.getBytes(StandardCharsets.UTF_8), 16)));
            String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(azureToken)), StandardCharsets.UTF_8);
            int bar = text.lastIndexOf('|');
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return text.substring(0, bar).equals(TOKEN)
                    && Math.abs(Instant.now().toEpochMilli() + clockOffsetMs - f.parse(text.substring(bar + 1)).getTime()) <= TOKEN_AGE_MS;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        send(ex, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
