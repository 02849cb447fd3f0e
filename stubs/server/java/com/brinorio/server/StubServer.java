/*
 * A stand-in for the app's server: the backend under <server>/mobile/ (enrolment, sign-up and log-in,
 * app download, rpc sync and store-and-forward, attachments, push ids, script endpoints) and the
 * branding-configuration host under /config/. It is written from what the app's code sends and
 * expects, does the work on its own data in a folder of JSON files, and listens on 127.0.0.1 only.
 */
package com.brinorio.server;

import com.brinorio.Message;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

/**
 * Data folder: keys.json (enrolment key → app, user_id, user_name, email), users.json (lower-case
 * e-mail → user_id, name, app, password), devices.json (enrolment id → key, app, user_id, gcm_id),
 * objects/&lt;app&gt;.json (last_update_id and the objects, each with id, type, update_id, deleted and
 * its Item in protobuf text form, without id and type), apps/&lt;app&gt;/ (the app definition, with
 * endpoints/*.json for script calls), branding/ (configurations and logos), attachments/&lt;uuid&gt;.
 */
public class StubServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String JSON_TYPE = "application/json";

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Store> stores = new HashMap<String, Store>();
    private Map<String, Map<String, Object>> keys, users, devices;
    private HttpServer http;
    private ExecutorService pool;
    private volatile long clockOffset;
    private volatile boolean failing;

    /** One stored object: its latest Item (with id and type), update id and deleted mark. */
    private static class Obj {
        String type;
        long updateId;
        boolean deleted;
        Message.Item item;
        String text; // the item in text form for the data folder, made once
    }

    /** One app's objects by id, with the app's update-id counter. */
    private static class Store {
        long last;
        final Map<String, Obj> objects = new LinkedHashMap<String, Obj>();
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private StubServer(File dir) {
        this.dir = dir;
    }

    public static StubServer start(File dataDir, int port) throws IOException {
        StubServer s = new StubServer(dataDir);
        dataDir.mkdirs();
        s.keys = s.readTable("keys.json");
        s.users = s.readTable("users.json");
        s.devices = s.readTable("devices.json");
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <data folder> [port]");
            System.exit(2);
        }
        StubServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getBaseUrl());
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return getServerUrl() + "/mobile/";
    }

    public String getConfigUrl() {
        return getServerUrl() + "/config/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** server_time in sync replies is reported this far from the real time. */
    public void setClockOffsetMillis(long offset) {
        clockOffset = offset;
    }

    /** While set, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    // ---- seeding and inspection ----

    /** Issues an enrolment key for the app, for the user with that e-mail (made if new); returns the user id. */
    public synchronized String addEnrollmentKey(String key, String appName, String userName, String email) throws IOException {
        Map<String, Object> user = user(email, userName, appName);
        Map<String, Object> k = new LinkedHashMap<String, Object>();
        k.put("app", appName);
        k.put("user_id", user.get("user_id"));
        k.put("user_name", userName);
        k.put("email", email);
        keys.put(key, k);
        save();
        return (String) user.get("user_id");
    }

    /**
     * Enrols a device with the key, as enroll.json does: returns enrollment_id (String),
     * enrollment_key (Long), user_id, user_name, account_id and account_label; null for an unknown key.
     */
    public synchronized Map<String, Object> enrollDevice(String key) throws IOException {
        Map<String, Object> k = keys.get(key);
        if (k == null)
            return null;
        String app = (String) k.get("app");
        String enrollmentId = UUID.randomUUID().toString();
        long secret = random.nextLong() & Long.MAX_VALUE;
        Map<String, Object> device = new LinkedHashMap<String, Object>();
        device.put("key", secret == 0 ? 1 : secret);
        device.put("app", app);
        device.put("user_id", k.get("user_id"));
        device.put("gcm_id", null);
        devices.put(enrollmentId, device);
        String userId = (String) k.get("user_id");
        Store s = store(app);
        if (!s.objects.containsKey(userId)) {
            Message.Item.Builder u = Message.Item.newBuilder().setId(bytes(userId)).setType("user");
            u.addAttribute(text("name", (String) k.get("user_name")));
            u.addAttribute(text("email", (String) k.get("email")));
            put(s, userId, "user", u.build(), false);
        }
        save();
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("enrollment_id", enrollmentId);
        r.put("enrollment_key", device.get("key"));
        r.put("user_id", userId);
        r.put("user_name", k.get("user_name"));
        r.put("account_id", app);
        r.put("account_label", rootAttribute(app, "label", app));
        return r;
    }

    /** Forgets an enrolled device, so its requests get 401. */
    public synchronized void removeDevice(String enrollmentId) throws IOException {
        devices.remove(enrollmentId.toLowerCase());
        save();
    }

    /** Stores the whole item (id and type set) as the object's new state; returns its update id. */
    public long putObject(String appName, Message.Item item) throws IOException {
        return putObjects(appName, Collections.singletonList(item));
    }

    /** putObject for many items, saved once; returns the last update id given. */
    public synchronized long putObjects(String appName, Iterable<Message.Item> items) throws IOException {
        Store s = store(appName);
        long id = s.last;
        for (Message.Item item : items)
            id = put(s, uuid(item.getId()), item.getType(), item, false);
        save();
        return id;
    }

    /** Marks the object deleted; returns its update id. */
    public synchronized long deleteObject(String appName, String typeName, byte[] id) throws IOException {
        Store s = store(appName);
        Message.Item item = Message.Item.newBuilder().setId(ByteString.copyFrom(id)).setType(typeName).build();
        long u = put(s, uuid(item.getId()), typeName, item, true);
        save();
        return u;
    }

    /** The app's objects that are not deleted, in update-id order. */
    public synchronized List<Message.Item> getObjects(String appName) {
        List<Message.Item> r = new ArrayList<Message.Item>();
        for (Obj o : sorted(store(appName)))
            if (!o.deleted)
                r.add(o.item);
        return r;
    }

    public byte[] getAttachment(String id) throws IOException {
        File f = new File(dir, "attachments/" + id.toLowerCase());
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The push id the device registered, or null. */
    public synchronized String getGcmId(String enrollmentId) {
        Map<String, Object> d = devices.get(enrollmentId.toLowerCase());
        return d == null ? null : (String) d.get("gcm_id");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (failing)
                r = error(500, "Server error");
            else if (path.startsWith("/config/"))
                r = config(path.substring(8));
            else if (path.startsWith("/mobile/"))
                r = mobile(ex, path.substring(8), body);
            else
                r = error(404, "Not found");
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        try {
            if (r.type != null)
                ex.getResponseHeaders().set("Content-Type", r.type);
            for (Map.Entry<String, String> h : r.headers.entrySet())
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            boolean empty = r.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
            if (!empty)
                ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private Reply mobile(HttpExchange ex, String p, byte[] body) throws IOException {
        if (p.equals("enroll.json")) {
            Map<String, Object> r = enrollDevice(String.valueOf(json(body).get("key")));
            return r == null ? error(403, "Invalid enrollment key") : json(200, r);
        }
        if (p.equals("sign_up.json"))
            return signUp(json(body));
        if (p.equals("login.json"))
            return logIn(json(body));
        if (p.equals("request_reset.json")) {
            if (knownUser(json(body).get("email_address")) == null)
                return error(404, "No account for this e-mail address");
            return json(200, Collections.singletonMap("message", "Success"));
        }
        Map<String, Object> device = device(ex.getRequestHeaders().getFirst("Authorization"));
        if (device == null)
            return error(401, "This device is not enrolled");
        String app = (String) device.get("app");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (p.equals("rpc"))
            return new Reply(200, "application/octet-stream", rpc(app, body).toByteArray());
        if (p.equals("app.json"))
            return appJson(app, query.get("tag"));
        if (p.equals("upload_attachment")) {
            String id = uuid(query.get("id"));
            if (id == null)
                return error(400, "Missing attachment id");
            File f = new File(dir, "attachments/" + id);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
            return json(200, Collections.emptyMap());
        }
        if (p.startsWith("attachment/")) {
            String id = uuid(p.substring(11));
            byte[] data = id == null ? null : getAttachment(id);
            return data == null ? error(404, "No such attachment") : new Reply(200, "application/octet-stream", data);
        }
        if (p.equals("gcm/register.json")) {
            synchronized (this) {
                device.put("gcm_id", json(body).get("gcm_id"));
                save();
            }
            return json(200, Collections.emptyMap());
        }
        if (p.equals("gcm/status.json"))
            return json(200, Collections.singletonMap("gcm_id", device.get("gcm_id")));
        if (p.startsWith("endpoints/"))
            return endpoint(p.substring(10));
        return error(404, "Not found");
    }

    private Map<String, Object> device(String auth) {
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        try {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.lastIndexOf(':');
            synchronized (this) {
                Map<String, Object> d = colon < 0 ? null : devices.get(credentials.substring(0, colon).toLowerCase());
                return d != null && String.valueOf(d.get("key")).equals(credentials.substring(colon + 1)) ? d : null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private synchronized Reply signUp(Map<String, Object> req) throws IOException {
        Object email = req.get("email_address");
        if (email == null || String.valueOf(email).trim().isEmpty())
            return error(400, "An e-mail address is required");
        if (knownUser(email) != null)
            return error(400, "This e-mail address is already registered");
        String app = String.valueOf(req.get("app_name"));
        user((String) email, (String) email, app);
        return json(200, Collections.singletonMap("message", newKey((String) email)));
    }

    private synchronized Reply logIn(Map<String, Object> req) throws IOException {
        Map<String, Object> user = knownUser(req.get("email_address"));
        Object password = req.get("password");
        if (user == null || user.get("password") == null || !user.get("password").equals(password))
            return error(401, "Invalid e-mail address or password");
        return json(200, Collections.singletonMap("message", newKey((String) req.get("email_address"))));
    }

    /** A fresh enrolment key for the registered user, for the user's app. */
    private String newKey(String email) throws IOException {
        Map<String, Object> user = knownUser(email);
        String key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        addEnrollmentKey(key, (String) user.get("app"), (String) user.get("name"), email);
        return key;
    }

    private Map<String, Object> knownUser(Object email) {
        return email == null ? null : users.get(String.valueOf(email).trim().toLowerCase());
    }

    /** The user with that e-mail, made (without a password) if new. */
    private Map<String, Object> user(String email, String name, String app) {
        Map<String, Object> u = knownUser(email);
        if (u == null) {
            u = new LinkedHashMap<String, Object>();
            u.put("user_id", UUID.randomUUID().toString());
            u.put("name", name);
            u.put("app", app);
            u.put("password", null);
            users.put(email.trim().toLowerCase(), u);
        }
        return u;
    }

    private Reply appJson(String app, String deviceTag) throws IOException {
        String tag = rootAttribute(app, "tag", "0");
        Map<String, String> files = new TreeMap<String, String>();
        final Path root = new File(dir, "apps/" + app).toPath();
        if (!tag.equals(deviceTag) && Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Iterator<Path> i = walk.iterator(); i.hasNext(); ) {
                    Path f = i.next();
                    String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                    if (Files.isRegularFile(f) && !rel.startsWith("endpoints/"))
                        files.put(rel, Base64.getEncoder().encodeToString(Files.readAllBytes(f)));
                }
            }
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("name", app);
        r.put("tag", tag);
        r.put("files", files);
        return json(200, r);
    }

    /** An attribute of the root element of the app's app.xml. */
    private String rootAttribute(String app, String name, String otherwise) throws IOException {
        File f = new File(dir, "apps/" + app + "/app.xml");
        if (!f.isFile())
            return otherwise;
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s)<!--.*?-->|<\\?.*?\\?>", "");
        Matcher root = Pattern.compile("<[A-Za-z][^>]*>").matcher(xml);
        if (!root.find())
            return otherwise;
        Matcher a = Pattern.compile("\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(root.group());
        return a.find() ? (a.group(2) != null ? a.group(2) : a.group(3)) : otherwise;
    }

    @SuppressWarnings("unchecked")
    private Reply endpoint(String appAndPath) throws IOException {
        int slash = appAndPath.indexOf('/');
        if (slash < 0 || appAndPath.contains(".."))
            return error(404, "Not found");
        File f = new File(dir, "apps/" + appAndPath.substring(0, slash) + "/endpoints/" + appAndPath.substring(slash + 1) + ".json");
        if (!f.isFile())
            return error(404, "Not found");
        Map<String, Object> e = JSON.readValue(f, Map.class);
        Object status = e.get("status"), body = e.get("body");
        Reply r = new Reply(status instanceof Number ? ((Number) status).intValue() : 200, null,
                body == null ? new byte[0] : String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        Object headers = e.get("headers");
        if (headers instanceof Map)
            for (Map.Entry<String, Object> h : ((Map<String, Object>) headers).entrySet())
                r.headers.put(h.getKey(), String.valueOf(h.getValue()));
        return r;
    }

    private Reply config(String name) throws IOException {
        File f = new File(dir, "branding/" + name);
        if (name.isEmpty() || name.contains("..") || !f.isFile())
            return error(404, "Not found");
        byte[] data = Files.readAllBytes(f.toPath());
        if (name.endsWith(".json")) {
            String text = new String(data, StandardCharsets.UTF_8).replace("{server}", getServerUrl());
            return new Reply(200, JSON_TYPE, text.getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, name.endsWith(".png") ? "image/png" : "application/octet-stream", data);
    }

    // ---- rpc: sync and store-and-forward ----

    private Message.Response rpc(String app, byte[] body) {
        Message.Response.Builder r = Message.Response.newBuilder();
        try {
            Message.Request req = Message.Request.parseFrom(body);
            if (req.getMethod() == Message.Request.Type.SYNC_VALUE)
                r.setSerializedResponse(sync(app, Message.SyncRequest.parseFrom(req.getSerializedRequest())).toByteString());
            else if (req.getMethod() == Message.Request.Type.STF_VALUE)
                stf(app, Message.StfRequest.parseFrom(req.getSerializedRequest()));
            else
                r.setError("Unknown method " + req.getMethod());
        } catch (Exception e) {
            r.setError("Bad request: " + e.getMessage());
        }
        return r.build();
    }

    private synchronized Message.SyncResponse sync(String app, Message.SyncRequest req) {
        List<Obj> all = sorted(store(app));
        Message.SyncResponse.Builder b = Message.SyncResponse.newBuilder()
                .setServerTime((System.currentTimeMillis() + clockOffset) / 1000);
        for (Message.DataRequest d : req.getDataRequestsList()) {
            Message.DataResponse.Builder db = Message.DataResponse.newBuilder().setRange(d.getRange());
            int limit = d.getObjectLimit() > 0 ? d.getObjectLimit() : Integer.MAX_VALUE;
            long remaining = 0;
            for (Obj o : all) {
                if (!in(d.getRange(), o.updateId) || (o.deleted && d.getInitialSetup()))
                    continue;
                if (db.getObjectsCount() >= limit) {
                    remaining++;
                    continue;
                }
                Message.SyncObject.Builder so = Message.SyncObject.newBuilder()
                        .setId(o.item.getId()).setType(o.type).setUpdateId(o.updateId);
                if (o.deleted)
                    so.setDeleted(true);
                else
                    so.setHash(hash(o)).setData(o.item.toByteString());
                db.addObjects(so);
            }
            if (remaining > 0)
                db.setMoreData(true).setRemainingObjects(remaining);
            b.addData(db);
        }
        for (Message.ObjectRange r : req.getHashChecksList()) {
            long sum = 0;
            int count = 0;
            for (Obj o : all) {
                if (!o.deleted && in(r, o.updateId)) {
                    sum += hash(o);
                    count++;
                }
            }
            b.addHashes(Message.RangeHash.newBuilder().setRange(r).setHash((int) sum).setObjectCount(count));
        }
        return b.build();
    }

    private static boolean in(Message.ObjectRange r, long uid) {
        return uid >= r.getStart() && (r.getEnd() == 0 || uid < r.getEnd());
    }

    private static int hash(Obj o) {
        return Arrays.hashCode(o.item.toByteArray());
    }

    private synchronized void stf(String app, Message.StfRequest req) throws IOException {
        Store s = store(app);
        for (Message.StfMessage m : req.getMessagesList()) {
            if (m.getType() != Message.StfMessage.Type.CRUD_VALUE)
                throw new IOException("Unknown message type " + m.getType());
            Message.CRUD c = Message.CRUD.parseFrom(m.getMessage());
            for (Message.Item i : c.getCreateList())
                put(s, uuid(i.getId()), i.getType(), i, false);
            for (Message.Item i : c.getUpdateList()) {
                Obj o = s.objects.get(uuid(i.getId()));
                Message.Item.Builder b = o == null || o.deleted ? Message.Item.newBuilder() : o.item.toBuilder();
                b.setId(i.getId()).setType(i.getType());
                for (Message.Attribute a : i.getAttributeList())
                    setAttribute(b, a);
                for (Message.Relationship r : i.getRelationshipList())
                    setRelationship(b, r.getName(), r);
                put(s, uuid(i.getId()), i.getType(), b.build(), false);
            }
            for (Message.Item i : c.getDeleteList()) {
                Obj o = s.objects.get(uuid(i.getId()));
                put(s, uuid(i.getId()), i.getType(), o == null ? i : o.item, true);
            }
            for (Message.Relationship r : c.getAddList())
                relate(s, r, r);
            for (Message.Relationship r : c.getClearList())
                relate(s, r, null);
        }
        save();
    }

    /** Sets (or, with set null, clears) the owner's relationship named as in r. */
    private void relate(Store s, Message.Relationship r, Message.Relationship set) {
        String owner = uuid(r.getRight());
        Obj o = s.objects.get(owner);
        if (o == null || o.deleted)
            return;
        Message.Item.Builder b = o.item.toBuilder();
        setRelationship(b, r.getName(), set);
        put(s, owner, o.type, b.build(), false);
    }

    private static void setAttribute(Message.Item.Builder b, Message.Attribute a) {
        for (int i = 0; i < b.getAttributeCount(); i++) {
            if (b.getAttribute(i).getKey().equals(a.getKey())) {
                b.setAttribute(i, a);
                return;
            }
        }
        b.addAttribute(a);
    }

    private static void setRelationship(Message.Item.Builder b, String name, Message.Relationship r) {
        for (int i = 0; i < b.getRelationshipCount(); i++) {
            if (b.getRelationship(i).getName().equals(name)) {
                b.removeRelationship(i);
                break;
            }
        }
        if (r != null)
            b.addRelationship(r);
    }

    /** Gives the object its new state and the app's next update id. */
    private static long put(Store s, String id, String type, Message.Item item, boolean deleted) {
        Obj o = new Obj();
        o.type = type;
        o.deleted = deleted;
        o.item = item.toBuilder().setId(bytes(id)).setType(type).build();
        o.updateId = ++s.last;
        s.objects.put(id, o);
        return o.updateId;
    }

    private static List<Obj> sorted(Store s) {
        List<Obj> l = new ArrayList<Obj>(s.objects.values());
        Collections.sort(l, (a, b) -> Long.compare(a.updateId, b.updateId));
        return l;
    }

    // ---- the data folder ----

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> readTable(String name) throws IOException {
        File f = new File(dir, name);
        return f.isFile() ? JSON.readValue(f, LinkedHashMap.class) : new LinkedHashMap<String, Map<String, Object>>();
    }

    @SuppressWarnings("unchecked")
    private Store store(String app) {
        Store s = stores.get(app);
        if (s != null)
            return s;
        s = new Store();
        File f = new File(dir, "objects/" + app + ".json");
        try {
            if (f.isFile()) {
                Map<String, Object> m = JSON.readValue(f, Map.class);
                s.last = ((Number) m.get("last_update_id")).longValue();
                for (Map<String, Object> j : (List<Map<String, Object>>) m.get("objects")) {
                    Obj o = new Obj();
                    String id = (String) j.get("id");
                    o.type = (String) j.get("type");
                    o.updateId = ((Number) j.get("update_id")).longValue();
                    o.deleted = Boolean.TRUE.equals(j.get("deleted"));
                    Message.Item.Builder b = Message.Item.newBuilder();
                    TextFormat.merge(String.valueOf(j.get("item")), b);
                    o.item = b.setId(bytes(id)).setType(o.type).build();
                    o.text = String.valueOf(j.get("item"));
                    s.objects.put(id, o);
                    s.last = Math.max(s.last, o.updateId);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
        stores.put(app, s);
        return s;
    }

    private synchronized void save() throws IOException {
        write("keys.json", keys);
        write("users.json", users);
        write("devices.json", devices);
        for (Map.Entry<String, Store> e : stores.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Obj o : sorted(e.getValue())) {
                Map<String, Object> j = new LinkedHashMap<String, Object>();
                j.put("id", uuid(o.item.getId()));
                j.put("type", o.type);
                j.put("update_id", o.updateId);
                j.put("deleted", o.deleted);
                if (o.text == null)
                    o.text = TextFormat.printer().escapingNonAscii(false)
                            .printToString(o.item.toBuilder().clearId().clearType().build());
                j.put("item", o.text);
                list.add(j);
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("last_update_id", e.getValue().last);
            m.put("objects", list);
            write("objects/" + e.getKey() + ".json", m);
        }
    }

    private void write(String name, Object value) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        JSON.writerWithDefaultPrettyPrinter().writeValue(f, value);
    }

    // ---- small helpers ----

    public static Message.Attribute text(String key, String value) {
        Message.Value.Builder v = Message.Value.newBuilder().setType(Message.Value.Type.TEXT);
        if (value != null)
            v.setText(value);
        return Message.Attribute.newBuilder().setKey(key).setValue(v).build();
    }

    private static String uuid(ByteString b) {
        ByteBuffer buf = ByteBuffer.wrap(b.toByteArray());
        if (b.size() != 16)
            throw new IllegalArgumentException("An id has 16 bytes, not " + b.size());
        return new UUID(buf.getLong(), buf.getLong()).toString();
    }

    /** The canonical form of a UUID text, or null when it is not one. */
    private static String uuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ByteString bytes(String uuid) {
        UUID u = UUID.fromString(uuid);
        return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits()).array());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0)
                    q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] body) throws IOException {
        try {
            Object o = JSON.readValue(body, Object.class);
            return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
        } catch (IOException e) {
            return new HashMap<String, Object>();
        }
    }

    private static Reply json(int status, Object value) throws IOException {
        return new Reply(status, JSON_TYPE, JSON.writeValueAsBytes(value));
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, Collections.singletonMap("error", message));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
