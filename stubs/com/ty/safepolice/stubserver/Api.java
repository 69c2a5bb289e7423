// Stand-in of the app's server for local runs and tests: one handler per /security-api/ endpoint over in-memory state.
package com.ty.safepolice.stubserver;

import com.google.gson.Gson;
import com.ty.safepolice.stubserver.Model.Article;
import com.ty.safepolice.stubserver.Model.Case;
import com.ty.safepolice.stubserver.Model.Contact;
import com.ty.safepolice.stubserver.Model.Help;
import com.ty.safepolice.stubserver.Model.MediaFile;
import com.ty.safepolice.stubserver.Model.Msg;
import com.ty.safepolice.stubserver.Model.Recording;
import com.ty.safepolice.stubserver.Model.Relation;
import com.ty.safepolice.stubserver.Model.User;
import com.ty.safepolice.stubserver.StubServer.Request;
import com.ty.safepolice.stubserver.StubServer.Upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

class Api {
    /** A refused request, answered as {code, message}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final StubServer server;
    private final Random random = new Random();
    private int nextId = 1000;
    private final List<Article> articles;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<Help> helps = new ArrayList<>();
    private final List<Relation> relations = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Case> cases = new ArrayList<>();

    Api(StubServer server) {
        this.server = server;
        articles = loadArticles();
    }

    Map<String, Object> handle(Request r) {
        try {
            switch (r.path) {
                case "passport/sendCode.json": return sendCode(r);
                case "passport/login.json": return login(r);
                case "passport/search.json": return search(r);
                case "home/news.json": return news(r);
                case "home/detail.json": return detail(r);
                case "help/receive.json": return receive(r);
                case "help/accept.json": return accept(r);
                case "help.json": return publishHelp(r);
                case "help/history.json": return history(r);
                case "guard/list.json": return guardList(r);
                case "guard/stop.json": return stopGuard(r);
                case "guard/invitation/cancel.json": return cancelInvitation(r);
                case "guard/invitation.json": return invitation(r);
                case "guard/send/recordings.json": return sendRecordings(r);
                case "guard/recordings.json": return recordings(r);
                case "guard/cloaking.json": return cloaking(r);
                case "guard/newsFlag.json": return newsFlag(r);
                case "guard/seeOff.json": return seeOff(r);
                case "call/police.json": return police(r);
                case "report.json": return report(r);
                case "news/list.json": return newsList(r);
                case "news/updateReadStatus.json": return updateReadStatus(r);
                case "news/rejectOrAcceptGuard.json": return rejectOrAcceptGuard(r);
                case "user/validateSecurityPassword.json": return validateSecurityPassword(r);
                case "user/saveSecurityPassword.json": return saveSecurityPassword(r);
                case "user/saveUserInfo.json": return saveUserInfo(r);
                case "user/newsPush.json": return newsPush(r);
                case "user/editMobile.json": return editMobile(r);
                case "user/addContact.json": return addContact(r);
                case "user/realNameAuth.json": return realNameAuth(r);
                case "user/location.json": return location(r);
                default: throw new Fail(404, "接口不存在：" + r.path);
            }
        } catch (Fail f) {
            return answer(f.code, f.getMessage(), null);
        }
    }

    // ---- passport ----

    private Map<String, Object> sendCode(Request r) {
        String mobile = mobile(r.get("mobile"));
        String type = r.get("type").isEmpty() ? "1" : r.get("type");
        check(type.equals("1") || type.equals("2"), "验证码类型错误");
        check(type.equals("1") || !users.containsKey(mobile), "该手机号已注册");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(type + ":" + mobile, code);
        System.out.println("[stub-server] SMS code for " + mobile + " (type " + type + "): " + code);
        return ok("验证码已发送", code);
    }

    private Map<String, Object> login(Request r) {
        String mobile = mobile(r.get("mobile"));
        check(!r.get("code").isEmpty() && r.get("code").equals(codes.get("1:" + mobile)), "验证码错误");
        codes.remove("1:" + mobile);
        User u = users.get(mobile);
        if (u == null) u = newUser(mobile);
        tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return ok("登录成功", loginData(u));
    }

    private Map<String, Object> search(Request r) {
        return ok("成功", loginData(me(r)));
    }

    // ---- home ----

    private Map<String, Object> news(Request r) {
        if (!r.get("token").isEmpty()) me(r);
        String type = r.get("type");
        List<Object> rows = new ArrayList<>();
        for (Article a : articles) {
            if (type.isEmpty() || a.type.equals(type)) {
                rows.add(obj("id", a.id, "type", a.type, "title", a.title, "description", a.description,
                        "imgUrl", a.imgUrl, "stickType", a.stickType, "pushDate", a.pushDate));
            }
        }
        return ok("成功", page(rows, r, 10));
    }

    private Map<String, Object> detail(Request r) {
        for (Article a : articles) {
            if (a.id.equals(r.get("articleId"))) {
                return ok("成功", obj("id", a.id, "type", a.type, "title", a.title, "description", a.description,
                        "imgUrl", a.imgUrl, "pushDate", a.pushDate, "content", a.content));
            }
        }
        throw new Fail(400, "文章不存在");
    }

    // ---- help ----

    private Map<String, Object> receive(Request r) {
        User me = me(r);
        List<Object> rows = new ArrayList<>();
        for (Help h : newestFirst(helps)) {
            if (h.owner != me && (!h.acceptStatus || h.responder == me) && inRange(h, me)) rows.add(helpRow(h, h.owner));
        }
        return ok("成功", page(rows, r, 20));
    }

    private Map<String, Object> accept(Request r) {
        User me = me(r);
        Help h = null;
        for (Help each : helps) if (each.id.equals(r.get("id"))) h = each;
        check(h != null, "求助不存在");
        check(h.owner != me, "不能接受自己发布的求助");
        check(!h.acceptStatus, "该求助已被其他人接受");
        h.acceptStatus = true;
        h.acceptDate = now();
        h.responder = me;
        Msg m = addMessage(h.owner, "2", "求助已被应答", label(me) + "接受了您的求助「" + h.title + "」");
        m.helpName = me.name;
        m.helpMobile = me.mobile;
        m.headUrl = me.headUrl;
        m.address = h.address;
        m.businessId = h.id;
        return ok("已接受求助，请尽快联系求助人", null);
    }

    private Map<String, Object> publishHelp(Request r) {
        User me = me(r);
        check(!r.get("title").isEmpty(), "请输入求助标题");
        check(Arrays.asList("1000", "2000", "3000", "5000").contains(r.get("seekHelpScope")), "请选择求助范围");
        check(!r.get("latitude").isEmpty() && !r.get("longitude").isEmpty(), "定位失败，请重新定位");
        check(!r.files("file").isEmpty(), "请至少上传一张照片");
        Help h = null;
        if (!r.get("id").isEmpty()) {
            for (Help each : helps) if (each.id.equals(r.get("id")) && each.owner == me) h = each;
            check(h != null, "求助不存在");
        } else {
            h = new Help();
            h.id = newId();
            h.owner = me;
            helps.add(h);
        }
        h.title = r.get("title");
        h.content = r.get("content");
        h.address = r.get("address");
        h.latitude = r.get("latitude");
        h.longitude = r.get("longitude");
        h.seekHelpScope = r.get("seekHelpScope");
        h.seekHelpDate = now();
        h.acceptStatus = false;
        h.acceptDate = "";
        h.responder = null;
        h.files = new ArrayList<>();
        for (Upload f : r.files("file")) h.files.add(new MediaFile("1", server.store(f), 0));
        for (Upload f : r.files("recording")) h.files.add(new MediaFile("2", server.store(f), number(r.get("duration"))));
        return ok("求助已发布", null);
    }

    private Map<String, Object> history(Request r) {
        User me = me(r);
        List<Object> rows = new ArrayList<>();
        for (Help h : newestFirst(helps)) {
            if (h.owner == me) {
                Map<String, Object> row = helpRow(h, h.responder);
                row.put("seekHelpScope", Integer.parseInt(h.seekHelpScope));
                rows.add(row);
            }
        }
        return ok("成功", page(rows, r, 10));
    }

    // ---- guard ----

    private Map<String, Object> guardList(Request r) {
        User me = me(r);
        List<Object> byGuards = new ArrayList<>();
        List<Object> guards = new ArrayList<>();
        for (Relation rel : relations) {
            if (rel.guardian == me) byGuards.add(guardItem(rel, me));
            if (rel.byGuard == me) guards.add(guardItem(rel, me));
        }
        return ok("成功", obj("byGuards", byGuards, "guards", guards));
    }

    private Map<String, Object> stopGuard(Request r) {
        Relation rel = relation(me(r), r.get("guardUserId"));
        check(rel != null, "守护关系不存在");
        relations.remove(rel);
        return ok("已停止守护", null);
    }

    private Map<String, Object> cancelInvitation(Request r) {
        User me = me(r);
        Relation rel = relation(me, r.get("userId"));
        check(rel != null && rel.guardian == me && !rel.inviteStatus, "邀请不存在或已被处理");
        relations.remove(rel);
        for (Msg m : messages) if (m.type.equals("5") && m.businessId.equals(rel.id)) m.newsStatus = "2";
        return ok("已取消邀请", null);
    }

    private Map<String, Object> invitation(Request r) {
        User me = me(r);
        String mobile = mobile(r.get("mobile"));
        check(!mobile.equals(me.mobile), "不能邀请自己");
        for (Relation rel : relations) {
            check(!(rel.guardian == me && mobile.equals(rel.byGuard == null ? rel.mobile : rel.byGuard.mobile)), "已向该号码发送过邀请");
        }
        Relation rel = new Relation();
        rel.id = newId();
        rel.guardian = me;
        rel.mobile = mobile;
        rel.byGuard = users.get(mobile);
        relations.add(rel);
        if (rel.byGuard != null) inviteMessage(rel);
        return ok("守护邀请已发送", mobile);
    }

    private Map<String, Object> sendRecordings(Request r) {
        User me = me(r);
        check(!r.get("guardIds").isEmpty(), "请选择接收录音的守护人");
        check(!r.files("recordings").isEmpty(), "录音文件为空");
        List<Relation> targets = new ArrayList<>();
        for (String id : r.get("guardIds").split(",")) {
            for (Relation rel : relations) {
                if (rel.byGuard == me && rel.inviteStatus && (rel.guardian.id.equals(id.trim()) || rel.id.equals(id.trim()))) targets.add(rel);
            }
        }
        check(!targets.isEmpty(), "没有可接收录音的守护人");
        Upload file = r.files("recordings").get(0);
        String url = server.store(file);
        for (Relation rel : targets) {
            Recording rec = new Recording();
            rec.id = newId();
            rec.recordingName = r.get("name").isEmpty() ? file.name : r.get("name");
            rec.address = r.get("address");
            rec.latitude = r.get("latitude");
            rec.longitude = r.get("longitude");
            rec.duration = number(r.get("duration"));
            rec.firstDate = now();
            rec.fileUrl = url;
            rel.recordings.add(rec);
            rel.newsFlag = true;
        }
        return ok("录音已发送", null);
    }

    private Map<String, Object> recordings(Request r) {
        Relation rel = relation(me(r), r.get("byGuardId"));
        check(rel != null, "守护关系不存在");
        List<Object> rows = new ArrayList<>();
        for (Recording rec : newestFirst(rel.recordings)) {
            rows.add(obj("id", rec.id, "recordingName", rec.recordingName, "address", rec.address, "firstDate", rec.firstDate,
                    "fileUrl", rec.fileUrl, "duration", rec.duration, "latitude", rec.latitude, "longitude", rec.longitude));
        }
        return ok("成功", page(rows, r, 10));
    }

    private Map<String, Object> cloaking(Request r) {
        Relation rel = relation(me(r), r.get("id"));
        check(rel != null, "守护关系不存在");
        check(r.get("cloaking").equals("true") || r.get("cloaking").equals("false"), "参数错误");
        rel.cloaking = r.get("cloaking").equals("true");
        return ok("设置成功", null);
    }

    private Map<String, Object> newsFlag(Request r) {
        Relation rel = relation(me(r), r.get("id"));
        check(rel != null, "守护关系不存在");
        rel.newsFlag = false;
        return ok("成功", null);
    }

    private Map<String, Object> seeOff(Request r) {
        Relation rel = relation(me(r), r.get("id"));
        check(rel != null, "守护关系不存在");
        int minutes = number(r.get("seeOff"));
        check(minutes > 0, "请选择目送时长");
        rel.seeOff = minutes;
        rel.seeOffDate = now();
        rel.cloaking = true;
        return ok("设置成功", null);
    }

    // ---- alarm and report ----

    private Map<String, Object> police(Request r) {
        User me = me(r);
        check(!r.files("recording").isEmpty(), "录音文件为空");
        Case alarm = newCase(r, me, "alarm");
        String url = server.store(r.files("recording").get(0));
        alarm.files.add(new MediaFile("2", url, alarm.duration));
        for (Relation rel : relations) {
            if (rel.byGuard == me && rel.inviteStatus) {
                Msg m = addMessage(rel.guardian, "1", "报警求助", label(me) + "发起了报警，请尽快联系TA");
                m.address = alarm.address;
                m.recordingUrl = url;
                m.duration = alarm.duration;
                m.headUrl = me.headUrl;
                m.helpName = me.name;
                m.helpMobile = me.mobile;
                m.businessId = alarm.id;
            }
        }
        return ok("报警信息已发送", null);
    }

    private Map<String, Object> report(Request r) {
        User me = me(r);
        check(!r.files("file").isEmpty(), "请至少上传一张照片");
        check(Arrays.asList("1", "2", "3").contains(r.get("label")), "请选择举报类型");
        Case report = newCase(r, me, "report");
        report.content = r.get("content");
        report.label = r.get("label");
        report.reportSource = r.get("reportSource");
        for (Upload f : r.files("file")) report.files.add(new MediaFile("1", server.store(f), 0));
        for (Upload f : r.files("recording")) report.files.add(new MediaFile("2", server.store(f), report.duration));
        return ok("举报已提交，感谢您的参与", null);
    }

    // ---- messages ----

    private Map<String, Object> newsList(Request r) {
        User me = me(r);
        List<Object> rows = new ArrayList<>();
        for (Msg m : newestFirst(messages)) {
            if (m.owner == me) {
                rows.add(obj("id", m.id, "businessId", m.businessId, "type", m.type, "title", m.title, "content", m.content,
                        "address", m.address, "newsDate", m.newsDate, "headUrl", m.headUrl, "helpName", m.helpName,
                        "helpMobile", m.helpMobile, "recordingUrl", m.recordingUrl, "duration", m.duration,
                        "readStatus", m.readStatus, "newsStatus", m.newsStatus));
            }
        }
        return ok("成功", page(rows, r, 10));
    }

    private Map<String, Object> updateReadStatus(Request r) {
        User me = me(r);
        for (Msg m : messages) if (m.owner == me) m.readStatus = true;
        me.flagNews = "0";
        return ok("成功", null);
    }

    private Map<String, Object> rejectOrAcceptGuard(Request r) {
        User me = me(r);
        check(r.get("inviteStatus").equals("1") || r.get("inviteStatus").equals("0"), "参数错误");
        Relation rel = null;
        for (Relation each : relations) if (each.id.equals(r.get("guardId")) && each.byGuard == me) rel = each;
        if (rel == null || rel.inviteStatus) {
            for (Msg m : messages) if (rel == null && m.owner == me && m.id.equals(r.get("newsId")) && m.newsStatus.equals("1")) m.newsStatus = "2";
            throw new Fail(400, "该邀请已失效");
        }
        boolean accept = r.get("inviteStatus").equals("1");
        if (accept) {
            rel.inviteStatus = true;
        } else {
            relations.remove(rel);
        }
        for (Msg m : messages) {
            if (m.owner == me && (m.id.equals(r.get("newsId")) || m.type.equals("5") && m.businessId.equals(rel.id))) m.newsStatus = "3";
        }
        return ok(accept ? "已同意守护邀请" : "已拒绝守护邀请", null);
    }

    // ---- user ----

    private Map<String, Object> validateSecurityPassword(Request r) {
        User me = me(r);
        check(!me.securityCode.isEmpty(), "您还没有设置安全密码");
        check(me.securityCode.equals(r.get("password")), "安全密码错误");
        return ok("安全密码验证成功", null);
    }

    private Map<String, Object> saveSecurityPassword(Request r) {
        User me = me(r);
        check(r.get("password").matches("\\d{4}"), "请输入4位数字密码");
        me.securityCode = r.get("password");
        return ok("安全密码设置成功", String.valueOf(me.score()));
    }

    private Map<String, Object> saveUserInfo(Request r) {
        User me = me(r);
        check(!r.get("stature").isEmpty() && !r.get("weight").isEmpty(), "请填写身高和体重");
        me.stature = r.get("stature");
        me.weight = r.get("weight");
        me.bloodType = r.get("bloodType");
        me.allergyReaction = r.get("allergyReaction");
        me.medicalHistory = r.get("medicalHistory");
        return ok("保存成功", obj("weight", me.weight, "securityScore", me.score(), "stature", me.stature,
                "allergyReaction", me.allergyReaction, "medicalHistory", me.medicalHistory, "bloodType", me.bloodType));
    }

    private Map<String, Object> newsPush(Request r) {
        User me = me(r);
        me.newsPushStatus = !me.newsPushStatus;
        return ok(me.newsPushStatus ? "已开启消息推送" : "已关闭消息推送", null);
    }

    private Map<String, Object> editMobile(Request r) {
        User me = me(r);
        String mobile = mobile(r.get("mobile"));
        check(!r.get("code").isEmpty() && r.get("code").equals(codes.get("2:" + mobile)), "验证码错误");
        check(!users.containsKey(mobile), "该手机号已注册");
        codes.remove("2:" + mobile);
        users.remove(me.mobile);
        me.mobile = mobile;
        users.put(mobile, me);
        return ok("手机号已更换", null);
    }

    private Map<String, Object> addContact(Request r) {
        User me = me(r);
        check(!r.get("name").isEmpty(), "请输入联系人姓名");
        String mobile = mobile(r.get("mobile"));
        for (Contact c : me.contacts) check(!c.mobile.equals(mobile), "该联系人已存在");
        Contact c = new Contact();
        c.id = newId();
        c.name = r.get("name");
        c.mobile = mobile;
        me.contacts.add(c);
        return ok("添加成功", String.valueOf(me.score()));
    }

    private Map<String, Object> realNameAuth(Request r) {
        User me = me(r);
        check(!r.get("name").isEmpty(), "请输入真实姓名");
        String idNumber = r.get("idNumber").toUpperCase();
        check(idNumber.matches("\\d{17}[\\dX]"), "请输入正确的身份证号码");
        LocalDate birth;
        try {
            birth = LocalDate.parse(idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            throw new Fail(400, "请输入正确的身份证号码");
        }
        check(!r.files("idCard").isEmpty(), "请上传身份证照片");
        check(!r.files("face").isEmpty(), "请完成人脸识别");
        me.idCardUrl = server.store(r.files("idCard").get(0));
        me.faceUrl = server.store(r.files("face").get(0));
        me.name = r.get("name");
        me.idNumber = idNumber;
        me.gender = (idNumber.charAt(16) - '0') % 2 == 1 ? "1" : "2";
        me.age = String.valueOf(Period.between(birth, LocalDate.now()).getYears());
        me.realName = true;
        return ok("实名认证成功", String.valueOf(me.score()));
    }

    private Map<String, Object> location(Request r) {
        User me = me(r);
        check(!r.get("latitude").isEmpty() && !r.get("longitude").isEmpty(), "定位信息不完整");
        me.latitude = r.get("latitude");
        me.longitude = r.get("longitude");
        me.address = r.get("address");
        return ok("成功", null);
    }

    // ---- helpers ----

    private User me(Request r) {
        User u = tokens.get(r.get("token"));
        if (u == null) throw new Fail(401, "登录已失效，请重新登录");
        return u;
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new Fail(400, message);
    }

    private static String mobile(String mobile) {
        check(mobile.matches("\\d{11}"), "请输入正确的11位手机号码");
        return mobile;
    }

    private static int number(String s) {
        if (s.isEmpty()) return 0;
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数格式错误：" + s);
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String label(User u) {
        return u.name.isEmpty() ? u.mobile : u.name;
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> answer(int code, String message, Object data) {
        Map<String, Object> map = obj("code", code, "message", message);
        if (data != null) map.put("data", data);
        return map;
    }

    private static Map<String, Object> ok(String message, Object data) {
        return answer(200, message, data);
    }

    private static Map<String, Object> page(List<Object> rows, Request r, int defaultSize) {
        int pageNumber = r.get("pageNumber").isEmpty() ? 1 : number(r.get("pageNumber"));
        int pageSize = r.get("pageSize").isEmpty() ? defaultSize : number(r.get("pageSize"));
        check(pageNumber >= 1 && pageSize >= 1, "分页参数错误");
        int totalPages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        int from = Math.min(rows.size(), (pageNumber - 1) * pageSize);
        return obj("pageNumber", pageNumber, "pageSize", pageSize, "totalPages", totalPages, "total", rows.size(),
                "rows", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize))));
    }

    private User newUser(String mobile) {
        User u = new User();
        u.id = newId();
        u.mobile = mobile;
        u.name = "用户" + mobile.substring(7);
        users.put(mobile, u);
        for (Relation rel : relations) {
            if (rel.byGuard == null && rel.mobile.equals(mobile)) {
                rel.byGuard = u;
                inviteMessage(rel);
            }
        }
        return u;
    }

    private Map<String, Object> loginData(User u) {
        List<Object> contacts = new ArrayList<>();
        for (Contact c : u.contacts) contacts.add(obj("id", c.id, "name", c.name, "mobile", c.mobile));
        Map<String, Object> user = obj("id", u.id, "token", u.token, "mobile", u.mobile, "headUrl", u.headUrl, "name", u.name,
                "age", u.age, "gender", u.gender, "flagNews", u.flagNews, "newsPushStatus", u.newsPushStatus,
                "securityCode", u.securityCode, "stature", u.stature, "weight", u.weight, "bloodType", u.bloodType,
                "allergyReaction", u.allergyReaction, "medicalHistory", u.medicalHistory, "realName", u.realName);
        return obj("user", user, "grade", obj("score", u.score(), "archives", u.archives()),
                "contacts", contacts);
    }

    private Msg addMessage(User owner, String type, String title, String content) {
        Msg m = new Msg();
        m.id = newId();
        m.owner = owner;
        m.type = type;
        m.title = title;
        m.content = content;
        m.newsDate = now();
        messages.add(m);
        owner.flagNews = "1";
        return m;
    }

    private void inviteMessage(Relation rel) {
        Msg m = addMessage(rel.byGuard, "5", "守护邀请", label(rel.guardian) + "向您发起了守护邀请，同意后TA可以守护您的位置");
        m.headUrl = rel.guardian.headUrl;
        m.helpName = rel.guardian.name;
        m.helpMobile = rel.guardian.mobile;
        m.businessId = rel.id;
    }

    /** My relation named by its id, or by the other side's user id or (pending invitation) mobile; one where I guard first. */
    private Relation relation(User me, String key) {
        Relation byOther = null;
        for (Relation rel : relations) {
            if (rel.guardian != me && rel.byGuard != me) continue;
            if (rel.id.equals(key)) return rel;
            User other = rel.other(me);
            if ((other != null ? other.id.equals(key) : rel.mobile.equals(key)) && (byOther == null || rel.guardian == me)) byOther = rel;
        }
        return byOther;
    }

    private Map<String, Object> guardItem(Relation rel, User me) {
        User other = rel.other(me);
        boolean located = other != null && rel.inviteStatus;
        return obj("id", rel.id, "userId", other == null ? rel.mobile : other.id, "byGuardId", rel.byGuard == null ? "" : rel.byGuard.id,
                "name", other == null ? "" : other.name, "mobile", other == null ? rel.mobile : other.mobile,
                "headUrl", other == null ? "" : other.headUrl, "latitude", located ? other.latitude : "",
                "longitude", located ? other.longitude : "", "address", located ? other.address : "",
                "inviteStatus", rel.inviteStatus, "cloaking", rel.cloaking, "newsFlag", rel.newsFlag, "seeOff", rel.seeOff);
    }

    private static Map<String, Object> helpRow(Help h, User person) {
        List<Object> files = new ArrayList<>();
        for (MediaFile f : h.files) files.add(obj("fileType", f.fileType, "fileUrl", f.fileUrl, "duration", f.duration));
        return obj("id", h.id, "title", h.title, "content", h.content, "seekHelpDate", h.seekHelpDate,
                "seekHelpScope", h.seekHelpScope, "address", h.address, "latitude", h.latitude, "longitude", h.longitude,
                "acceptStatus", h.acceptStatus, "acceptDate", h.acceptDate,
                "user", obj("id", person == null ? "" : person.id, "name", person == null ? "" : person.name,
                        "mobile", person == null ? "" : person.mobile, "headUrl", person == null ? "" : person.headUrl),
                "files", files);
    }

    /** Within the request's radius when both positions are known; otherwise shown. */
    private static boolean inRange(Help h, User me) {
        try {
            double lat1 = Math.toRadians(Double.parseDouble(h.latitude)), lat2 = Math.toRadians(Double.parseDouble(me.latitude));
            double dLng = Math.toRadians(Double.parseDouble(me.longitude) - Double.parseDouble(h.longitude));
            double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= Integer.parseInt(h.seekHelpScope);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private Case newCase(Request r, User me, String kind) {
        Case c = new Case();
        c.id = newId();
        c.kind = kind;
        c.user = me;
        c.date = now();
        c.address = r.get("address");
        c.latitude = r.get("latitude");
        c.longitude = r.get("longitude");
        c.duration = number(r.get("duration"));
        cases.add(c);
        return c;
    }

    /** articles.json from the class path, or from the stubs/ source folder when it is not copied there. */
    private static List<Article> loadArticles() {
        try {
            InputStream in = Api.class.getResourceAsStream("articles.json");
            if (in == null) in = new FileInputStream(new File("stubs/com/ty/safepolice/stubserver/articles.json"));
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            List<Article> list = new ArrayList<>(Arrays.asList(new Gson().fromJson(reader, Article[].class)));
            reader.close();
            list.sort(Comparator.comparing((Article a) -> !a.stickType).thenComparing(a -> a.pushDate, Comparator.reverseOrder()));
            return list;
        } catch (IOException e) {
            throw new IllegalStateException("articles.json not readable", e);
        }
    }
}
