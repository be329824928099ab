/*
 * Stand-in for the school e-classroom backend, for tests and local runs: the endpoints and the
 * in-memory state behind them. Every answer is computed from the seed (stubs/backend/seed.json)
 * plus the request and what earlier requests stored.
 */
package backend;

import backend.BackendServer.Req;
import backend.BackendServer.Res;
import com.google.gson.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String[] ID_KEYS = {"curriculumid", "liveid", "manualid", "workid", "floder", "resourceid"};

    private final String self;
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();

    // seed
    private final List<JsonObject> units, users, lessonsLive, lessonsRec, resourceList, reviewTemplates;
    private final Map<String, JsonObject> lives = new LinkedHashMap<>(), recs = new LinkedHashMap<>(), resources = new LinkedHashMap<>();
    private final JsonObject options, recordTemplate;

    // state
    private final List<JsonObject> notes, comments, favourites, plays;
    private final Map<String, JsonObject> marks = new HashMap<>();       // user|template -> {resourceid, scores, sum, remark}
    private final Set<String> assessed = new HashSet<>();                // resource|template that got marks
    private final Map<String, JsonObject> tabs = new LinkedHashMap<>();  // resource|user -> {templateid, scores}
    private final Map<String, String> sessions = new HashMap<>();        // JSESSIONID -> loginname
    private int seq = 100;

    Api(File dataDir, String self) {
        this.self = self;
        this.files = new File(dataDir, "files");
        String text;
        try {
            text = Files.readString(new File(dataDir, "seed.json").toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text = text.replace("{self}", self);
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, LocalDate.now().plusDays(days).toString());
        }
        m.appendTail(sb);
        JsonObject seed = JsonParser.parseString(sb.toString()).getAsJsonObject();
        units = list(seed, "units");
        users = list(seed, "users");
        lessonsLive = list(seed, "lives");
        lessonsRec = list(seed, "records");
        resourceList = list(seed, "resources");
        reviewTemplates = list(seed, "reviewTemplates");
        options = seed.getAsJsonObject("options");
        recordTemplate = seed.getAsJsonObject("recordTemplate");
        for (JsonObject l : lessonsLive) lives.put(str(l, "id"), l);
        for (JsonObject r : lessonsRec) recs.put(str(r, "floder"), r);
        for (JsonObject r : resourceList) resources.put(str(r, "id"), r);
        notes = list(seed, "notes");
        comments = list(seed, "comments");
        favourites = list(seed, "favourites");
        plays = list(seed, "plays");
        for (JsonObject p : plays) {
            p.addProperty("id", ++seq);
            p.addProperty("time", epoch(str(p, "recordTime")));
        }
        for (List<JsonObject> l : List.of(notes, comments, favourites))
            for (JsonObject x : l) seq = Math.max(seq, x.get("id").getAsInt());
        registerRoutes();
    }

    private void registerRoutes() {
        String gw = "/study/gateway/", mgw = "/study/mobile/gateway/", rest = "/study/rest/curriculumDetails/";
        routes.put(gw + "unitCode", this::unitCode);
        routes.put(mgw + "appLogin", this::appLogin);
        routes.put(gw + "unitList", this::unitList);
        routes.put(gw + "liveList", this::liveList);
        routes.put(gw + "execList", this::execList);
        routes.put("/study/mobile/execList", this::mobileExecList);
        routes.put("/study/mobile/liveList", this::mobileLiveList);
        routes.put(gw + "detail", this::detail);
        routes.put(gw + "collectionRecord", this::collectionRecord);
        routes.put(mgw + "collectSubject", this::collectSubject);
        routes.put(mgw + "updateVideoTime", this::updateVideoTime);
        routes.put(gw + "selectCurriculumDetails", r -> details(firstNonEmpty(lessonKey(r.obj()), r.p("id"))));
        routes.put(gw + "selectNoteByWhere", r -> notesOf(r.obj(), true));
        routes.put(rest + "addNote", r -> addLessonNote(r.obj()));
        routes.put(rest + "updateNote", r -> o("id", editNote(r.p("id"), r.p("content")) ? "1" : "0"));
        routes.put(rest + "deleteNote", r -> o("id", deleteNote(r.p("id")) ? "1" : "0"));
        routes.put(gw + "getComment", r -> commentPage(r.obj(), false));
        routes.put(gw + "selectCommentCount", this::commentCount);
        routes.put(rest + "addComment", this::restAddComment);
        routes.put(gw + "selectReviewDetails", this::reviewThemes);
        routes.put(gw + "selectReviewOptiondetail", this::reviewItems);
        routes.put(rest + "savetReviewDetails", this::saveReview);
        routes.put(gw + "selectRecordDetails", this::recordDetails);
        routes.put(rest + "savetRecordDetails", this::saveRecord);
        routes.put(mgw + "getPhoneourseDetail", this::phoneCourseDetail);
        routes.put(mgw + "selectNoteByWhere", r -> notesOf(r.obj(), true));
        routes.put(mgw + "addNote", r -> addLessonNote(r.obj()));
        routes.put(mgw + "getComment", r -> commentPage(r.obj(), true));
        routes.put(mgw + "addComment", this::mobileAddComment);
        routes.put("/study/mobile/playRecord", this::playRecord);
        routes.put(gw + "collectionsList", this::collectionsList);
        routes.put(gw + "deleteCollectAll", this::deleteCollectAll);
        routes.put("/study/mobile/latestPlay", this::latestPlay);
        routes.put("/study/user/modifyPassword", this::modifyPassword);
        routes.put(gw + "shareResourcesList", this::shareResources);
        routes.put(gw + "getGrade", r -> o("isSuccess", "1", "data", options.get("grade")));
        routes.put(gw + "getSubject", r -> o("isSuccess", "1", "data", options.get("subject")));
        routes.put(gw + "getType", r -> o("isSuccess", "1", "data", options.get("type")));
        routes.put(gw + "getSchool", r -> o("isSuccess", "1", "data", options.get("school")));
        routes.put(gw + "getSourceData", this::sourceData);
        routes.put(gw + "getNotes", this::shareNotes);
        routes.put(gw + "addNote", this::shareAddNote);
        routes.put(gw + "editNote", r -> o("id", editNote(r.p("id"), r.p("content")) ? "0" : "1"));
        routes.put(gw + "delNote", r -> o("id", deleteNote(r.p("id")) ? "0" : "1"));
        routes.put(gw + "getComments", this::shareComments);
        routes.put(gw + "addComment", this::shareAddComment);
        routes.put(gw + "delComment", this::shareDelComment);
        routes.put(mgw + "getMobileCourseDetail", this::sharePage);
        routes.put("/ssdfx/course_detail.html", this::sharePage);
    }

    Object dispatch(Req r) {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        synchronized (this) {
            if (path.startsWith("/study/files/")) return file(path.substring("/study/files/".length()));
            if (path.startsWith("/live/")) return liveStream(path.substring(6));
            Function<Req, Object> f = routes.get(path);
            if (f == null) return new Res(404, JSON, "{\"isSuccess\":\"0\",\"error\":\"unknown path\"}".getBytes(StandardCharsets.UTF_8));
            return f.apply(r);
        }
    }

    // ================================================================ 1-2 address, login, units

    private Object unitCode(Req r) {
        String url = trimSlash(r.p("url", ""));
        for (JsonObject u : units)
            if (!str(u, "parentCode").isEmpty() && trimSlash(str(u, "url")).equalsIgnoreCase(url))
                return o("success", "0", "code", str(u, "code"));
        return o("success", "1");
    }

    private Object appLogin(Req r) {
        JsonObject u = user(r.p("username"));
        if (u == null || !str(u, "password").equals(r.p("password")) || !str(u, "code").equals(r.p("code")))
            return o("success", "1", "message", "用户名或密码错误");
        String sid = token(16);
        sessions.put(sid, str(u, "loginname"));
        JsonObject school = unit(str(u, "code"));
        JsonObject region = unit(str(school, "parentCode"));
        Res res = Res.of(o("success", "0", "name", str(u, "name"), "loginname", str(u, "loginname"),
                "schoolName", str(u, "schoolName"), "pictureURL", self + str(u, "pictureURL"), "code", str(u, "code"),
                "deptName", str(u, "deptName"), "parentCode", str(school, "parentCode"),
                "parentName", region == null ? "" : str(region, "name")));
        res.cookies.add("JSESSIONID=" + sid + "; Path=/");
        res.cookies.add("rememberMe=" + token(24) + "; Path=/");
        res.cookies.add("visitor=visitor_" + token(6) + "; Path=/");
        return res;
    }

    private Object unitList(Req r) {
        JsonArray out = new JsonArray();
        JsonObject u = unit(r.p("code", ""));
        if (u == null) return out;
        String root = str(u, "parentCode").isEmpty() ? str(u, "code") : str(u, "parentCode");
        for (JsonObject x : units)
            if (str(x, "code").equals(root) || str(x, "parentCode").equals(root))
                out.add(o("name", str(x, "name"), "code", str(x, "code"), "parentCode", str(x, "parentCode"),
                        "url", str(x, "url"), "info", str(x, "info")));
        return out;
    }

    // ================================================================ 3-5 lesson lists

    private Object liveList(Req r) {
        String code = r.p("code", ""), name = r.p("name", "");
        List<JsonObject> rows = filter(lessonsLive, l -> inScope(str(l, "code"), code)
                && matches(name, l, "subject", "username", "classname", "course"));
        JsonArray data = new JsonArray();
        for (JsonObject l : page(rows, r.p("page"), r.p("pageSize"), 12))
            data.add(o("id", str(l, "id"), "subject", str(l, "subject"), "username", str(l, "username"),
                    "classname", str(l, "classname"), "status", str(l, "status"), "date", str(l, "date"),
                    "starttime", str(l, "starttime"), "endtime", str(l, "endtime"), "liveType", str(l, "liveType"),
                    "code", str(l, "code"), "imageurl", str(l, "imageurl")));
        return o("isSuccess", "1", "total", rows.size(), "data", data);
    }

    private Object execList(Req r) {
        String code = r.p("code", ""), name = r.p("name", "");
        List<JsonObject> rows = filter(lessonsRec, l -> inScope(str(l, "code"), code)
                && matches(name, l, "resourcename", "name", "classname", "subject"));
        JsonArray data = new JsonArray();
        for (JsonObject l : page(rows, r.p("page"), r.p("pageSize"), 12)) data.add(recRow(l));
        return o("isSuccess", "1", "total", rows.size(), "data", data);
    }

    private JsonObject recRow(JsonObject l) {
        String f = str(l, "floder");
        return o("floder", f, "resourcename", str(l, "resourcename"), "name", str(l, "name"),
                "classname", str(l, "classname"), "subject", str(l, "subject"), "timelength", clock(l.get("duration").getAsInt()),
                "num", topComments(f).size(), "watchwatchnum", l.get("watchwatchnum").getAsInt(),
                "uploadPic", str(l, "uploadPic"), "code", str(l, "code"), "transPath", streamUrl(f, firstStream(l)));
    }

    /** §5.1: recorded lessons of the caller's school (all when unknown) plus the caller's plays. */
    private Object mobileExecList(Req r) {
        String login = firstNonEmpty(r.query.get("loginname"), sessionUser(r));
        JsonObject u = user(login);
        String scope = u == null ? "" : str(u, "code"), name = r.p("name", "");
        List<JsonObject> rows = filter(lessonsRec, l -> inScope(str(l, "code"), scope)
                && matches(name, l, "resourcename", "name", "classname", "subject"));
        JsonArray dianbo = new JsonArray();
        for (JsonObject l : page(rows, r.p("page"), r.p("pageSize"), 10)) dianbo.add(recRow(l));
        JsonArray guankan = new JsonArray();
        for (JsonObject p : playsOf(login)) {
            JsonObject l = recs.get(str(p, "resourceid"));
            long dur = l.get("duration").getAsLong() * 1000, pos = p.get("posMs").getAsLong();
            guankan.add(o("id", p.get("id").getAsInt(), "subject", str(l, "subject"), "createdate", p.get("time").getAsLong(),
                    "resourceid", str(l, "floder"), "resourcename", str(l, "resourcename"), "currenttime", dur,
                    "visitor", r.p("visitor"), "playtime", pos, "starttime", pos, "type", "2",
                    "username", str(l, "name"), "sytime", Math.max(0, dur - pos)));
        }
        return o("guankan", o("data", guankan), "dianbo", o("total", String.valueOf(rows.size()), "isSuccess", "1", "data", dianbo));
    }

    /** §5.2: live lessons not yet ended, of the caller's school (all when unknown). */
    private Object mobileLiveList(Req r) {
        JsonObject u = user(firstNonEmpty(r.query.get("loginname"), sessionUser(r)));
        String scope = u == null ? "" : str(u, "code"), name = r.p("name", "");
        List<JsonObject> rows = filter(lessonsLive, l -> !"4".equals(str(l, "status")) && inScope(str(l, "code"), scope)
                && matches(name, l, "subject", "username", "classname", "course"));
        JsonArray data = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject l : page(rows, r.p("page"), r.p("pageSize"), 10))
            data.add(o("username", str(l, "username"), "endtime", str(l, "endtime"), "num", topComments(str(l, "id")).size(),
                    "id", str(l, "id"), "subject", str(l, "subject"), "classname", str(l, "classname"),
                    "status", str(l, "status"), "starttime", str(l, "starttime"),
                    "endtime1", epoch(str(l, "date") + " " + str(l, "endtime")), "watchwatchnum", l.get("watchwatchnum").getAsInt(),
                    "ybfsj", 0, "classnum", 0, "starttime1", epoch(str(l, "date") + " " + str(l, "starttime")),
                    "date", str(l, "date"), "imageurl", str(l, "imageurl"), "currenttime", now));
        return o("zhibo", o("isSuccess", "1", "total", rows.size(), "data", data), "guankan", o("data", new JsonArray()));
    }

    // ================================================================ 6 lesson detail (new)

    private Object detail(Req r) {
        JsonObject b = r.obj();
        String id = lessonKey(b);
        int source = num(str(b, "source"), b.has("floder") ? 2 : 1);
        JsonArray data = new JsonArray();
        if (source == 1 && lives.containsKey(id)) {
            JsonObject l = lives.get(id);
            JsonArray urls = new JsonArray();
            for (JsonElement s : l.getAsJsonArray("streams")) urls.add(self + "/live/" + id + "_" + s.getAsString());
            data.add(o("typedata", "1", "map", urls));
        } else if (source != 1 && recs.containsKey(id)) {
            JsonObject l = recs.get(id);
            bump(l);
            String user = sessionUser(r);
            JsonObject play = user != null ? play(user, id) : null;
            int pos = play == null ? 0 : play.get("posMs").getAsInt();
            JsonObject map = new JsonObject();
            JsonArray streams = l.getAsJsonArray("streams");
            for (int i = 0; i < Math.min(5, streams.size()); i++) {
                JsonArray one = new JsonArray();
                one.add(streamUrl(id, streams.get(i).getAsString()));
                map.add("video" + i, one);
                map.addProperty("video" + i + "times", pos);
            }
            data.add(o("typedata", "2", "map", map));
        }
        return o("isSuccess", "1", "data", data);
    }

    private Object collectionRecord(Req r) {
        String login = firstNonEmpty(r.p("loginname"), sessionUser(r));
        return favourite(login, r.p("resourceid")) != null ? "1" : "0";
    }

    /** §6.3 and §7.6: toggles the favourite of loginname + resourceid. */
    private Object collectSubject(Req r) {
        String login = firstNonEmpty(r.p("loginname"), sessionUser(r)), rid = r.p("resourceid");
        if (login == null || rid == null) return o("id", "0", "content", "参数错误");
        JsonObject f = favourite(login, rid);
        if (f != null) {
            favourites.remove(f);
            return o("id", "1", "content", "取消收藏成功", "collect", "0");
        }
        favourites.add(o("id", ++seq, "loginname", login, "resourceid", rid, "createdate", now(),
                "name", r.p("name"), "url", r.p("url"), "code", r.p("code"), "fromcode", r.p("fromcode")));
        return o("id", "1", "content", "收藏成功", "collect", "1");
    }

    private Object updateVideoTime(Req r) {
        String login = firstNonEmpty(r.p("loginname"), sessionUser(r)), rid = r.p("resourceid");
        if (login == null || rid == null) return o("id", "0");
        recordPlay(login, rid, num(r.p("playtime"), 0), "2");
        return o("id", "1");
    }

    private Object playRecord(Req r) {
        String login = firstNonEmpty(r.p("loginname"), sessionUser(r)), rid = r.p("resourceid");
        if (login == null || rid == null) return o("id", "0");
        recordPlay(login, rid, num(r.p("playtime"), 0) * 1000, firstNonEmpty(r.p("flag"), "2"));
        return o("id", "1");
    }

    private JsonObject details(String id) {
        JsonObject l = lives.get(id), c = recs.get(id), s = resources.get(id);
        if (l != null)
            return o("introduce", str(l, "introduce"), "subject", str(l, "course"), "grade", str(l, "grade"),
                    "name", str(l, "subject"), "type", str(l, "type"), "school", schoolName(str(l, "code")), "author", str(l, "username"));
        if (c != null)
            return o("introduce", str(c, "introduce"), "subject", str(c, "subject"), "grade", str(c, "grade"),
                    "name", str(c, "resourcename"), "type", str(c, "type"), "school", schoolName(str(c, "code")), "author", str(c, "name"));
        if (s != null)
            return o("introduce", str(s, "introduce"), "subject", optionName("subject", str(s, "subject")),
                    "grade", optionName("grade", str(s, "grade")), "name", str(s, "name"),
                    "type", optionName("type", str(s, "type")), "school", schoolName(str(s, "school")), "author", str(s, "author"));
        return o("introduce", "", "subject", "", "grade", "", "name", "", "type", "", "school", "", "author", "");
    }

    // ---------------------------------------------------------------- notes (§6.6, §7.2-7.3, §11.1-11.4)

    private Object notesOf(JsonObject b, boolean paged) {
        JsonObject kw = b.has("keywords") && b.get("keywords").isJsonObject() ? b.getAsJsonObject("keywords") : b;
        String rid = lessonKey(kw), user = str(kw, "userid");
        List<JsonObject> rows = filter(notes, n -> str(n, "resourceid").equals(rid) && str(n, "userid").equals(user));
        Collections.reverse(rows);
        JsonObject pg = b.has("page") && b.get("page").isJsonObject() ? b.getAsJsonObject("page") : new JsonObject();
        List<JsonObject> shown = paged ? page(rows, str(pg, "pageIndex"), str(pg, "pageSize"), 10) : rows;
        JsonArray data = new JsonArray();
        for (JsonObject n : shown) data.add(noteRow(n));
        return o("isSuccess", "1", "total", rows.size(), "data", data);
    }

    private JsonObject noteRow(JsonObject n) {
        return o("id", n.get("id").getAsInt(), "resourceid", str(n, "resourceid"), "content", str(n, "content"),
                "videotime", str(n, "videotime"), "userid", str(n, "userid"), "type", str(n, "type"), "createdate", str(n, "createdate"));
    }

    private Object addLessonNote(JsonObject b) {
        String rid = lessonKey(b), user = str(b, "userid");
        if (rid == null || user == null) return o("id", "0");
        notes.add(o("id", ++seq, "resourceid", rid, "type", firstNonEmpty(str(b, "type"), ""), "userid", user,
                "content", firstNonEmpty(str(b, "content"), ""), "videotime", firstNonEmpty(str(b, "videotime"), ""), "createdate", now()));
        return o("id", "1", "noteid", seq);
    }

    private boolean editNote(String id, String content) {
        JsonObject n = byId(notes, id);
        if (n == null) return false;
        n.addProperty("content", content == null ? "" : content);
        return true;
    }

    private boolean deleteNote(String id) {
        return notes.remove(byId(notes, id));
    }

    private Object shareNotes(Req r) {
        String rid = r.p("id"), user = firstNonEmpty(r.p("loginname"), sessionUser(r));
        JsonArray out = new JsonArray();
        List<JsonObject> rows = filter(notes, n -> str(n, "resourceid").equals(rid) && str(n, "userid").equals(user));
        Collections.reverse(rows);
        for (JsonObject n : rows) out.add(noteRow(n));
        return out;
    }

    private Object shareAddNote(Req r) {
        String rid = r.p("id"), user = firstNonEmpty(r.p("loginname"), sessionUser(r));
        if (rid == null || user == null) return o("id", "1");
        notes.add(o("id", ++seq, "resourceid", rid, "type", r.p("type", "6"), "userid", user, "content", r.p("content", ""),
                "videotime", r.p("videotime", ""), "createdate", now()));
        return o("id", "0", "noteid", seq);
    }

    // ---------------------------------------------------------------- comments (§6.7, §7.4, §11.5-11.7)

    private List<JsonObject> topComments(String rid) {
        List<JsonObject> rows = filter(comments, c -> str(c, "resourceid").equals(rid) && c.get("parentid").getAsInt() == 0);
        Collections.reverse(rows);
        return rows;
    }

    private int rootOf(JsonObject c) {
        while (c.get("parentid").getAsInt() != 0) {
            JsonObject p = byId(comments, str(c, "parentid"));
            if (p == null) break;
            c = p;
        }
        return c.get("id").getAsInt();
    }

    private JsonObject commentRow(JsonObject c, boolean absolutePic, boolean withNodes) {
        JsonObject u = user(str(c, "loginname"));
        String shown = u != null ? str(u, "name") : firstNonEmpty(str(c, "createusername"), str(c, "loginname"));
        String pic = u != null ? str(u, "pictureURL") : "/study/files/avatar.png";
        JsonObject row = o("id", c.get("id").getAsInt(), "resourceid", str(c, "resourceid"), "createuser", shown, "name", shown,
                "loginname", str(c, "loginname"), "createdate", str(c, "createdate"), "parentid", str(c, "parentid"),
                "content", str(c, "content"), "score", str(c, "score"), "type", str(c, "type"),
                "pictureURL", absolutePic ? self + pic : pic);
        if (withNodes) {
            JsonArray nodes = new JsonArray();
            int id = c.get("id").getAsInt();
            for (JsonObject x : comments)
                if (x.get("parentid").getAsInt() != 0 && x != c && rootOf(x) == id) nodes.add(commentRow(x, absolutePic, false));
            row.add("nodes", nodes);
        }
        return row;
    }

    private Object commentPage(JsonObject b, boolean absolutePic) {
        JsonObject kw = b.has("keywords") && b.get("keywords").isJsonObject() ? b.getAsJsonObject("keywords") : b;
        JsonObject pg = b.has("page") && b.get("page").isJsonObject() ? b.getAsJsonObject("page") : new JsonObject();
        List<JsonObject> rows = topComments(firstNonEmpty(str(kw, "resourceid"), lessonKey(kw)));
        JsonArray data = new JsonArray();
        for (JsonObject c : page(rows, str(pg, "pageIndex"), str(pg, "pageSize"), 10)) data.add(commentRow(c, absolutePic, true));
        return o("total", rows.size(), "localCode", str(b, "localCode"), "fromcode", str(b, "localCode"),
                "person", String.valueOf(rows.size()), "data", data);
    }

    private Object commentCount(Req r) {
        List<JsonObject> scored = filter(topComments(lessonKey(r.obj())), c -> c.get("score").getAsInt() > 0);
        double sum = 0;
        for (JsonObject c : scored) sum += c.get("score").getAsInt();
        return o("sumperson", String.valueOf(scored.size()),
                "totalscore", scored.isEmpty() ? "0" : String.valueOf(Math.round(sum / scored.size())));
    }

    private int addComment(String rid, String login, String content, String parent, String score, String type, String extraName) {
        int parentId = num(parent, 0);
        comments.add(o("id", ++seq, "resourceid", rid, "type", type, "parentid", parentId, "loginname", login,
                "createusername", extraName, "content", content == null ? "" : content,
                "score", parentId == 0 ? Math.max(0, Math.min(5, num(score, 0))) : 0, "createdate", now()));
        return seq;
    }

    private Object restAddComment(Req r) {
        String rid = r.p("resourceid"), login = firstNonEmpty(r.p("createusername"), sessionUser(r));
        if (rid == null || login == null) return "0";
        return String.valueOf(addComment(rid, login, r.p("content"), r.p("parentid"), r.p("score"), r.p("type", ""), null));
    }

    private Object mobileAddComment(Req r) {
        String rid = r.p("resourceid"), login = firstNonEmpty(r.p("createuser"), sessionUser(r));
        if (rid == null || login == null) return o("id", "0");
        addComment(rid, login, r.p("content"), r.p("parentid"), r.p("score"), r.p("type", ""), null);
        return o("id", "1");
    }

    private Object shareComments(Req r) {
        JsonArray out = new JsonArray();
        List<JsonObject> rows = topComments(r.p("id", ""));
        for (JsonObject c : rows) out.add(commentRow(c, false, true));
        return o("total", rows.size(), "comments", out);
    }

    private Object shareAddComment(Req r) {
        String rid = r.p("resourceid"), login = firstNonEmpty(r.p("createuser"), sessionUser(r));
        if (rid == null || login == null) return o("id", "1");
        addComment(rid, login, r.p("content"), r.p("parentid"), r.p("score"), r.p("type", "6"), r.p("createusername"));
        return o("id", "0");
    }

    private Object shareDelComment(Req r) {
        JsonObject c = byId(comments, r.p("id"));
        if (c == null) return o("id", "1");
        int id = c.get("id").getAsInt();
        List<JsonObject> gone = filter(comments, x -> x == c || (x.get("parentid").getAsInt() != 0 && rootOf(x) == id));
        comments.removeAll(gone);
        return o("id", "0");
    }

    // ---------------------------------------------------------------- marks (§6.8) and record tabs (§6.9)

    private Object reviewThemes(Req r) {
        String rid = lessonKey(r.obj());
        JsonArray data = new JsonArray();
        for (JsonObject t : reviewTemplates)
            data.add(o("id", str(t, "id"), "name", str(t, "name"), "assess", assessed.contains(rid + "|" + str(t, "id")) ? "1" : "0"));
        return o("ReviewTemplate", o("data", data));
    }

    private Object reviewItems(Req r) {
        String tid = r.p("templateid"), user = firstNonEmpty(r.p("userid"), sessionUser(r));
        JsonObject t = byKey(reviewTemplates, "id", tid), mark = marks.get(user + "|" + tid);
        JsonObject groups = new JsonObject();
        int max = 0;
        if (t != null) {
            for (JsonElement e : t.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                max += num(str(it, "childValue"), 0);
                String pid = str(it, "parentid");
                if (!groups.has(pid)) groups.add(pid, new JsonArray());
                JsonObject row = o("id", str(it, "id"), "childKey", str(it, "childKey"), "childValue", str(it, "childValue"),
                        "parentid", pid, "parentneme", str(it, "parentneme"));
                if (mark != null && mark.getAsJsonObject("scores").has(str(it, "id")))
                    row.addProperty("myScore", str(mark.getAsJsonObject("scores"), str(it, "id")));
                groups.getAsJsonArray(pid).add(row);
            }
        }
        return o("assess", mark != null ? "1" : "0", "score", mark != null ? str(mark, "sum") : "0",
                "sumScore", String.valueOf(max), "remark", mark != null ? str(mark, "remark") : "", "ReviewTemplate", groups);
    }

    private Object saveReview(Req r) {
        JsonObject b = r.obj();
        String tid = str(b, "templateid"), rid = lessonKey(b), user = firstNonEmpty(str(b, "userid"), sessionUser(r));
        if (tid == null || user == null || byKey(reviewTemplates, "id", tid) == null) return "0";
        JsonObject scores = contentScores(b);
        int sum = 0;
        for (Map.Entry<String, JsonElement> e : scores.entrySet()) sum += num(e.getValue().getAsString(), 0);
        marks.put(user + "|" + tid, o("resourceid", rid, "scores", scores, "sum", String.valueOf(sum), "remark", firstNonEmpty(str(b, "remark"), "")));
        assessed.add(rid + "|" + tid);
        return String.valueOf(++seq);
    }

    private JsonObject contentScores(JsonObject b) {
        JsonObject scores = new JsonObject();
        if (b.has("content") && b.get("content").isJsonArray())
            for (JsonElement e : b.getAsJsonArray("content")) {
                if (!e.isJsonObject()) continue;
                String id = str(e.getAsJsonObject(), "id");
                if (id != null) scores.addProperty(id, firstNonEmpty(str(e.getAsJsonObject(), "score"), ""));
            }
        return scores;
    }

    private Object recordDetails(Req r) {
        String rid = lessonKey(r.obj());
        JsonArray content = new JsonArray();
        for (Map.Entry<String, JsonObject> e : tabs.entrySet()) {
            if (!e.getKey().startsWith(rid + "|")) continue;
            String user = e.getKey().substring(rid.length() + 1);
            for (Map.Entry<String, JsonElement> s : e.getValue().getAsJsonObject("scores").entrySet())
                content.add(o("userid", user, "recordtemplateid", str(e.getValue(), "templateid"), "id", s.getKey(), "score", s.getValue().getAsString()));
        }
        return o("templateid", str(recordTemplate, "templateid"), "template", recordTemplate.get("template"), "content", content);
    }

    private Object saveRecord(Req r) {
        JsonObject b = r.obj();
        String rid = lessonKey(b), user = firstNonEmpty(str(b, "userid"), sessionUser(r));
        if (rid == null || user == null) return "0";
        JsonObject entry = tabs.computeIfAbsent(rid + "|" + user, k -> o("scores", new JsonObject()));
        entry.addProperty("templateid", firstNonEmpty(str(b, "recordtemplateid"), str(recordTemplate, "templateid")));
        for (Map.Entry<String, JsonElement> e : contentScores(b).entrySet()) entry.getAsJsonObject("scores").add(e.getKey(), e.getValue());
        return String.valueOf(++seq);
    }

    // ================================================================ 7 old detail

    private Object phoneCourseDetail(Req r) {
        String cid = r.p("curriculumid"), fl = r.p("floder");
        JsonObject out = new JsonObject();
        if (fl != null && recs.containsKey(fl)) {
            JsonObject l = recs.get(fl);
            bump(l);
            String port = self.substring(self.lastIndexOf(':'));
            for (JsonElement s : l.getAsJsonArray("streams"))
                out.addProperty(s.getAsString(), port + "/study/files/" + fl + "/" + s.getAsString() + ".mp4");
            out.addProperty("watchwatchnum", str(l, "watchwatchnum"));
            String user = sessionUser(r);
            out.addProperty("collectflag", user != null && favourite(user, fl) != null ? "1" : "0");
            out.add("classIntroduce", o("imageurl", str(l, "uploadPic"), "username", str(l, "name"),
                    "introduce", str(l, "introduce"), "resourcename", str(l, "resourcename")));
        } else if (cid != null && lives.containsKey(cid)) {
            JsonObject l = lives.get(cid);
            for (JsonElement s : l.getAsJsonArray("streams"))
                out.addProperty(s.getAsString(), self + "/live/" + cid + "_" + s.getAsString());
            out.addProperty("watchwatchnum", str(l, "watchwatchnum"));
            out.add("classIntroduce", o("imageurl", str(l, "imageurl"), "username", str(l, "username"),
                    "introduce", str(l, "introduce"), "resourcename", str(l, "subject")));
        }
        return out;
    }

    // ================================================================ 8 favourites, recent plays

    private Object collectionsList(Req r) {
        String login = firstNonEmpty(r.p("loginname"), sessionUser(r));
        List<JsonObject> rows = filter(favourites, f -> str(f, "loginname").equals(login));
        Collections.reverse(rows);
        JsonArray data = new JsonArray();
        for (JsonObject f : page(rows, r.p("page"), r.p("pageSize"), 10)) data.add(favRow(f));
        return o("total", rows.size(), "data", data);
    }

    private JsonObject favRow(JsonObject f) {
        String rid = str(f, "resourceid"), login = str(f, "loginname");
        JsonObject row = o("id", f.get("id").getAsInt(), "resourceid", rid, "loginname", login, "createdate", str(f, "createdate"),
                "commentNum", topComments(rid).size(), "duration", 0, "playtime", 0, "resouceFlag", "0");
        JsonObject l = recs.get(rid), v = lives.get(rid), s = resources.get(rid);
        if (l != null) {
            JsonObject p = play(login, rid);
            fill(row, "name", str(l, "resourcename"), "courseName", str(l, "resourcename"), "username", str(l, "name"),
                    "deptName", schoolName(str(l, "code")), "floder", rid, "nametype", "Videos", "resouceFlag", "1",
                    "duration", l.get("duration").getAsInt(), "playtime", p == null ? 0 : p.get("posMs").getAsInt() / 1000,
                    "viewNum", str(l, "watchwatchnum"), "picture", str(l, "uploadPic"), "path", streamUrl(rid, firstStream(l)));
        } else if (v != null) {
            fill(row, "name", str(v, "subject"), "courseName", str(v, "subject"), "username", str(v, "username"),
                    "deptName", schoolName(str(v, "code")), "curriculumid", rid, "nametype", "Videos",
                    "viewNum", str(v, "watchwatchnum"), "picture", str(v, "imageurl"));
        } else if (s != null) {
            fill(row, "name", str(s, "name"), "courseName", str(s, "name"), "username", str(s, "createuser"),
                    "deptName", schoolName(str(s, "school")), "nametype", "Pictrue".equals(str(s, "nametype")) ? "Picture" : str(s, "nametype"),
                    "viewNum", str(s, "watchwatchnum"), "picture", str(s, "imageurl"), "path", transPath(s));
        } else {
            fill(row, "name", firstNonEmpty(str(f, "name"), rid), "courseName", firstNonEmpty(str(f, "name"), rid),
                    "username", "", "nametype", "Default", "viewNum", "0");
        }
        return row;
    }

    private Object deleteCollectAll(Req r) {
        List<String> ids = new ArrayList<>();
        if (r.json != null && r.json.isJsonArray()) for (JsonElement e : r.json.getAsJsonArray()) ids.add(e.getAsString());
        else if (r.p("ids") != null) ids.addAll(Arrays.asList(r.p("ids").split(",")));
        if (ids.isEmpty()) return o("id", "0");
        favourites.removeIf(f -> ids.contains(str(f, "id")));
        return o("id", "1");
    }

    private Object latestPlay(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject p : playsOf(sessionUser(r))) {
            JsonObject l = recs.get(str(p, "resourceid"));
            out.add(o("courseName", str(l, "resourcename"), "username", str(l, "name"), "flag", str(p, "flag"),
                    "recordTime", TIME.format(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(p.get("time").getAsLong()), ZoneId.systemDefault())),
                    "floder", str(l, "floder"), "duration", l.get("duration").getAsInt(), "playtime", p.get("posMs").getAsInt() / 1000,
                    "subject", str(l, "subject"), "classname", str(l, "classname")));
        }
        return out;
    }

    // ================================================================ 9 password

    private Object modifyPassword(Req r) {
        JsonObject u = user(firstNonEmpty(r.p("loginname"), sessionUser(r)));
        if (u == null) return o("id", "2", "content", "用户不存在");
        if (!str(u, "password").equals(r.p("oldPassword"))) return o("id", "1", "content", "原密码错误");
        String np = r.p("newPassword", "");
        if (np.isEmpty()) return o("id", "3", "content", "新密码不能为空");
        if (!np.equals(r.p("repPassword"))) return o("id", "4", "content", "两次输入的密码不一致");
        // The new password lives only in this object's in-memory user list, so it lasts until the
        // server is restarted and is never written back to seed.json.
        u.addProperty("password", np);
        return o("id", "6", "content", "密码修改成功");
    }

    // ================================================================ 10-11 shared resources

    private Object shareResources(Req r) {
        JsonObject u = unit(r.p("code", ""));
        String region = u == null ? null : regionOf(str(u, "code"));
        String param = r.p("param", "0-0-0-0-0");
        Predicate<JsonObject> pick;
        if (param.startsWith("n_")) {
            String text = param.substring(2);
            pick = s -> matches(text, s, "name", "createuser");
        } else {
            String[] p = Arrays.copyOf(param.split("-", -1), 5);
            pick = s -> any(p[0], str(s, "grade")) && any(p[1], str(s, "subject")) && any(p[2], str(s, "type")) && any(p[4], str(s, "school"));
        }
        List<JsonObject> rows = filter(resourceList, s -> (region == null || region.equals(regionOf(str(s, "school")))) && pick.test(s));
        JsonArray data = new JsonArray();
        for (JsonObject s : page(rows, r.p("page"), r.p("pageSize"), 12))
            data.add(o("id", s.get("id").getAsInt(), "resource_uuid", str(s, "resource_uuid"), "name", str(s, "name"),
                    "nametype", str(s, "nametype"), "createuser", str(s, "createuser"), "createdate", str(s, "createdate"),
                    "subject", optionName("subject", str(s, "subject")), "grade", optionName("grade", str(s, "grade")),
                    "type", optionName("type", str(s, "type")), "school", schoolName(str(s, "school")),
                    "watchwatchnum", s.get("watchwatchnum").getAsInt(), "imageurl", str(s, "imageurl"), "transPath", transPath(s)));
        return o("isSuccess", "1", "total", rows.size(), "data", data);
    }

    private Object sourceData(Req r) {
        String id = r.p("id", "");
        JsonObject s = resources.get(id);
        if (s != null) {
            bump(s);
            return o("id", s.get("id").getAsInt(), "resource_uuid", str(s, "resource_uuid"), "name", str(s, "name"),
                    "nametype", str(s, "nametype"), "createuser", str(s, "createuser"), "createdate", str(s, "createdate"),
                    "subject", optionName("subject", str(s, "subject")), "grade", optionName("grade", str(s, "grade")),
                    "type", optionName("type", str(s, "type")), "school", schoolName(str(s, "school")),
                    "introduce", str(s, "introduce"), "author", str(s, "author"), "watchwatchnum", s.get("watchwatchnum").getAsInt(),
                    "downloadnum", s.has("downloadnum") ? s.get("downloadnum").getAsInt() : 0,
                    "transPath", transPath(s), "imageurl", str(s, "imageurl"), "localCode", r.p("localCode"));
        }
        JsonObject l = recs.get(id), v = lives.get(id);
        if (l == null && v == null) return o("isSuccess", "0", "id", id);
        JsonObject d = details(id);
        JsonObject src = l != null ? l : v;
        return o("id", id, "name", str(d, "name"), "nametype", "Videos", "createuser", str(d, "author"),
                "createdate", l != null ? str(l, "recorddate") : str(v, "date"), "subject", str(d, "subject"), "grade", str(d, "grade"),
                "type", str(d, "type"), "school", str(d, "school"), "introduce", str(d, "introduce"), "author", str(d, "author"),
                "watchwatchnum", src.get("watchwatchnum").getAsInt(),
                "transPath", l != null ? streamUrl(id, firstStream(l)) : "", "imageurl", self + (l != null ? str(l, "uploadPic") : str(v, "imageurl")));
    }

    // ================================================================ files and share pages

    private Object file(String rel) {
        File f;
        if (rel.startsWith("res/")) {
            String uuid = rel.substring(4).replaceFirst("\\.[^.]*$", "");
            JsonObject s = byKey(resourceList, "resource_uuid", uuid);
            if (s == null || str(s, "file").isEmpty()) return notFound();
            s.addProperty("downloadnum", (s.has("downloadnum") ? s.get("downloadnum").getAsInt() : 0) + 1);
            f = new File(files, str(s, "file"));
        } else if (rel.contains("/") && recs.containsKey(rel.substring(0, rel.indexOf('/'))) && rel.endsWith(".mp4")) {
            // Every stream file of any known recorded lesson is served from the one sample.mp4,
            // whatever the lesson or stream name.
            f = new File(files, "sample.mp4");
        } else {
            if (rel.contains("..")) return notFound();
            f = new File(files, rel);
        }
        if (!f.isFile()) return notFound();
        try {
            String n = f.getName().toLowerCase(Locale.ROOT);
            String type = n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf"
                    : n.endsWith(".txt") ? "text/plain;charset=UTF-8" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return new Res(200, type, Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return notFound();
        }
    }

    private Object liveStream(String name) {
        int us = name.lastIndexOf('_');
        if (us < 0 || !lives.containsKey(name.substring(0, us))) return notFound();
        // For a known live lesson this answers with one line of text naming the stream, never
        // video data.
        return "live stream placeholder: " + name;
    }

    private Object sharePage(Req r) {
        String id = firstNonEmpty(r.p("curriculumid"), r.p("floder"));
        JsonObject d = details(id);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(d, "name") + "</title></head><body><h1>"
                + str(d, "name") + "</h1><p>" + str(d, "author") + " · " + str(d, "school") + "</p><p>" + str(d, "introduce") + "</p></body></html>";
        return new Res(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Res notFound() {
        return new Res(404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================ state helpers

    private JsonObject favourite(String login, String rid) {
        for (JsonObject f : favourites) if (str(f, "loginname").equals(login) && str(f, "resourceid").equals(rid)) return f;
        return null;
    }

    private void recordPlay(String login, String rid, int posMs, String flag) {
        plays.remove(play(login, rid));
        plays.add(o("id", ++seq, "loginname", login, "resourceid", rid, "posMs", Math.max(0, posMs), "flag", flag,
                "time", System.currentTimeMillis()));
    }

    private JsonObject play(String login, String rid) {
        for (JsonObject p : plays) if (str(p, "loginname").equals(login) && str(p, "resourceid").equals(rid)) return p;
        return null;
    }

    /** The user's plays of recorded lessons, newest first. */
    private List<JsonObject> playsOf(String login) {
        List<JsonObject> rows = filter(plays, p -> str(p, "loginname").equals(login) && recs.containsKey(str(p, "resourceid")));
        rows.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        return rows;
    }

    private String sessionUser(Req r) {
        String sid = r.cookies.get("JSESSIONID");
        return sid == null ? null : sessions.get(sid);
    }

    private JsonObject user(String login) {
        return login == null ? null : byKey(users, "loginname", login);
    }

    private JsonObject unit(String code) {
        return code == null ? null : byKey(units, "code", code);
    }

    private String regionOf(String code) {
        JsonObject u = unit(code);
        return u == null ? code : str(u, "parentCode").isEmpty() ? code : str(u, "parentCode");
    }

    /** True when the item's school is the given unit or lies under it ("" = everything). */
    private boolean inScope(String itemCode, String code) {
        if (code == null || code.isEmpty()) return true;
        JsonObject u = unit(itemCode);
        return itemCode.equals(code) || (u != null && code.equals(str(u, "parentCode")));
    }

    private String schoolName(String code) {
        JsonObject u = unit(code);
        return u == null ? "" : str(u, "name");
    }

    private String optionName(String kind, String value) {
        for (JsonElement e : options.getAsJsonArray(kind))
            if (value != null && value.equals(str(e.getAsJsonObject(), "value"))) return str(e.getAsJsonObject(), "name");
        return value == null ? "" : value;
    }

    private String streamUrl(String floder, String stream) {
        return stream == null ? "" : self + "/study/files/" + floder + "/" + stream + ".mp4";
    }

    private static String firstStream(JsonObject l) {
        JsonArray a = l.getAsJsonArray("streams");
        return a.size() == 0 ? null : a.get(0).getAsString();
    }

    private String transPath(JsonObject s) {
        String file = str(s, "file");
        return file.isEmpty() ? "" : self + "/study/files/res/" + str(s, "resource_uuid") + file.substring(file.lastIndexOf('.'));
    }

    private static void bump(JsonObject o) {
        o.addProperty("watchwatchnum", o.get("watchwatchnum").getAsInt() + 1);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    // ================================================================ generic helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return j;
    }

    private static void fill(JsonObject target, Object... kv) {
        for (Map.Entry<String, JsonElement> e : o(kv).entrySet()) target.add(e.getKey(), e.getValue());
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> filter(List<JsonObject> all, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : all) if (p.test(x)) out.add(x);
        return out;
    }

    private static JsonObject byKey(List<JsonObject> all, String key, String value) {
        for (JsonObject x : all) if (value != null && value.equals(str(x, key))) return x;
        return null;
    }

    private static JsonObject byId(List<JsonObject> all, String id) {
        return byKey(all, "id", id == null ? null : String.valueOf(num(id, -1)));
    }

    /** 1-based page of the list; bad or missing values fall back to page 1 / the default size. */
    private static <T> List<T> page(List<T> all, String page, String size, int defSize) {
        int p = Math.max(1, num(page, 1)), s = num(size, defSize);
        if (s <= 0) s = defSize;
        long from = (long) (p - 1) * s;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + s)));
    }

    private static boolean matches(String text, JsonObject o, String... keys) {
        if (text == null || text.trim().isEmpty()) return true;
        String t = text.trim().toLowerCase(Locale.ROOT);
        for (String k : keys) {
            String v = str(o, k);
            if (v != null && v.toLowerCase(Locale.ROOT).contains(t)) return true;
        }
        return false;
    }

    private static boolean any(String filter, String value) {
        return filter == null || filter.isEmpty() || "0".equals(filter) || filter.equals(value);
    }

    private static String lessonKey(JsonObject b) {
        for (String k : ID_KEYS) {
            String v = str(b, k);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    static int num(String s, int def) {
        if (s == null) return def;
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String firstNonEmpty(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }

    private static String trimSlash(String s) {
        return s == null ? "" : s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static String clock(int seconds) {
        return seconds >= 3600 ? String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String now() {
        return TIME.format(LocalDateTime.now());
    }

    private static long epoch(String text) {
        try {
            String t = text.trim();
            if (t.length() == 16) t += ":00";
            return LocalDateTime.parse(t, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }
}
