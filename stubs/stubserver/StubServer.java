/*
 * StubServer: a small working replacement for the app's PHP server, which can't be had.
 * Implements the app's server protocol as the app's parsing code reads it (../shared/SERVER-PROTOCOL.md).
 * JDK only. State lives in memory (loaded from stubs/seed.txt, or -Dstubserver.seed=...);
 * every reply is computed from that state. Always answers HTTP 200; failures are codes in the body.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    // ------------------------------------------------------------------ model (§2)

    static class User {
        int id; String mail, pass, sur, name, ksur, kname, sex, birth, pref, about, news = "0", photo;
        int[] prv = {1, 1, 1, 1};              // sex, birthday, prefecture, about: 1-4, 4 = hidden from others
        String[] flags = {"0", "0", "0"};      // training, event, link
    }
    static class Pic { int id; String ext = "jpg"; String thumb() { return "upload/" + id + "_sq_s." + ext; } }
    static class Cmt { int no, author; String text; LocalDateTime time; List<Integer> likes = new ArrayList<>(); List<Pic> pics = new ArrayList<>(); }
    static class Diary {
        int id, owner; String date = "", title = "", content = "", other = "";
        String[] dis = {"", "", "", ""}, tm = {"", "", "", ""};
        List<Pic> pics = new ArrayList<>(); List<Integer> likes = new ArrayList<>(); List<Cmt> cmts = new ArrayList<>();
    }
    static class Team { int id, privacy, admin; String name, pref, avatar, desc; List<Integer> members = new ArrayList<>(), pending = new ArrayList<>(); }
    static class Post {
        int id, team, no, author; String text = "", mail = ""; boolean event; LocalDateTime time;
        List<Pic> pics = new ArrayList<>(); List<Integer> likes = new ArrayList<>(), parts = new ArrayList<>(); List<Cmt> cmts = new ArrayList<>();
    }
    static class Thr { int id, a, b; }
    static class Msg { int id, thread, from, to; String text; LocalDateTime time; boolean read; List<Pic> pics = new ArrayList<>(); }

    Map<Integer, User> users; Set<String> friends; List<int[]> requests; Map<Integer, String[]> tokens;
    Map<Integer, Thr> threads; List<Msg> msgs; Map<Integer, Diary> diaries; Map<Integer, Team> teams; Map<Integer, Post> posts;
    Map<String, byte[]> files; List<String[]> invites, pushes, errors;
    int nextPic, nextMsg, nextThr, nextPost;
    /** Upload ids are never reused, not even after reset(), as a real server names each upload anew. */
    int nextUpload = 100000;

    // ------------------------------------------------------------------ lifecycle

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path seed;

    private StubServer(int port) throws IOException {
        seed = Path.of(System.getProperty("stubserver.seed", "stubs/seed.txt"));
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) throws IOException { return new StubServer(port); }
    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    /** Reload the seed: state back to fresh. */
    public synchronized void reset() {
        users = new TreeMap<>(); friends = new HashSet<>(); requests = new ArrayList<>(); tokens = new HashMap<>();
        threads = new TreeMap<>(); msgs = new ArrayList<>(); diaries = new TreeMap<>(); teams = new TreeMap<>(); posts = new TreeMap<>();
        files = new HashMap<>(); invites = new ArrayList<>(); pushes = new ArrayList<>(); errors = new ArrayList<>();
        nextPic = 1; nextMsg = 1; nextThr = 1; nextPost = 1;
        try { loadSeed(Files.readAllLines(seed, UTF_8)); } catch (IOException e) { throw new RuntimeException("seed " + seed.toAbsolutePath(), e); }
    }

    // ------------------------------------------------------------------ seed (format documented in seed.txt)

    private void loadSeed(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> {
                    User u = new User(); u.id = n(f[1]); u.mail = f[2]; u.pass = f[3]; u.sur = clean(f[4]); u.name = clean(f[5]);
                    u.ksur = clean(f[6]); u.kname = clean(f[7]); u.sex = f[8]; u.birth = f[9]; u.pref = clean(f[10]); u.about = f[11];
                    u.news = f[12]; String[] p = f[13].split(","); for (int i = 0; i < 4; i++) u.prv[i] = n(p[i]);
                    u.flags = f[14].split(","); u.photo = f[15].isEmpty() ? "noimage.jpg" : f[15];
                    users.put(u.id, u);
                }
                case "friend" -> friends.add(key(n(f[1]), n(f[2])));
                case "request" -> requests.add(new int[]{n(f[1]), n(f[2])});
                case "team" -> {
                    Team t = new Team(); t.id = n(f[1]); t.name = clean(f[2]); t.pref = clean(f[3]); t.avatar = f[4]; t.privacy = n(f[5]);
                    t.admin = n(f[6]); t.members = ids(f[7]); t.pending = ids(f[8]); t.desc = f[9];
                    if (!t.members.contains(t.admin)) t.members.add(0, t.admin);
                    teams.put(t.id, t);
                }
                case "diary" -> {
                    Diary d = new Diary(); d.id = n(f[1]); d.owner = n(f[2]); d.date = day(f[3]).format(D); d.title = f[4]; d.content = f[5];
                    d.other = f[6]; d.dis = Arrays.copyOf(f[7].split(",", -1), 4); d.tm = Arrays.copyOf(f[8].split(",", -1), 4);
                    for (int i = 0; i < 4; i++) { if (d.dis[i] == null) d.dis[i] = ""; if (d.tm[i] == null) d.tm[i] = ""; } d.pics = seedPics(f[9]); d.likes = ids(f[10]);
                    diaries.put(d.id, d);
                }
                case "dcomment" -> {
                    Diary d = diaries.get(n(f[1]));
                    d.cmts.add(cmt(d.cmts, n(f[2]), f[5], at(f[3], f[4]), ids(f[6]), seedPics(f[7])));
                }
                case "post" -> {
                    Post p = new Post(); p.id = n(f[1]); p.team = n(f[2]); p.author = n(f[3]); p.time = at(f[4], f[5]); p.event = f[6].equals("1");
                    p.text = f[7]; p.pics = seedPics(f[8]); p.likes = ids(f[9]); p.parts = ids(f[10]); p.no = nextPostNo(p.team);
                    posts.put(p.id, p); nextPost = Math.max(nextPost, p.id + 1);
                }
                case "pcomment" -> {
                    Post p = posts.get(n(f[1]));
                    p.cmts.add(cmt(p.cmts, n(f[2]), f[5], at(f[3], f[4]), ids(f[6]), seedPics(f[7])));
                }
                case "message" -> {
                    Msg m = addMsg(n(f[1]), n(f[2]), f[6], at(f[3], f[4]));
                    m.read = f[5].equals("1");
                }
                default -> throw new IllegalArgumentException("seed line: " + line);
            }
        }
    }

    private List<Pic> seedPics(String count) {
        List<Pic> l = new ArrayList<>();
        for (int i = count.isEmpty() ? 0 : n(count); i > 0; i--) { Pic p = new Pic(); p.id = nextPic++; l.add(p); }
        return l;
    }
    private static LocalDate day(String s) {
        if (s.equals("today")) return LocalDate.now();
        if (s.startsWith("-")) return LocalDate.now().minusDays(n(s.substring(1)));
        return LocalDate.parse(s, D);
    }
    private static LocalDateTime at(String day, String hhmm) { return day(day).atTime(LocalTime.parse(hhmm)); }
    private static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isBlank()) l.add(n(x.trim()));
        return l;
    }

    // ------------------------------------------------------------------ helpers

    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy/MM/dd"), HM = DateTimeFormatter.ofPattern("HH:mm"),
            DHM = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), DHMS = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    static int n(String s) { return Integer.parseInt(s.trim()); }
    static String key(int a, int b) { return Math.min(a, b) + "-" + Math.max(a, b); }
    /** §1.6: names, team names and prefectures never carry '&' or '<'. */
    static String clean(String s) { return s.replace("&", "\uff06").replace("<", "\uff1c"); }
    static List<Object> L(Object... a) { return new ArrayList<>(Arrays.asList(a)); }
    static String b(boolean x) { return x ? "1" : "0"; }

    boolean isFriend(int a, int b) { return a != b && friends.contains(key(a, b)); }
    List<User> friendsOf(int v) { return users.values().stream().filter(u -> isFriend(v, u.id)).collect(Collectors.toList()); }
    List<User> common(int a, int b) { return users.values().stream().filter(u -> isFriend(a, u.id) && isFriend(b, u.id)).collect(Collectors.toList()); }
    String dn(int id) { User u = users.get(id); return u == null ? "" : u.sur + " " + u.name; }
    String avatar(int id) { User u = users.get(id); return "../images/myphoto/" + (u == null ? "noimage.jpg" : u.photo); }
    static List<Object> thumbs(List<Pic> pics) { List<Object> l = new ArrayList<>(); for (Pic p : pics) l.add("../" + p.thumb()); return l; }
    boolean member(Team t, int v) { return t != null && t.members.contains(v); }

    /** §1.7 like / participation texts for viewer v. */
    String countText(List<Integer> ids, int v, boolean event) {
        List<Integer> others = ids.stream().filter(i -> i != v).collect(Collectors.toList());
        int k = others.size();
        String nm = k > 0 ? dn(others.get(k - 1)) : "", pp = k == 1 ? "person" : "people";
        if (ids.contains(v)) {
            if (k == 0) return event ? "\u266aYou are participating" : "\u266aYou like this";
            return "\u266aYou and " + k + " more " + pp + (event ? " are participating" : " like this");
        }
        if (k == 0) return "";
        if (k == 1) return nm.matches(".*\\d.*") ? "\u266a1 person " + (event ? "is participating" : "likes this") : "\u266a" + nm + (event ? " is participating" : " likes this");
        return "\u266a" + k + " people " + (event ? "are participating" : "like this");
    }
    String nameField(List<Integer> ids, int v) {
        List<Integer> others = ids.stream().filter(i -> i != v).collect(Collectors.toList());
        return others.isEmpty() ? "" : dn(others.get(others.size() - 1));
    }
    static String commentLikeText(int total) { return total == 0 ? "" : "\u266a" + total + " " + (total == 1 ? "person" : "people") + " like this"; }

    static <T> List<T> page(List<T> l, int offset, int count) {
        offset = Math.max(0, offset); if (count < 0) count = l.size();
        return offset >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(offset, Math.min(l.size(), offset + count)));
    }

    Pic store(Req r) {
        if (r.file == null) return null;
        Pic p = new Pic(); p.id = nextUpload++;
        String fn = r.fileName == null ? "" : r.fileName;
        String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "") : "";
        p.ext = ext.isEmpty() ? "jpg" : ext;
        files.put(p.thumb(), r.file); files.put("upload/" + p.id + "." + p.ext, r.file);
        return p;
    }
    Cmt cmt(List<Cmt> list, int author, String text, LocalDateTime time, List<Integer> likes, List<Pic> pics) {
        Cmt c = new Cmt(); c.no = list.stream().mapToInt(x -> x.no).max().orElse(0) + 1; c.author = author; c.text = text; c.time = time;
        c.likes = likes; c.pics = pics; return c;
    }
    int nextPostNo(int team) { return posts.values().stream().filter(p -> p.team == team).mapToInt(p -> p.no).max().orElse(0) + 1; }
    Thr thread(int a, int b, boolean create) {
        for (Thr t : threads.values()) if ((t.a == a && t.b == b) || (t.a == b && t.b == a)) return t;
        if (!create) return null;
        Thr t = new Thr(); t.id = nextThr++; t.a = a; t.b = b; threads.put(t.id, t); return t;
    }
    Msg addMsg(int from, int to, String text, LocalDateTime time) {
        Msg m = new Msg(); m.id = nextMsg++; m.thread = thread(from, to, true).id; m.from = from; m.to = to; m.text = text; m.time = time;
        msgs.add(m); return m;
    }

    // ------------------------------------------------------------------ JSON (every scalar a string; non-ASCII as \\uXXXX)

    static String json(Object o) { StringBuilder sb = new StringBuilder(); json(sb, o); return sb.toString(); }
    static void json(StringBuilder sb, Object o) {
        if (o instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); json(sb, l.get(i)); }
            sb.append(']');
            return;
        }
        sb.append('"');
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    // ------------------------------------------------------------------ HTTP (§1.1, §1.2, §1.5)

    static class Req {
        Map<String, String> f = new HashMap<>(); String fileName; byte[] file;
        String p(String k) { String v = f.get(k); return v == null || v.equals("null") ? "" : v; }
        int i(String k) { try { return Integer.parseInt(p(k).trim()); } catch (NumberFormatException e) { return -1; } }
        boolean has(String k) { return f.containsKey(k); }
    }

    static Req parse(String contentType, byte[] body) {
        Req r = new Req();
        String s = new String(body, ISO_8859_1);
        String ct = contentType == null ? "" : contentType;
        String boundary = null;
        int bi = ct.toLowerCase().indexOf("boundary=");
        if (ct.toLowerCase().contains("multipart") && bi >= 0) boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        else if (s.startsWith("--") && s.contains("\r\n")) boundary = s.substring(2, s.indexOf("\r\n"));
        if (boundary == null) {                                   // form: name=value&..., bare name = ""
            for (String kv : s.trim().split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                r.f.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
            return r;
        }
        String delim = "--" + boundary;                           // lenient multipart: closing delimiter optional
        String[] segs = s.split(java.util.regex.Pattern.quote(delim), -1);
        for (int i = 1; i < segs.length; i++) {
            String seg = segs[i];
            if (seg.startsWith("--")) break;
            if (seg.startsWith("\r\n")) seg = seg.substring(2);
            int he = seg.indexOf("\r\n\r\n");
            if (he < 0) continue;
            String head = seg.substring(0, he), val = seg.substring(he + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            String name = attr(head, "name"), fn = attr(head, "filename");
            if (fn != null) { r.fileName = fn; r.file = val.getBytes(ISO_8859_1); }
            else if (name != null) r.f.put(name, new String(val.getBytes(ISO_8859_1), UTF_8));
        }
        return r;
    }
    static String attr(String head, String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
    static String dec(String s) { try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; } }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            List<String> segs = new ArrayList<>();
            for (String x : ex.getRequestURI().getPath().split("/")) if (!x.isEmpty() && !x.equals(".") && !x.equals("..")) segs.add(x);
            String path = String.join("/", segs), name = segs.isEmpty() ? "" : segs.get(segs.size() - 1);
            if (!ex.getRequestMethod().equals("POST")) { get(ex, path, name); return; }
            String out;
            try {
                Req r = parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                synchronized (this) { out = dispatch(name, r); }
            } catch (Exception e) { e.printStackTrace(); out = "1"; }
            send(ex, "text/plain; charset=UTF-8", out.getBytes(UTF_8));
        }
    }
    private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private void get(HttpExchange ex, String path, String name) throws IOException {
        if (name.equals("toiphone_event_schedule.html")) {
            String q = ex.getRequestURI().getRawQuery(), id = "";
            if (q != null) for (String kv : q.split("&")) if (kv.startsWith("id=")) id = dec(kv.substring(3));
            String html;
            synchronized (this) { html = eventPage(id); }
            send(ex, "text/html; charset=UTF-8", html.getBytes(UTF_8));
            return;
        }
        byte[] b;
        synchronized (this) { b = files.get(path); }
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        if (b != null) { send(ex, "image/" + (ext.equals("jpg") ? "jpeg" : ext), b); return; }
        if (path.startsWith("images/") || path.startsWith("upload/") || ext.matches("jpe?g|png|gif|bmp")) {
            send(ex, "image/png", placeholder(path)); return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(404, -1);
    }

    private static final Map<Integer, byte[]> PLACEHOLDERS = new HashMap<>();
    /** A small solid-colour PNG (colour from the path) for stored paths without a file. */
    static synchronized byte[] placeholder(String path) {
        int rgb = 0x406080 | (path.hashCode() & 0x3f3f3f);
        return PLACEHOLDERS.computeIfAbsent(rgb, c -> {
            try {
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c);
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", bo);
                return bo.toByteArray();
            } catch (IOException e) { throw new RuntimeException(e); }
        });
    }

    // ------------------------------------------------------------------ dispatch (§3, §4)

    private String dispatch(String name, Req r) {
        return switch (name) {
            // 3.1
            case "toiphone_get_userinfo.php" -> login(r);
            case "toiphone_get_name.php" -> dn(r.i("user_id"));
            case "toiphone_unread_message_count.php" -> "" + msgs.stream().filter(m -> m.to == r.i("user_id") && !m.read).count();
            case "toandroid_token_verify.php" -> { String[] t = tokens.get(r.i("user_id")); yield t != null && t[0].equals(r.p("device_token")) ? "0" : "1"; }
            case "toiphone_device_token.php" -> { if (!users.containsKey(r.i("user_id"))) yield "1"; tokens.put(r.i("user_id"), new String[]{r.p("device_token"), r.p("device_flg")}); yield "0"; }
            case "toiphone_delete_device_token2.php" -> { tokens.remove(r.i("user_id")); yield "0"; }
            case "toiphone_push_2.php" -> { pushes.add(new String[]{r.p("user_id"), r.p("message_tx"), LocalDateTime.now().format(DHMS)}); yield "0"; }
            case "toiphone_error_report.php" -> { errors.add(new String[]{r.p("error_txt"), r.p("terminalflg"), LocalDateTime.now().format(DHMS)}); yield "0"; }
            // 3.2
            case "toiphone_mytraining_data.php" -> totals(r.i("userid"));
            case "toiphone_get_mytraining_2.php" -> r.has("trainingid") ? oneDiary(r) : history(r);
            case "toiphoneimg_download_thumbnail.php" -> thumbnail(r);
            case "toiphone_upd_training.php" -> saveDiary(r, diaries.get(r.i("trainingid")));
            case "toiphone_reg_training.php" -> saveDiary(r, null);
            case "toiphoneimg_upload2.php", "toiphone_reg_training_pic.php" -> imageup(r);
            // 3.3
            case "toiphone_mypagetraining_3.php" -> feed(r);
            case "toiphone_training_like.php" -> diaryLike(r, false);
            case "toiphone_training_comment_like.php" -> diaryLike(r, true);
            case "toiphone_training_comment.php" -> diaryComment(r, r.p("commenttx"), null, r.i("bbsno"));
            case "toiphone_training_upload2.php" -> r.file == null ? "1" : diaryComment(r, r.p("comment"), store(r), r.i("bbsno"));
            // 3.4
            case "toiphone_friend.php" -> friendList(r.i("userid"), friendsOf(r.i("userid")), true);
            // read by ListFriendsMain's request mode as the friend list, so with its field "userid"
            case "toiphone_friend_receive.php" -> friendList(r.i("userid"), requests.stream().filter(q -> q[1] == r.i("userid"))
                    .map(q -> users.get(q[0])).filter(Objects::nonNull).collect(Collectors.toList()), true);
            case "toiphone_friend_name.php" -> friendList(r.i("user_id"), common(r.i("user_id"), r.i("f_user_id")), false);
            case "toiphone_friend_search_2.php" -> search(r);
            case "toiphone_frienddata_2.php" -> profile(r.i("userid"), r.i("f_user_id"));
            case "toiphone_friend_invite.php" -> invite(r);
            case "toiphone_friend_request_ok.php" -> acceptRequest(r);
            // 3.5
            case "toiphone_message_3.php" -> inbox(r);
            case "toiphone_message_detail_2.php" -> conversation(r);
            case "toiphone_message_send2.php" -> sendMessage(r);
            case "toiphone_message_reply2.php" -> replyMessage(r);
            // 3.6
            case "toiphone_team_3.php" -> teamList(r.i("user_id"));
            case "toiphone_team_join.php" -> joinTeam(r.i("user_id"), teams.get(r.i("group_id")));
            case "toiphone_team_leave2.php" -> leaveTeam(r.i("user_id"), teams.get(r.i("group_id")));
            // 3.7
            case "toiphone_team_bbs4.php" -> board(r);
            case "toiphone_team_bbs_like.php" -> bbsLike(r, true);
            case "toiphone_team_bbs_likeDel.php" -> bbsLike(r, false);
            case "toiphone_team_bbs_join.php" -> bbsJoin(r, true);
            case "toiphone_team_bbs_joinDel.php" -> bbsJoin(r, false);
            case "toiphone_team_bbs_comment.php", "toiphone_team_bbs_commentFile.php" -> bbsComment(r);
            case "toiphone_pick_one_bbs.php" -> pickOne(r);
            case "toiphone_team_bbs_write2.php" -> newPost(r);
            case "toiphone_team_bbs_edit_write.php", "toiphone_team_bbs_edit_file3.php" -> editPost(r, true);
            case "toiphone_team_bbs_edit_file2.php" -> editPost(r, false);
            case "toiphone_get_bbs_file.php" -> pictIds(r);
            case "toiphone_team_bbs_edit_delFile.php" -> delPict(r);
            case "toiphone_team_bbs_edit_del.php" -> delPost(r);
            // 3.8
            case "toiphone_get_prvst.php" -> getPrivacy(users.get(r.i("userid")));
            case "toiphone_upd_prvst.php" -> updPrivacy(r, users.get(r.i("user_id")));
            case "toiphone_get_account.php" -> { User u = users.get(r.i("userid")); yield u == null ? "1" : "0," + dn(u.id) + ";;;;" + u.mail + ";;;;"; }
            case "toiphone_upd_account2.php" -> updAccount(r, users.get(r.i("user_id")));
            case "toiphone_get_user.php" -> { User u = users.get(r.i("userid")); yield u == null ? "1" : json(L(u.about, u.sex, u.birth, u.pref, u.news)); }
            case "toiphone_upd_user.php" -> updUser(r, users.get(r.i("user_id")));
            case "toiphone_get_myphoto.php" -> { User u = users.get(r.i("userid")); yield u == null ? "1" : "0," + u.id + ";;;;" + u.photo + ";;;;"; }
            case "toiphone_upd_myphoto2.php" -> setPhoto(r);
            case "toiphone_delete_account2.php" -> deleteAccount(r);
            default -> "1";
        };
    }

    // ------------------------------------------------------------------ 3.1

    String login(Req r) {
        for (User u : users.values())
            if (u.mail.equalsIgnoreCase(r.p("mailaddresstx").trim()) && u.pass.equals(r.p("password"))) return "0;;;" + u.id;
        return "1";
    }

    // ------------------------------------------------------------------ 3.2 own diaries

    static double num(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }
    static long secs(String s) {
        try {
            String[] a = s.trim().split(":"); long t = 0;
            if (a.length < 2 || a.length > 3) return 0;
            for (String x : a) t = t * 60 + Long.parseLong(x.trim());
            return t;
        } catch (Exception e) { return 0; }
    }
    static LocalDate date(String s) {
        try { String[] a = s.trim().split("[/-]"); return LocalDate.of(n(a[0]), n(a[1]), n(a[2])); } catch (Exception e) { return null; }
    }

    String totals(int v) {
        LocalDate today = LocalDate.now(), mon = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), sun = mon.plusDays(6);
        List<LocalDate[]> ranges = List.of(
                new LocalDate[]{today.withDayOfYear(1), today.with(TemporalAdjusters.lastDayOfYear())},
                new LocalDate[]{today.withDayOfMonth(1), today.with(TemporalAdjusters.lastDayOfMonth())},
                new LocalDate[]{mon, sun});
        List<String> blocks = new ArrayList<>();
        for (LocalDate[] rg : ranges) {
            double[] d = new double[5]; long[] t = new long[5];
            for (Diary x : diaries.values()) {
                LocalDate dt = date(x.date);
                if (x.owner != v || dt == null || dt.isBefore(rg[0]) || dt.isAfter(rg[1])) continue;
                for (int i = 0; i < 4; i++) { d[i] += num(x.dis[i]); t[i] += secs(x.tm[i]); d[4] += num(x.dis[i]); t[4] += secs(x.tm[i]); }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++)
                sb.append(String.format(Locale.ROOT, "%.2f;%d:%02d:%02d;", d[i], t[i] / 3600, t[i] / 60 % 60, t[i] % 60));
            blocks.add(sb.toString());
        }
        return String.join(",", blocks);
    }

    static final Comparator<Diary> NEWEST = Comparator.comparing((Diary d) -> d.date).thenComparingInt(d -> d.id).reversed();

    String history(Req r) {
        int v = r.i("userid");
        String prefix = "";
        if (r.p("firstsearchflg").equals("0")) {
            prefix = r.p("trainingyear").trim();
            String m = r.p("trainingmonth").trim();
            if (!m.isEmpty()) prefix += "/" + (m.length() == 1 ? "0" + m : m);
        }
        List<Object> rows = new ArrayList<>();
        for (Diary d : diaries.values().stream().sorted(NEWEST).collect(Collectors.toList()))
            if (d.owner == v && d.date.startsWith(prefix)) rows.add(L(d.id, d.date, d.title));
        return rows.isEmpty() ? json(L("1", "0", L())) : json(L("0", rows.size(), rows));
    }

    String oneDiary(Req r) {
        Diary d = diaries.get(r.i("trainingid"));
        if (d == null || d.owner != r.i("userid")) return json(L("1", L()));
        return json(L("0", L(d.date, d.title, d.content, d.other, d.dis[0], d.dis[1], d.dis[2], d.dis[3], d.tm[0], d.tm[1], d.tm[2], d.tm[3])));
    }

    String thumbnail(Req r) {
        Diary d = diaries.get(r.i("trainingid"));
        if (d == null || d.owner != r.i("userid") || d.pics.isEmpty()) return "0";
        StringBuilder sb = new StringBuilder(d.pics.size() + ",");
        for (Pic p : d.pics) sb.append("../").append(p.thumb()).append(',');
        return sb.toString();
    }

    /** update() when d is given, postDiary() (§4) when null. */
    String saveDiary(Req r, Diary d) {
        int v = r.i("userid");
        String title = r.p("trainingttl").trim();
        if (!users.containsKey(v) || title.isEmpty()) return "1";
        boolean isNew = d == null;
        if (isNew) {
            d = new Diary(); d.owner = v;
            d.id = Math.max(1000, diaries.keySet().stream().mapToInt(i -> i).max().orElse(1000)) + 1;
            if (d.id > 9999) return "1";
        } else if (d.owner != v) return "1";
        d.date = r.p("trainingdate").trim(); d.title = title; d.content = r.p("trainingdet"); d.other = r.p("othernam");
        d.dis = new String[]{r.p("swimdis"), r.p("bikedis"), r.p("rundis"), r.p("otherdis")};
        d.tm = new String[]{r.p("swimtm"), r.p("biketm"), r.p("runtm"), r.p("othertm")};
        if (isNew) { if (d.date.isEmpty()) d.date = LocalDate.now().format(D); diaries.put(d.id, d); return "0," + d.id; }
        return "0";
    }

    String imageup(Req r) {
        Diary d = diaries.get(r.i("trainingid"));
        if (d == null || d.owner != r.i("userid") || r.file == null) return "1";
        d.pics.add(store(r));
        return "0";
    }

    // ------------------------------------------------------------------ 3.3 diary feed

    String feed(Req r) {
        int v = r.i("userid");
        List<Diary> all = diaries.values().stream().filter(d -> d.owner == v || isFriend(v, d.owner)).sorted(NEWEST).collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Diary d : page(all, r.i("pagenum"), r.i("maxnum"))) {
            List<Object> cs = new ArrayList<>();
            for (Cmt c : d.cmts)
                cs.add(L(c.no, c.author, dn(c.author), avatar(c.author), c.text, c.time.format(DHM), b(c.likes.contains(v)),
                        commentLikeText(c.likes.size()), c.pics.size(), thumbs(c.pics)));
            rows.add(L(d.owner, dn(d.owner), avatar(d.owner), d.id, d.date, d.title, d.content, d.dis[0], d.dis[1], d.dis[2], d.dis[3],
                    d.tm[0], d.tm[1], d.tm[2], d.tm[3], d.pics.size(), thumbs(d.pics), b(d.likes.contains(v)), nameField(d.likes, v),
                    countText(d.likes, v, false), d.id, d.cmts.size(), cs));
        }
        // Past the last diary an empty body: the app reads "[]" plus its added "\n" as a page.
        return rows.isEmpty() && r.i("pagenum") > 0 ? "" : json(rows);
    }

    Diary diaryByBbs(Req r) { Diary d = diaries.get(r.i("bbsid")); return d != null ? d : diaries.get(r.i("trainingid")); }

    String diaryLike(Req r, boolean comment) {
        int v = r.i("userid");
        Diary d = diaryByBbs(r);
        if (d == null || !users.containsKey(v)) return "1";
        List<Integer> likes = d.likes;
        if (comment) {
            Cmt c = d.cmts.stream().filter(x -> x.no == r.i("group_id")).findFirst().orElse(null);
            if (c == null) return "1";
            likes = c.likes;
        }
        likes.remove(Integer.valueOf(v));
        if (r.p("likeflg").trim().equals("0")) likes.add(v);
        return "0";
    }

    /** trainingComment() (pic == null) and trainingPicUp() (pic given). */
    String diaryComment(Req r, String text, Pic pic, int no) {
        int v = r.i("userid");
        Diary d = diaryByBbs(r);
        if (d == null || !users.containsKey(v) || (d.owner != v && !isFriend(v, d.owner))) return "1";
        if (r.p("updflg").trim().equals("1")) {
            Cmt c = d.cmts.stream().filter(x -> x.no == no && x.author == v).findFirst().orElse(null);
            if (c == null) return "1";
            if (pic == null || !text.isBlank()) c.text = text;
            if (pic != null) c.pics.add(pic);
            return "0";
        }
        Cmt c = cmt(d.cmts, v, text, LocalDateTime.now(), new ArrayList<>(), new ArrayList<>());
        if (c.no > 99) return "1";
        if (pic != null) c.pics.add(pic);
        d.cmts.add(c);
        return "0";
    }

    // ------------------------------------------------------------------ 3.4 friends

    /** getFriendInfo (withRelation: "0;;;" field + common count) and getComFriend formats. */
    String friendList(int v, List<User> list, boolean withRelation) {
        list.sort(Comparator.comparing((User u) -> u.sur).thenComparing(u -> u.name));
        StringBuilder sb = new StringBuilder(list.size() + ",");
        for (int i = 0; i < list.size(); i++) {
            User u = list.get(i);
            if (i > 0) sb.append(',');
            sb.append(u.id).append(";;;").append(u.sur).append(";;;").append(u.name).append(";;;");
            if (withRelation) sb.append("0;;;");
            sb.append(avatar(u.id)).append(";;;");
            if (withRelation) sb.append(common(v, u.id).size()).append(";;;");
        }
        return sb.toString();
    }

    String search(Req r) {
        int v = r.i("user_id");
        String q = r.p("search_tx").trim().toLowerCase();
        List<Object> rows = new ArrayList<>();
        if (q.isEmpty()) return "[]";
        for (User u : users.values()) {
            if (u.id == v) continue;
            String hay = String.join("\n", u.sur, u.name, u.ksur, u.kname, u.sur + u.name, u.sur + " " + u.name).toLowerCase();
            if (!hay.contains(q)) continue;
            rows.add(L(u.id, u.sur, u.name, "", u.prv[2] == 4 ? "" : u.pref, u.prv[3] == 4 ? "" : u.about, avatar(u.id),
                    u.prv[2], u.prv[3], common(v, u.id).size(), b(isFriend(v, u.id))));
        }
        return json(rows);
    }

    String profile(int v, int owner) {
        User u = users.get(owner);
        if (u == null) return "[]";
        boolean self = v == owner;
        List<Object> ts = new ArrayList<>();
        for (Team t : teams.values()) {
            String st = t.admin == owner ? "1" : t.members.contains(owner) ? "2" : t.pending.contains(owner) ? "3" : null;
            if (st == null || (t.privacy == 3 && !self && !member(t, v))) continue;
            ts.add(L(t.id, t.name, st));
        }
        return json(L(u.id, u.sur, u.name, avatar(u.id), "", "", "",
                u.prv[0], u.prv[0] == 4 && !self ? "" : u.sex, u.prv[1], u.prv[1] == 4 && !self ? "" : u.birth,
                u.prv[2], u.prv[2] == 4 && !self ? "" : u.pref, u.prv[3], u.prv[3] == 4 && !self ? "" : u.about,
                "", "", "", "", ts.size(), ts));
    }

    String invite(Req r) {
        List<String> addrs = new ArrayList<>();
        for (String k : new String[]{"mailaddress1", "mailaddress2"}) if (!r.p(k).isBlank()) addrs.add(r.p(k).trim());
        for (String a : addrs) for (User u : users.values()) if (u.mail.equalsIgnoreCase(a)) return "2";
        addrs.removeIf(a -> !a.contains("@"));
        if (addrs.isEmpty()) return "1";
        for (String a : addrs) invites.add(new String[]{r.p("userId"), a, r.p("letterTx"), LocalDateTime.now().format(DHMS)});
        return "0";
    }

    String acceptRequest(Req r) {
        int v = r.i("user_id"), from = r.i("req_user_id");
        if (!requests.removeIf(q -> q[0] == from && q[1] == v) || !users.containsKey(from)) return "1";
        friends.add(key(v, from));
        if (!r.p("req_message").isBlank()) addMsg(v, from, r.p("req_message"), LocalDateTime.now());
        return "0";
    }

    // ------------------------------------------------------------------ 3.5 messages

    String inbox(Req r) {
        int v = r.i("userid");
        List<Object[]> list = new ArrayList<>();                    // {thread, latest msg}
        for (Thr t : threads.values()) {
            if (t.a != v && t.b != v) continue;
            msgs.stream().filter(m -> m.thread == t.id).max(Comparator.comparing((Msg m) -> m.time).thenComparingInt(m -> m.id))
                    .ifPresent(m -> list.add(new Object[]{t, m}));
        }
        list.sort(Comparator.comparing((Object[] o) -> ((Msg) o[1]).time).thenComparingInt(o -> ((Msg) o[1]).id).reversed());
        List<Object> rows = new ArrayList<>();
        for (Object[] o : page(list, r.i("page_num"), r.i("max_num"))) {
            Thr t = (Thr) o[0]; Msg m = (Msg) o[1]; int partner = t.a == v ? t.b : t.a;
            boolean unread = msgs.stream().anyMatch(x -> x.thread == t.id && x.to == v && !x.read);
            rows.add(L(t.id, partner, dn(partner), avatar(partner), m.text, m.time.format(DHMS), m.time.format(DHM),
                    unread ? "1" : " ", b(m.from == v), b(!m.pics.isEmpty())));
        }
        return json(rows);
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
    }

    String conversation(Req r) {
        int v = r.i("user_id");
        Thr t = threads.get(r.i("message_id"));
        if (t == null || (t.a != v && t.b != v)) return "[]";
        int partner = t.a == v ? t.b : t.a;
        List<Msg> list = msgs.stream().filter(m -> m.thread == t.id)
                .sorted(Comparator.comparing((Msg m) -> m.time).thenComparingInt(m -> m.id).reversed()).collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Msg m : page(list, r.i("page_num"), r.i("max_num")))
            rows.add(L(partner, m.id, m.from, dn(m.from), avatar(m.from), html(m.text), m.time.format(DHMS), m.time.format(DHM),
                    b(m.from == v), m.pics.size(), thumbs(m.pics)));
        for (Msg m : list) if (m.to == v) m.read = true;
        // Past the last message an empty body: the app reads "[]" plus its added "\n" as a page.
        return rows.isEmpty() && r.i("page_num") > 0 ? "" : json(rows);
    }

    String sendMessage(Req r) {
        int v = r.i("user_id"), to = r.i("m_user_id");
        if (!users.containsKey(v) || !users.containsKey(to) || to == v || (r.p("message_tx").isBlank() && r.file == null)) return "1";
        Msg m = addMsg(v, to, r.p("message_tx"), LocalDateTime.now());
        Pic p = store(r); if (p != null) m.pics.add(p);
        return "0";
    }

    String replyMessage(Req r) {
        int v = r.i("user_id");
        Thr t = threads.get(r.i("message_id"));
        if (t == null || (t.a != v && t.b != v) || (r.p("message_tx").isBlank() && r.file == null)) return "1";
        Msg m = addMsg(v, t.a == v ? t.b : t.a, r.p("message_tx"), LocalDateTime.now());
        Pic p = store(r); if (p != null) m.pics.add(p);
        return "0";
    }

    // ------------------------------------------------------------------ 3.6 teams

    String teamList(int v) {
        List<Object> rows = new ArrayList<>();
        for (Team t : teams.values()) {
            if (t.privacy == 3 && !member(t, v)) continue;
            rows.add(L(t.id, t.name, t.pref, "../images/team/" + t.avatar, t.desc, b(t.admin == v), b(member(t, v)),
                    member(t, v) ? "0" : t.pending.contains(v) ? "1" : "2", t.privacy));
        }
        rows.add(0, L("0", rows.size()));
        return json(rows);
    }

    String joinTeam(int v, Team t) {
        if (t == null || !users.containsKey(v)) return "1";
        if (member(t, v)) return "0";
        if (t.privacy == 1) { t.pending.remove(Integer.valueOf(v)); t.members.add(v); return "0"; }
        if (t.privacy == 2) { if (!t.pending.contains(v)) t.pending.add(v); return "0"; }
        return "1";
    }

    String leaveTeam(int v, Team t) {
        if (t == null || t.admin == v) return "1";
        t.members.remove(Integer.valueOf(v)); t.pending.remove(Integer.valueOf(v));
        return "0";
    }

    // ------------------------------------------------------------------ 3.7 team board

    List<Object> header(Team t, int v) { return L(t.id, t.name, t.pref, t.privacy, b(member(t, v)), b(t.admin == v)); }

    List<Object> postRow(Post p, int v) {
        List<Object> cs = new ArrayList<>();
        for (Cmt c : p.cmts)
            cs.add(L(c.no, c.author, dn(c.author), avatar(c.author), c.text, c.time.format(DHM), b(c.likes.contains(v)),
                    commentLikeText(c.likes.size()), c.pics.size(), json(thumbs(c.pics))));
        return L(p.id, p.no, p.author, dn(p.author), avatar(p.author), p.text, b(p.event), p.time.format(D), p.time.format(HM),
                p.pics.size(), json(thumbs(p.pics)), "0", "[]", b(p.likes.contains(v)), nameField(p.likes, v), countText(p.likes, v, false),
                b(p.parts.contains(v)), p.event ? nameField(p.parts, v) : "", p.event ? countText(p.parts, v, true) : "", p.cmts.size(), json(cs));
    }

    static final Comparator<Post> NEWEST_POST = Comparator.comparing((Post p) -> p.time).thenComparingInt(p -> p.id).reversed();

    String board(Req r) {
        int v = r.i("user_id");
        Team t = teams.get(r.i("group_id"));
        if (t == null) return json(L(L(r.p("group_id"), "", "", "0", "0", "0")));
        List<Object> out = L(header(t, v));
        if (t.privacy == 1 || member(t, v)) {
            List<Post> ps = posts.values().stream().filter(p -> p.team == t.id).sorted(NEWEST_POST).collect(Collectors.toList());
            for (Post p : page(ps, r.i("page_nr"), r.i("max_num"))) out.add(postRow(p, v));
        }
        return json(out);
    }

    /** The post named by bbs_id, if V is a member of its team. */
    Post memberPost(Req r) {
        Post p = posts.get(r.i("bbs_id"));
        return p != null && member(teams.get(p.team), r.i("user_id")) ? p : null;
    }

    String bbsLike(Req r, boolean add) {
        Post p = memberPost(r);
        if (p == null) return "1";
        List<Integer> likes = p.likes;
        int no = r.i("bbs_no");
        if (no > 0) {
            Cmt c = p.cmts.stream().filter(x -> x.no == no).findFirst().orElse(null);
            if (c == null) return "1";
            likes = c.likes;
        }
        int v = r.i("user_id");
        likes.remove(Integer.valueOf(v));
        if (add) likes.add(v);
        return "0";
    }

    String bbsJoin(Req r, boolean add) {
        Post p = memberPost(r);
        if (p == null || !p.event) return "1";
        int v = r.i("user_id");
        p.parts.remove(Integer.valueOf(v));
        if (add) p.parts.add(v);
        return "0";
    }

    /** postCommentBbs() and postPicBBS() (with the picture). */
    String bbsComment(Req r) {
        Post p = memberPost(r);
        String text = r.p("comment_re_tx");
        if (p == null || (text.isBlank() && r.file == null)) return "1";
        Cmt c = cmt(p.cmts, r.i("user_id"), text, LocalDateTime.now(), new ArrayList<>(), new ArrayList<>());
        Pic pic = store(r); if (pic != null) c.pics.add(pic);
        p.cmts.add(c);
        return "0";
    }

    String pickOne(Req r) {
        Post p = posts.get(r.i("bbs_id"));
        int v = r.i("user_id");
        if (p == null) return "[]";
        Team t = teams.get(p.team);
        if (t.privacy != 1 && !member(t, v)) return "[]";
        List<Object> flat = header(t, v);
        flat.addAll(postRow(p, v));
        return json(flat);
    }

    String newPost(Req r) {
        int v = r.i("user_id");
        Team t = teams.get(r.i("group_id"));
        if (!member(t, v) || (r.p("comment_tx").isBlank() && r.file == null)) return "1";
        Post p = new Post(); p.id = nextPost++; p.team = t.id; p.no = nextPostNo(t.id); p.author = v; p.text = r.p("comment_tx");
        p.event = r.p("join_flg").trim().equals("1"); p.mail = r.p("mail_flg"); p.time = LocalDateTime.now();
        Pic pic = store(r); if (pic != null) p.pics.add(pic);
        posts.put(p.id, p);
        return "0";
    }

    /** editCommentBBS / editPicBBS (setText) and editPicCBBS (picture only); bbs_no > 0 selects a comment. */
    String editPost(Req r, boolean setText) {
        int v = r.i("user_id"), no = r.i("bbs_no");
        Post p = posts.get(r.i("bbs_id"));
        if (p == null) return "1";
        Pic pic = store(r);
        if (no > 0) {
            Cmt c = p.cmts.stream().filter(x -> x.no == no && x.author == v).findFirst().orElse(null);
            if (c == null) return "1";
            if (setText && r.has("comment_tx")) c.text = r.p("comment_tx");
            if (pic != null) c.pics.add(pic);
            return "0";
        }
        if (p.author != v || !setText) return "1";
        p.text = r.p("comment_tx");
        p.event = r.p("join_flg").trim().equals("1");
        if (pic != null) p.pics.add(pic);
        return "0";
    }

    List<Pic> picsOf(Req r) {
        Post p = posts.get(r.i("bbs_id"));
        if (p == null) return null;
        if (r.i("bbs_no") <= 0) return p.pics;
        return p.cmts.stream().filter(c -> c.no == r.i("bbs_no")).findFirst().map(c -> c.pics).orElse(null);
    }

    String pictIds(Req r) {
        List<Pic> l = picsOf(r);
        return l == null ? "" : l.stream().map(p -> p.id + ",").collect(Collectors.joining());
    }

    String delPict(Req r) {
        Post p = posts.get(r.i("bbs_id"));
        List<Pic> l = picsOf(r);
        int v = r.i("user_id");
        if (p == null || l == null) return "1";
        boolean own = r.i("bbs_no") <= 0 ? p.author == v : p.cmts.stream().anyMatch(c -> c.no == r.i("bbs_no") && c.author == v);
        return own && l.removeIf(x -> x.id == r.i("bbs_file_id")) ? "0" : "1";
    }

    String delPost(Req r) {
        Post p = posts.get(r.i("bbs_id"));
        if (p == null || p.author != r.i("user_id")) return "1";
        posts.remove(p.id);
        return "0";
    }

    /** §4 getEventUrl(tid): the team's event posts with date and participant count. An id that names
     *  no team (More passes none) gets the search page: the event posts of every public team, with its name. */
    String eventPage(String id) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Events</title></head><body>");
        Team t = null;
        try { t = teams.get(n(id)); } catch (Exception ignored) { }
        sb.append("<h1>").append(t == null ? "Events" : html(t.name)).append("</h1><ul>");
        Team only = t;
        posts.values().stream().filter(p -> p.event && (only != null ? p.team == only.id : teams.containsKey(p.team) && teams.get(p.team).privacy == 1))
                .sorted(NEWEST_POST).forEach(p -> {
                    sb.append("<li>");
                    if (only == null) sb.append("<span class=\"team\">").append(html(teams.get(p.team).name)).append("</span> ");
                    sb.append("<span class=\"date\">").append(p.time.format(DHM)).append("</span> <span class=\"text\">").append(html(p.text))
                            .append("</span> <span class=\"count\">").append(p.parts.size()).append(p.parts.size() == 1 ? " participant" : " participants")
                            .append("</span></li>");
                });
        return sb.append("</ul></body></html>").toString();
    }

    // ------------------------------------------------------------------ 3.8 settings

    String getPrivacy(User u) {
        if (u == null) return "1";
        StringBuilder sb = new StringBuilder("0,");
        for (int p : u.prv) sb.append(p).append(";;;;");
        for (String f : u.flags) sb.append(f).append(";;;;");
        return sb.toString();
    }

    String updPrivacy(Req r, User u) {
        if (u == null) return "1";
        int[] prv = new int[4];
        String[] k = {"prvst_sex", "prvst_birthday", "prvst_prefecture", "prvst_personal"}, fk = {"prvst_training", "prvst_event", "link_event_flg"};
        for (int i = 0; i < 4; i++) { prv[i] = r.i(k[i]); if (prv[i] < 1 || prv[i] > 4) return "1"; }
        String[] flags = new String[3];
        for (int i = 0; i < 3; i++) { flags[i] = r.p(fk[i]).trim(); if (!flags[i].matches("[01]")) return "1"; }
        u.prv = prv; u.flags = flags;
        return "0";
    }

    String updAccount(Req r, User u) {
        if (u == null) return "1";
        if (!u.pass.equals(r.p("oldpass").trim())) return "2";
        String mail = r.p("mailaddress_tx").trim();
        for (User o : users.values()) if (o != u && o.mail.equalsIgnoreCase(mail)) return "1";
        String s;
        if (!(s = r.p("name1_tx").trim()).isEmpty()) u.sur = clean(s);
        if (!(s = r.p("name2_tx").trim()).isEmpty()) u.name = clean(s);
        if (!(s = r.p("namekana1_tx").trim()).isEmpty()) u.ksur = clean(s);
        if (!(s = r.p("namekana2_tx").trim()).isEmpty()) u.kname = clean(s);
        if (!mail.isEmpty()) u.mail = mail;
        if (!(s = r.p("password").trim()).isEmpty()) u.pass = s;
        return "0";
    }

    String updUser(Req r, User u) {
        if (u == null) return "1";
        u.about = r.p("personal_tx"); u.sex = r.p("sex"); u.birth = r.p("birthday"); u.pref = clean(r.p("prefecture_tx"));
        u.news = r.p("mlmaga_flg").trim().equals("1") ? "1" : "0";
        return "0";
    }

    /** §4 setUserPic(): stored as images/myphoto/{file} for getUserPic. */
    String setPhoto(Req r) {
        User u = users.get(r.has("userid") ? r.i("userid") : r.i("user_id"));
        Pic p = store(r);
        if (u == null || p == null) return "1";
        u.photo = "u" + u.id + "_" + p.id + "." + p.ext;
        files.put("images/myphoto/" + u.photo, files.get(p.thumb()));
        return "0";
    }

    String deleteAccount(Req r) {
        int v = r.i("user_id");
        User u = users.get(v);
        if (u == null) return "1";
        if (!u.pass.equals(r.p("password"))) return "2";
        users.remove(v);
        friends.removeIf(k -> k.startsWith(v + "-") || k.endsWith("-" + v));
        requests.removeIf(q -> q[0] == v || q[1] == v);
        tokens.remove(v);
        threads.values().removeIf(t -> t.a == v || t.b == v);
        msgs.removeIf(m -> !threads.containsKey(m.thread));
        diaries.values().removeIf(d -> d.owner == v);
        for (Diary d : diaries.values()) { d.likes.removeIf(i -> i == v); d.cmts.removeIf(c -> c.author == v); d.cmts.forEach(c -> c.likes.removeIf(i -> i == v)); }
        teams.values().removeIf(t -> t.admin == v);
        for (Team t : teams.values()) { t.members.removeIf(i -> i == v); t.pending.removeIf(i -> i == v); }
        posts.values().removeIf(p -> p.author == v || !teams.containsKey(p.team));
        for (Post p : posts.values()) {
            p.likes.removeIf(i -> i == v); p.parts.removeIf(i -> i == v); p.cmts.removeIf(c -> c.author == v);
            p.cmts.forEach(c -> c.likes.removeIf(i -> i == v));
        }
        return "0";
    }
}
