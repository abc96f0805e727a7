/*
 * StandIn.java - a stand-in, for development and tests, for the outside services the app talks to:
 *
 *   update service          GET  /apiv2/app/check?buildVersion=..&buildBuildVersion=..,  GET /update/<apk file>
 *   OpenAI-compatible API   GET  /v1/models
 *                           POST /v1/chat/completions     (answer grading and question generation; standin-plain refuses response_format)
 *                           POST /v1/audio/speech         (text -> WAV of tones, one tone per UTF-8 byte; not with a transcription model)
 *                           POST /v1/audio/transcriptions (such a WAV -> text, decoded with Goertzel filters; transcription models only)
 *   crash-report receiver   POST /crash, GET /crash       (kept in DIR/crashes.jsonl)
 *   question-bank index     GET  /banks/index.json, GET /banks/<file>   (the JSON files in stubs/banks/)
 *   lesson files            GET  /files/<name>            (any file in DIR/files/, e.g. a lesson video)
 *
 * Every answer is worked out from the request (real sha256 and sizes, real grading by text similarity,
 * questions built from the requested topic, audio really encoded and decoded); nothing is canned.
 * Only the JDK is used. Run with JDK 17's single-file launcher:
 *
 *   java stubs/StandIn.java [--port 8700] [--https-port 8743] [--data stubs/data] [--banks stubs/banks]
 *        [--key K] [--crash-token T] [--apk FILE --version V [--force] [--notes TEXT]]
 *
 * It listens on 127.0.0.1 only; http and https serve the same routes. On first start it creates a
 * self-signed keystore DIR/standin.p12 (PKCS12, password "standin", CN=127.0.0.1) and DIR/standin.crt (PEM).
 * A JVM client trusts it with -Djavax.net.ssl.trustStore=stubs/data/standin.p12
 * -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12.
 */
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandIn {
    static int port = 8700, httpsPort = 8743;
    static Path data = Path.of("stubs/data"), banks = Path.of("stubs/banks"), apk;
    static String key, crashToken, version, notes = "";
    static boolean force;
    static final Object crashLock = new Object();
    static final AtomicLong seq = new AtomicLong();

    /** An error answered as {"error":{"message":...}} with the given status. */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--force")) { force = true; continue; }
            if (a.equals("-h") || a.equals("--help")) usage(null);
            if (!a.startsWith("--")) usage("unexpected argument " + a);
            if (i + 1 >= args.length) usage("missing value for " + a);
            String v = args[++i];
            switch (a) {
                case "--port" -> port = Integer.parseInt(v);
                case "--https-port" -> httpsPort = Integer.parseInt(v);
                case "--data" -> data = Path.of(v);
                case "--banks" -> banks = Path.of(v);
                case "--key" -> key = v;
                case "--crash-token" -> crashToken = v;
                case "--apk" -> apk = Path.of(v);
                case "--version" -> version = v;
                case "--notes" -> notes = v;
                default -> usage("unknown option " + a);
            }
        }
        if ((apk == null) != (version == null)) usage("--apk and --version go together");
        if (apk != null && !Files.isRegularFile(apk)) usage("no such file: " + apk);
        Files.createDirectories(data);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", StandIn::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        String h = "http://127.0.0.1:" + port;
        System.out.println("update  https://127.0.0.1:" + httpsPort + "/apiv2/app/check"
                + (apk == null ? "  (no update offered)" : "  (offers " + version + ": " + apk.getFileName() + (force ? ", forced)" : ")")));
        System.out.println("openai  " + h + "/v1" + (key == null ? "" : "  (Bearer key required)"));
        System.out.println("crash   " + h + "/crash" + (crashToken == null ? "" : "  (Bearer token required)"));
        System.out.println("banks   " + h + "/banks/index.json  (from " + banks + ")");
        System.out.println("files   " + h + "/files/<name>  (from " + data.resolve("files") + ")");
        System.out.println("trust   -Djavax.net.ssl.trustStore=" + data.resolve("standin.p12")
                + " -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    static void usage(String problem) {
        if (problem != null) System.err.println("StandIn: " + problem);
        System.err.println("usage: java stubs/StandIn.java [--port N] [--https-port N] [--data DIR] [--banks DIR]"
                + " [--key K] [--crash-token T] [--apk FILE --version V [--force] [--notes TEXT]]");
        System.exit(problem == null ? 0 : 2);
    }

    /** Creates DIR/standin.p12 with the JDK's keytool on first start, then loads it for the https server. */
    static SSLContext sslContext() throws Exception {
        Path ks = data.resolve("standin.p12"), crt = data.resolve("standin.crt");
        if (!Files.exists(ks)) keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "standin",
                "-keypass", "standin", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost");
        if (!Files.exists(crt)) keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks.toString(),
                "-storetype", "PKCS12", "-storepass", "standin", "-file", crt.toString());
        char[] pw = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance(ks.toFile(), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        List<String> cmd = new ArrayList<>(List.of(bin.resolve(Files.exists(bin.resolve("keytool")) ? "keytool" : "keytool.exe").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ------------------------------------------------------------------ routing

    static void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath());
        } catch (Fail f) {
            trySend(ex, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            trySend(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static void trySend(HttpExchange ex, int code, String message) {
        try { json(ex, code, err(message)); } catch (IOException ignored) { /* headers were already sent */ }
    }

    static void route(HttpExchange ex, String m, String p) throws Exception {
        if (p.equals("/apiv2/app/check")) { method(m, "GET"); json(ex, 200, updateCheck(ex)); }
        else if (p.startsWith("/update/")) {
            method(m, "GET", "HEAD");
            if (apk == null || !decode(p.substring(8)).equals(apk.getFileName().toString())) throw new Fail(404, "no such update file");
            sendFile(ex, apk);
        } else if (p.startsWith("/v1/")) {
            // Without --key every request passes, with or without an Authorization header, whereas
            // the OpenAI API rejects a request lacking a valid key with 401.
            bearer(ex, key, "invalid api key");
            switch (p) {
                case "/v1/models" -> { method(m, "GET"); json(ex, 200, models()); }
                case "/v1/chat/completions" -> { method(m, "POST"); json(ex, 200, chat(bodyObject(ex))); }
                case "/v1/audio/speech" -> { method(m, "POST"); speech(ex); }
                case "/v1/audio/transcriptions" -> { method(m, "POST"); transcribe(ex); }
                default -> throw new Fail(404, "no such endpoint " + p);
            }
        } else if (p.equals("/crash")) {
            method(m, "GET", "POST");
            bearer(ex, crashToken, "invalid crash token");
            if (m.equals("POST")) json(ex, 200, crashReport(bodyObject(ex)));
            else json(ex, 200, map("items", crashes()));
        } else if (p.equals("/banks/index.json")) { method(m, "GET"); json(ex, 200, bankIndex(ex)); }
        else if (p.startsWith("/banks/")) { method(m, "GET", "HEAD"); sendFile(ex, inside(banks, p.substring(7))); }
        else if (p.startsWith("/files/")) { method(m, "GET", "HEAD"); sendFile(ex, inside(data.resolve("files"), p.substring(7))); }
        else throw new Fail(404, "not found: " + p);
    }

    static void method(String m, String... allowed) {
        if (!Arrays.asList(allowed).contains(m)) throw new Fail(405, "method " + m + " not allowed");
    }
    static void bearer(HttpExchange ex, String token, String message) {
        if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(401, message);
    }

    /** A regular file directly inside dir, named by one URL path segment; 404 for anything else. */
    static Path inside(Path dir, String rawName) {
        String name = decode(rawName);
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\") || name.indexOf(0) >= 0)
            throw new Fail(404, "not found");
        Path f = dir.resolve(name);
        if (!Files.isRegularFile(f) || !f.normalize().startsWith(dir.normalize())) throw new Fail(404, "not found: " + name);
        return f;
    }

    // ------------------------------------------------------------------ update service

    static Map<String, Object> updateCheck(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (apk == null) return map("code", 0, "data", map("buildHaveNewVersion", false));
        long no;
        try { no = Long.parseLong(q.getOrDefault("buildBuildVersion", "").trim()) + 1; } catch (NumberFormatException e) { no = 1; }
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
        return map("code", 0, "data", map("buildHaveNewVersion", compareVersions(version, q.getOrDefault("buildVersion", "")) > 0,
                "buildVersion", version, "buildVersionNo", no,
                "downloadURL", "https://127.0.0.1:" + httpsPort + "/update/" + encode(apk.getFileName().toString()),
                "buildUpdateDescription", notes, "needForceUpdate", force, "sha256", sha256, "buildFileSize", Files.size(apk)));
    }

    /** Dotted numeric compare: "0.10.1" > "0.9"; non-digits end a part, missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        int c = 0;
        for (int i = 0; c == 0 && i < Math.max(x.length, y.length); i++)
            c = Long.compare(leadingNumber(i < x.length ? x[i] : ""), leadingNumber(i < y.length ? y[i] : ""));
        return c;
    }
    static long leadingNumber(String s) {
        Matcher m = Pattern.compile("^\\d{1,18}").matcher(s.trim());
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    // ------------------------------------------------------------------ OpenAI-compatible: models and chat

    static Map<String, Object> models() {
        // Each model entry carries id, name and object only; the OpenAI list gives id, object,
        // created and owned_by, so a client reading created or owned_by finds nothing here.
        return map("object", "list", "data", List.of("standin-chat", "standin-vision", PLAIN).stream().map(id -> map("id", id, "name", id, "object", "model")).toList());
    }

    static final Pattern GENERATE = Pattern.compile("(\\d+)\\s*道题[，,]\\s*范围[：:]\\s*([^。\\n]*)");

    /** A model without JSON mode, as some providers and local servers have: it refuses response_format. */
    static final String PLAIN = "standin-plain";

    static Map<String, Object> chat(Map<String, Object> req) {
        if (!(req.get("messages") instanceof List<?> msgs) || msgs.isEmpty()) throw new Fail(400, "messages must be a non-empty array");
        StringBuilder system = new StringBuilder();
        String user = null;
        List<byte[]> images = new ArrayList<>();
        for (Object o : msgs) {
            if (!(o instanceof Map<?, ?> msg)) throw new Fail(400, "each message must be an object");
            String role = str(msg.get("role"));
            // Only the last user message becomes the prompt, with its images, and assistant
            // messages are dropped; the OpenAI API instead gives the whole conversation to the
            // model.
            if (role.equals("system")) system.append(content(msg.get("content"), new ArrayList<>())).append('\n');
            else if (role.equals("user")) { images.clear(); user = content(msg.get("content"), images); }
        }
        if (user == null) throw new Fail(400, "no user message");
        if (PLAIN.equals(req.get("model")) && req.get("response_format") != null) throw new Fail(400, "model " + PLAIN + " does not support response_format");
        Matcher g = GENERATE.matcher(user);
        Map<String, Object> answer;
        if ((system + user).contains("items") && g.find()) {
            int n = (int) Math.max(1, Math.min(20, leadingNumber(g.group(1))));
            String topic = g.group(2).trim().isEmpty() ? "综合练习" : g.group(2).trim();
            List<String> extras = new ArrayList<>();
            for (String line : user.substring(g.end()).replaceFirst("^。", "").split("\n")) {
                String t = line.replaceFirst("^\\s*([-*•·]|\\d+[.、)）])\\s*", "").trim();
                if (!t.isEmpty()) extras.add(t);
            }
            answer = generate(n, topic, extras);
        } else answer = grade(user, images);
        // Request fields other than messages, model and response_format, such as temperature,
        // max_tokens, n or stream, are ignored. The reply is always one non-streamed choice ending
        // in stop, where the OpenAI API honours them.
        String text = Json.write(answer), model = req.get("model") == null ? "standin-chat" : str(req.get("model"));
        // Usage counts characters: prompt_tokens is the length of the message list's Java text
        // form and completion_tokens that of the reply, not tokens as the OpenAI API counts them.
        int promptChars = msgs.toString().length();
        return map("id", "chatcmpl-standin-" + seq.incrementAndGet(), "object", "chat.completion",
                "created", Instant.now().getEpochSecond(), "model", model,
                "choices", List.of(map("index", 0, "message", map("role", "assistant", "content", text), "finish_reason", "stop")),
                "usage", map("prompt_tokens", promptChars, "completion_tokens", text.length(), "total_tokens", promptChars + text.length()));
    }

    /** The text of a message content (string or array of parts); decoded data-URL images are added to images. */
    static String content(Object c, List<byte[]> images) {
        if (!(c instanceof List<?> parts)) return str(c);
        List<String> texts = new ArrayList<>();
        for (Object o : parts) {
            if (!(o instanceof Map<?, ?> part)) { texts.add(str(o)); continue; }
            if ("text".equals(part.get("type"))) texts.add(str(part.get("text")));
            else if ("image_url".equals(part.get("type"))) {
                Object iu = part.get("image_url");
                String url = iu instanceof Map<?, ?> mm ? str(mm.get("url")) : str(iu);
                int at = url.indexOf(";base64,");
                // Only data: URLs containing ;base64, are read; an http(s) image URL adds neither
                // text nor an image, whereas the OpenAI API fetches it.
                if (url.startsWith("data:") && at > 0) {
                    try { images.add(Base64.getMimeDecoder().decode(url.substring(at + 8))); }
                    catch (IllegalArgumentException e) { throw new Fail(400, "image_url is not valid base64"); }
                }
            }
        }
        return String.join("\n", texts);
    }

    // ------------------------------------------------------------------ grading

    static Map<String, Object> grade(String userText, List<byte[]> images) {
        Object parsed;
        try { parsed = Json.parse(userText); } catch (Fail notJson) { parsed = null; }
        Map<?, ?> req = parsed instanceof Map<?, ?> m ? m : Map.of();
        Map<?, ?> q = req.get("question") instanceof Map<?, ?> m ? m : Map.of();
        String answer = str(req.get("studentAnswer")), na = norm(answer);
        List<String> refs = references(q);
        int score;
        String feedback;
        if (na.isEmpty()) {
            score = 0;
            feedback = "答案为空，未作答。" + (refs.isEmpty() ? "" : "参考答案：" + refs.get(0) + "。");
        } else if (refs.isEmpty()) {
            int n = na.codePointCount(0, na.length());
            score = Math.min(100, 20 + 4 * n);
            feedback = "题目未提供参考答案，按作答是否完整和长度（" + n + " 字）评分。";
        } else {
            String best = refs.get(0);
            int bestScore = -1;
            for (String r : refs) {
                int s = similarity(na, norm(r));
                if (s > bestScore) { bestScore = s; best = r; }
            }
            score = bestScore;
            feedback = score == 100 ? "回答正确，与参考答案「" + best + "」一致。"
                    : "与参考答案「" + best + "」的相似度为 " + score + "%。" + (best.equals(refs.get(0)) ? "" : "参考答案：" + refs.get(0) + "。");
        }
        if (!images.isEmpty()) feedback += "已收到手绘图片（" + images.stream().mapToLong(b -> b.length).sum() + " 字节）。";
        return map("score", score, "feedback", feedback);
    }

    /** Accepted answers: answers[], modelAnswer, or the correct option(s) of a[] (their text, then their letters). */
    static List<String> references(Map<?, ?> q) {
        List<String> refs = new ArrayList<>();
        if (q.get("answers") instanceof List<?> l) for (Object o : l) if (!str(o).isBlank()) refs.add(str(o));
        if (q.get("answers") instanceof String s && !s.isBlank()) refs.add(s);
        if (!str(q.get("modelAnswer")).isBlank()) refs.add(str(q.get("modelAnswer")));
        if (q.get("a") instanceof List<?> opts && !opts.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            if (q.get("correctIndices") instanceof List<?> ci) for (Object o : ci) { Integer i = toInt(o); if (i != null) idx.add(i); }
            else if (toInt(q.get("k")) != null) idx.add(toInt(q.get("k")));
            idx.removeIf(i -> i < 0 || i >= opts.size());
            if (!idx.isEmpty()) {
                refs.add(idx.stream().map(i -> str(opts.get(i))).collect(Collectors.joining("、")));
                refs.add(idx.stream().map(i -> String.valueOf((char) ('A' + i))).collect(Collectors.joining()));
            }
        }
        return refs;
    }

    /** Lower case, full-width to half-width, only letters and digits kept. */
    static String norm(String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(c -> {
            if (c == 0x3000) c = ' ';
            else if (c >= 0xFF01 && c <= 0xFF5E) c -= 0xFEE0;
            if (Character.isLetterOrDigit(c)) b.appendCodePoint(Character.toLowerCase(c));
        });
        return b.toString();
    }

    /** 100 x 2 x |common character multiset| / (len a + len b), rounded. */
    static int similarity(String a, String b) {
        if (a.equals(b)) return 100;
        int[] x = a.codePoints().toArray(), y = b.codePoints().toArray();
        if (x.length + y.length == 0) return 100;
        Map<Integer, Integer> count = new HashMap<>();
        for (int c : x) count.merge(c, 1, Integer::sum);
        int common = 0;
        for (int c : y) if (count.getOrDefault(c, 0) > 0) { count.merge(c, -1, Integer::sum); common++; }
        return (int) Math.round(100.0 * 2 * common / (x.length + y.length));
    }

    // ------------------------------------------------------------------ question generation

    static final String[] TYPES = {"text", "subjective", "single", "boolean", "multiple"};

    static Map<String, Object> generate(int n, String topic, List<String> extras) {
        List<Object> items = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String type = TYPES[(i - 1) % TYPES.length];
            // even items revisit the extra lines (e.g. weak questions) when there are any
            String s = !extras.isEmpty() && i % 2 == 0 ? extras.get((i / 2 - 1) % extras.size()) : topic;
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("type", type);
            String q;
            switch (type) {
                case "text" -> {       // always about the topic itself, so the answer is derivable
                    q = "第" + i + "题（填空）：本次练习的范围是「____」。（共 " + topic.codePointCount(0, topic.length()) + " 个字）";
                    it.put("answers", List.of(topic));
                }
                case "subjective" -> {
                    q = "第" + i + "题（简答）：请用自己的话解释「" + s + "」，并举一个例子。";
                    it.put("modelAnswer", "「" + s + "」是本次练习（" + topic + "）的内容：先说明它的含义，再用一个具体例子说明它怎么用。");
                    it.put("rubric", "说明「" + s + "」的含义 40 分；举出恰当的例子 40 分；表达清楚 20 分。");
                }
                case "single" -> {
                    int k = (i - 1) % 4;
                    List<String> a = new ArrayList<>(List.of("与「" + s + "」无关的内容", "「" + s + "」以外的其他主题", "以上都不是"));
                    a.add(k, s);
                    q = "第" + i + "题（单选）：下列哪一项属于「" + topic + "」的练习内容？";
                    it.put("a", a);
                    it.put("k", k);
                }
                case "boolean" -> {
                    int k = (i / 5) % 2;
                    q = "第" + i + "题（判断）：" + (k == 0 ? "「" + s + "」属于本次练习「" + topic + "」的内容。" : "「" + s + "」与本次练习「" + topic + "」毫无关系。");
                    it.put("a", List.of("正确", "错误"));
                    it.put("k", k);
                }
                default -> {
                    q = "第" + i + "题（多选）：下列哪些说法与「" + s + "」有关？";
                    it.put("a", List.of(s + "的基本概念", s + "的典型例题", "与" + s + "无关的内容", s + "的实际应用"));
                    it.put("correctIndices", List.of(0, 1, 3));
                }
            }
            it.put("q", q);
            it.put("", q);
            it.put("difficulty", 1 + (i - 1) % 5);
            it.put("tip", type.equals("text") ? "第一个字是「" + topic.substring(0, topic.offsetByCodePoints(0, 1)) + "」。" : "围绕「" + s + "」思考。");
            items.add(it);
        }
        return map("items", items);
    }

    // ------------------------------------------------------------------ speech: text <-> tones

    static final int RATE = 16000;

    /** Transcription models by name (whisper-1, gpt-4o-transcribe, ...); speech voices (tts-1, ...) are not. */
    static final Pattern TRANSCRIBES = Pattern.compile("(?i)whisper|transcri");

    static void speech(HttpExchange ex) throws IOException {
        Map<String, Object> req = bodyObject(ex);
        String input = str(req.get("input"));
        if (input.isEmpty()) throw new Fail(400, "input is empty");
        // The OpenAI speech endpoint requires model and voice; here voice is ignored and a missing
        // model passes, since only a transcription model name is refused.
        if (TRANSCRIBES.matcher(str(req.get("model"))).find()) throw new Fail(400, "model " + str(req.get("model")) + " does not synthesize speech");
        Object fmt = req.get("response_format");
        // With no response_format the reply is still WAV, whereas the OpenAI speech endpoint
        // defaults to MP3; formats such as mp3, opus or flac give 400 here.
        if (fmt != null && !"wav".equals(fmt)) throw new Fail(400, "only response_format \"wav\" is supported");
        send(ex, 200, "audio/wav", synth(input.getBytes(UTF_8)));
    }

    /** 100 ms silence, then per byte b a 60 ms sine at 500+20b Hz and 20 ms silence, then 100 ms silence. */
    static byte[] synth(byte[] text) {
        int tone = RATE * 60 / 1000, gap = RATE * 20 / 1000, edge = RATE / 10;
        int samples = 2 * edge + text.length * (tone + gap);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(ISO_8859_1)).putInt(2 * samples);
        b.position(b.position() + 2 * edge);
        for (byte t : text) {
            double w = 2 * Math.PI * (500 + 20 * (t & 0xff)) / RATE;
            for (int i = 0; i < tone; i++) b.putShort((short) Math.round(0.5 * 32767 * Math.sin(w * i)));
            b.position(b.position() + 2 * gap);
        }
        return b.array();
    }

    static void transcribe(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes(), wav = body;
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        // A body that is not multipart/form-data is taken as the WAV itself with no model check;
        // the OpenAI endpoint accepts only multipart uploads with file and model parts.
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
            if (!m.find()) throw new Fail(400, "multipart body without boundary");
            Map<String, byte[]> parts = multipart(body, m.group(1) != null ? m.group(1) : m.group(2));
            String model = new String(parts.getOrDefault("model", new byte[0]), UTF_8);
            // Parts other than model and file, such as language, prompt or response_format, are
            // ignored, so the reply is always JSON with text only, unlike OpenAI, where
            // response_format text gives plain text.
            if (!TRANSCRIBES.matcher(model).find()) throw new Fail(400, "model " + model + " does not transcribe");
            wav = parts.get("file");
            if (wav == null) throw new Fail(400, "missing multipart part \"file\"");
        }
        json(ex, 200, map("text", decodeTones(wav)));
    }

    static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");

    /** The named parts of a multipart/form-data body (read as ISO-8859-1, which keeps every byte as one char). */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        String b = "\r\n" + new String(body, ISO_8859_1), delim = "\r\n--" + boundary;
        Map<String, byte[]> parts = new HashMap<>();
        for (int i = b.indexOf(delim); i >= 0 && !b.startsWith("--", i + delim.length()); ) {
            int head = i + delim.length(), headEnd = b.indexOf("\r\n\r\n", head), next = headEnd < 0 ? -1 : b.indexOf(delim, headEnd + 4);
            if (next < 0) break;
            Matcher m = PART_NAME.matcher(b.substring(head, headEnd));
            if (m.find()) parts.put(m.group(1), b.substring(headEnd + 4, next).getBytes(ISO_8859_1));
            i = next;
        }
        return parts;
    }

    /** Parses a 16-bit PCM RIFF/WAVE file, splits it into tones at the silences and maps each tone back to a byte. */
    static String decodeTones(byte[] w) {
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        // Only 16-bit PCM WAV is read, and only tones this stub synthesizes decode to text; the
        // OpenAI endpoint also takes mp3, m4a, webm and other formats of real speech.
        if (w.length < 12 || !new String(w, 0, 4, ISO_8859_1).equals("RIFF") || !new String(w, 8, 4, ISO_8859_1).equals("WAVE"))
            throw new Fail(400, "not a WAV file (no RIFF/WAVE header)");
        int rate = 0, channels = 0, bits = 0, format = 0;
        short[] s = null;
        for (long pos = 12; pos + 8 <= w.length; ) {
            String id = new String(w, (int) pos, 4, ISO_8859_1);
            long size = b.getInt((int) pos + 4) & 0xffffffffL, body = pos + 8, end = Math.min(w.length, body + size);
            if (id.equals("fmt ")) {
                if (size < 16 || body + 16 > w.length) throw new Fail(400, "WAV fmt chunk too short");
                format = b.getShort((int) body) & 0xffff;
                channels = b.getShort((int) body + 2);
                rate = b.getInt((int) body + 4);
                bits = b.getShort((int) body + 14);
            } else if (id.equals("data")) {
                if ((format != 1 && format != 0xFFFE) || bits != 16 || channels < 1 || rate <= 0)
                    throw new Fail(400, "WAV must be 16-bit PCM (format " + format + ", " + bits + " bits, " + channels + " channels)");
                s = new short[(int) ((end - body) / (2L * channels))];
                for (int i = 0; i < s.length; i++) s[i] = b.getShort((int) body + 2 * channels * i);  // first channel
                break;
            }
            pos = body + size + (size & 1);
        }
        if (s == null) throw new Fail(400, "WAV has no data chunk" + (format == 0 ? " (and no fmt chunk)" : ""));
        int frame = Math.max(1, rate / 200), frames = s.length / frame;          // 5 ms frames
        double[] rms = new double[frames];
        double max = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) sum += (double) s[i] * s[i];
            max = Math.max(max, rms[f] = Math.sqrt(sum / frame));
        }
        double threshold = Math.max(0.02 * 32768, 0.15 * max);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < frames; ) {
            if (rms[f] < threshold) { f++; continue; }
            int g = f;
            while (g < frames && rms[g] >= threshold) g++;
            if ((g - f) * frame >= rate / 100) out.write(strongestTone(s, f * frame, g * frame, rate));
            f = g;
        }
        return new String(out.toByteArray(), UTF_8);
    }

    /** Goertzel power at each candidate 500+20b Hz over s[from,to); returns the b with the most power. */
    static int strongestTone(short[] s, int from, int to, int rate) {
        int best = 0;
        double bestPower = -1;
        for (int k = 0; k < 256; k++) {
            double c = 2 * Math.cos(2 * Math.PI * (500 + 20 * k) / rate), s1 = 0, s2 = 0;
            for (int i = from; i < to; i++) { double s0 = s[i] + c * s1 - s2; s2 = s1; s1 = s0; }
            double power = s1 * s1 + s2 * s2 - c * s1 * s2;
            if (power > bestPower) { bestPower = power; best = k; }
        }
        return best;
    }

    // ------------------------------------------------------------------ crash receiver

    static Map<String, Object> crashReport(Map<String, Object> report) throws IOException {
        Map<String, Object> line = new LinkedHashMap<>(report);
        line.put("receivedAt", Instant.now().toString());
        synchronized (crashLock) {
            Files.writeString(data.resolve("crashes.jsonl"), Json.write(line) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return map("ok", true, "count", crashes().size());
        }
    }

    static List<Object> crashes() throws IOException {
        Path f = data.resolve("crashes.jsonl");
        List<Object> items = new ArrayList<>();
        synchronized (crashLock) {
            if (Files.exists(f)) for (String l : Files.readAllLines(f, UTF_8)) if (!l.isBlank()) items.add(Json.parse(l));
        }
        return items;
    }

    // ------------------------------------------------------------------ question banks

    static Map<String, Object> bankIndex(HttpExchange ex) throws IOException {
        boolean tls = ex instanceof HttpsExchange;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]+")) host = "127.0.0.1:" + (tls ? httpsPort : port);
        List<Object> list = new ArrayList<>();
        List<Path> files = List.of();
        if (Files.isDirectory(banks)) try (var st = Files.list(banks)) { files = st.sorted().toList(); }
        for (Path f : files) {
            String file = f.getFileName().toString();
            if (!file.endsWith(".json") || file.equals("index.json") || file.startsWith(".") || !Files.isRegularFile(f)) continue;
            Object parsed;
            try { parsed = Json.parse(Files.readString(f, UTF_8)); } catch (Fail | IOException e) { continue; }
            if (!(parsed instanceof List<?> qs)) continue;
            Map<String, Integer> subjects = new HashMap<>();
            for (Object q : qs) if (q instanceof Map<?, ?> m && !str(m.get("subject")).isEmpty()) subjects.merge(str(m.get("subject")), 1, Integer::sum);
            String subject = subjects.entrySet().stream().max(Map.Entry.<String, Integer>comparingByValue()
                    .thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder()))).map(Map.Entry::getKey).orElse("");
            list.add(map("name", file.substring(0, file.length() - 5), "url", (tls ? "https://" : "http://") + host + "/banks/" + encode(file),
                    "count", qs.size(), "subject", subject, "description", qs.size() + " 道题"));
        }
        return map("banks", list);
    }

    // ------------------------------------------------------------------ HTTP helpers

    static final Map<String, String> TYPES_BY_EXT = Map.of("mp4", "video/mp4", "webm", "video/webm", "mp3", "audio/mpeg",
            "wav", "audio/wav", "png", "image/png", "jpg", "image/jpeg", "json", "application/json; charset=utf-8",
            "txt", "text/plain; charset=utf-8", "pdf", "application/pdf", "apk", "application/vnd.android.package-archive");

    /** Streams a file with Content-Length; honours a single "Range: bytes=a-b" (video players ask for it). */
    static void sendFile(HttpExchange ex, Path f) throws IOException {
        String name = f.getFileName().toString(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        long size = Files.size(f), from = 0, to = size - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", TYPES_BY_EXT.getOrDefault(ext, "application/octet-stream"));
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) from = Math.max(0, size - Long.parseLong(m.group(2)));      // "bytes=-N": the last N
            else from = Long.parseLong(m.group(1));
            if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || from > to) { h.set("Content-Range", "bytes */" + size); ex.sendResponseHeaders(416, -1); return; }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long len = size == 0 ? 0 : to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) { h.set("Content-Length", String.valueOf(len)); ex.sendResponseHeaders(code, -1); return; }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (long left = len, n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) out.write(buf, 0, (int) n);
        }
    }

    static void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(o).getBytes(UTF_8));
    }
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static Map<String, Object> bodyObject(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (body.isBlank()) throw new Fail(400, "empty body");
        if (!(Json.parse(body) instanceof Map<?, ?> m)) throw new Fail(400, "body must be a JSON object");
        @SuppressWarnings("unchecked") Map<String, Object> obj = (Map<String, Object>) m;
        return obj;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), UTF_8); } catch (IllegalArgumentException e) { throw new Fail(400, "bad URL encoding"); }
    }
    static String encode(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }
    /**
     * Errors carry only message, while OpenAI error objects also have type, param and code fields.
     */
    static Map<String, Object> err(String message) { return map("error", map("message", message)); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Text of a JSON value: "" for null, lists joined with commas, whole numbers without ".0". */
    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof List<?> l) return l.stream().map(StandIn::str).collect(Collectors.joining(","));
        if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf(d.longValue());
        return o.toString();
    }

    static Integer toInt(Object o) {
        if (o instanceof Number n) return n.intValue();
        try { return o == null ? null : Integer.valueOf(o.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    // ------------------------------------------------------------------ a small JSON reader and writer

    static final class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        /** Map, List, String, Long, Double, Boolean or null; Fail(400) on malformed input. */
        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.bad("trailing characters");
            return v;
        }

        Fail bad(String what) { return new Fail(400, "malformed JSON at offset " + i + ": " + what); }
        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }
        void expect(char c) { if (!eat(c)) throw bad("expected '" + c + "'"); }
        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw bad("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (!eat('"')) throw bad("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (!eat(']')) { do l.add(value()); while (eat(',')); expect(']'); }
                return l;
            }
            if (c == '"') { i++; return string(); }
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) { i = start; throw bad("unexpected character '" + c + "'"); }
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {            // called just after the opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw bad("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = i < s.length() ? s.charAt(i++) : ' ';
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'b', 'f', 'n', 'r', 't' -> b.append("\b\f\n\r\t".charAt("bfnrt".indexOf(e)));
                    case 'u' -> {
                        if (i + 4 > s.length() || !s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) throw bad("bad \\u escape");
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> throw bad("bad escape");
                }
            }
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        static void write(StringBuilder b, Object o) {
            int n = 0;
            if (o == null) b.append("null");
            else if (o instanceof Map<?, ?> m) {
                b.append('{');
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    quote(b.append(n++ > 0 ? "," : ""), String.valueOf(e.getKey()));
                    write(b.append(':'), e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                for (Object x : l) write(b.append(n++ > 0 ? "," : ""), x);
                b.append(']');
            } else if (o instanceof Double d) b.append(d.isNaN() || d.isInfinite() ? "null" : str(d));
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else quote(b, o.toString());
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"', '\\' -> b.append('\\').append(c);
                    case '\n' -> b.append("\\n");
                    case '\t' -> b.append("\\t");
                    default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            b.append('"');
        }
    }
}
