// Stand-in for the four cloud services the app's cloud sessions call (Dropbox's API v2, Google
// Drive's API v3, Microsoft Graph's OneDrive and Box's API 2.0 with its OAuth code exchange), which
// no machine here reaches: one HTTP server on 127.0.0.1 over a folder, answering exactly the calls
// of remote/DropboxSession, GoogleDriveSession, OneDriveSession, BoxSession and AuthDialog, written
// from those callers. The folder's files are what every service lists; ids are kept per path (the
// root is "root", or "0" on Box), sizes and dates come from the files. An account's "server_<index>"
// setting (scheme, host and port) sends its calls here. Any bearer token is taken and any code is
// exchanged for a new token: no key exists.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    static final String FOLDER = "application/vnd.google-apps.folder";
    /** Entries of a Dropbox or OneDrive page (the services choose it; Drive and Box are asked for theirs). */
    static final int PAGE = 200;

    private final File root;
    private final HttpServer http;
    private final Map<String, String> paths = new HashMap<>(); // id -> path in the folder ("" the root)
    private final Map<String, String> ids = new HashMap<>(); // path -> id
    private int next = 1;

    /** A failed call: the status the service answers. */
    static class Status extends IOException {
        final int code;

        Status(int code) {
            super(String.valueOf(code));
            this.code = code;
        }
    }

    public CloudServer(File root) throws IOException {
        this.root = root;
        paths.put("root", "");
        paths.put("0", "");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving; returns the address for the accounts' "server_" setting. */
    public String start() {
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        try {
            if (path.equals("/oauth2/token")) {
                // Only the presence of a "code" part is checked, and grant_type, client_id and
                // client_secret are not. A refresh_token grant, which Box accepts without a code,
                // gets 400 here.
                if (!multipart(ex).containsKey("code")) {
                    throw new Status(400);
                }
                JsonObject token = new JsonObject();
                token.addProperty("access_token", UUID.randomUUID().toString());
                token.addProperty("refresh_token", UUID.randomUUID().toString());
                token.addProperty("expires_in", 3600);
                token.addProperty("token_type", "bearer");
                reply(ex, 200, token);
            } else if (!String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
                throw new Status(401);
            } else if (path.startsWith("/2/files/")) {
                dropbox(ex, path.substring(9));
            } else if (path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files")) {
                drive(ex, path);
            } else if (path.startsWith("/v1.0/me/drive/root")) {
                oneDrive(ex, path.substring(19));
            } else if (path.startsWith("/2.0/") || path.startsWith("/api/2.0/files/")) {
                box(ex, path);
            } else {
                throw new Status(404);
            }
        } catch (Status e) {
            ex.sendResponseHeaders(e.code, -1);
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    // ---- the folder ----

    private File file(String path) {
        return path.isEmpty() ? root : new File(root, path);
    }

    private File existing(String path, int missing) throws Status {
        File f = file(path);
        if (!f.exists()) {
            throw new Status(missing);
        }
        return f;
    }

    private static String child(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    private List<String> children(String path, int missing) throws Status {
        String[] names = existing(path, missing).list();
        if (names == null) {
            throw new Status(missing);
        }
        Arrays.sort(names);
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(child(path, name));
        }
        return list;
    }

    private synchronized String id(String path) {
        String id = path.isEmpty() ? "root" : ids.get(path);
        if (id == null) {
            id = String.valueOf(next++);
            ids.put(path, id);
            paths.put(id, path);
        }
        return id;
    }

    private synchronized String pathOf(String id) throws Status {
        String path = paths.get(id);
        if (path == null) {
            throw new Status(404);
        }
        return path;
    }

    /** Moves the entry at from (and all below it) to to, keeping their ids; a null to deletes them. */
    private synchronized void move(String from, String to, int conflict) throws IOException {
        File source = existing(from, 404);
        if (to == null) {
            deleteAll(source);
        } else if (file(to).exists() || !source.renameTo(file(to))) {
            throw new Status(conflict);
        }
        for (Map.Entry<String, String> e : new HashMap<>(ids).entrySet()) {
            if (e.getKey().equals(from) || e.getKey().startsWith(from + "/")) {
                ids.remove(e.getKey());
                paths.remove(e.getValue());
                if (to != null) {
                    ids.put(to + e.getKey().substring(from.length()), e.getValue());
                    paths.put(e.getValue(), to + e.getKey().substring(from.length()));
                }
            }
        }
    }

    private static void deleteAll(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            deleteAll(list[i]);
        }
        f.delete();
    }

    private void create(String path, boolean folder, int conflict) throws IOException {
        if (!file(path).getParentFile().isDirectory()) {
            throw new Status(404);
        }
        if (file(path).exists() || !(folder ? file(path).mkdir() : file(path).createNewFile())) {
            throw new Status(conflict);
        }
    }

    private void write(String path, InputStream body) throws IOException {
        Files.copy(body, file(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String time(File f) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(f.lastModified()));
    }

    // ---- HTTP ----

    private static String text(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static void reply(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The file's bytes, from the start of an open Range ("bytes=N-") when one is asked. */
    private static void download(HttpExchange ex, File f) throws IOException {
        long length = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // Only an open range parses. A closed one such as "bytes=0-99" makes parseLong throw,
            // so the call answers 400, where the four services answer 206 with just that slice.
            from = Long.parseLong(range.replaceAll("bytes=(\\d+)-", "$1"));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, length == from ? -1 : length - from);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    // ---- Dropbox: POST /2/files/<call>, paths in a JSON argument (in the body, or a header) ----

    private JsonObject dropboxEntry(String path) {
        File f = file(path);
        JsonObject o = new JsonObject();
        o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        o.addProperty("name", f.getName());
        o.addProperty("path_lower", ("/" + path).toLowerCase(Locale.ROOT));
        o.addProperty("path_display", "/" + path);
        o.addProperty("id", "id:" + id(path));
        if (!f.isDirectory()) {
            o.addProperty("client_modified", time(f));
            o.addProperty("server_modified", time(f));
            o.addProperty("rev", Long.toHexString(f.lastModified()));
            o.addProperty("size", f.length());
        }
        return o;
    }

    private static String dropboxPath(JsonObject arg, String key) {
        return arg.get(key).getAsString().replaceFirst("^/", "");
    }

    private JsonObject dropboxPage(String path, int offset) throws Status {
        List<String> list = children(path, 409);
        JsonArray entries = new JsonArray();
        for (int i = offset; i < list.size() && i < offset + PAGE; i++) {
            entries.add(dropboxEntry(list.get(i)));
        }
        JsonObject page = new JsonObject();
        page.add("entries", entries);
        page.addProperty("cursor", (offset + PAGE) + ":" + path);
        page.addProperty("has_more", offset + PAGE < list.size());
        return page;
    }

    private void dropbox(HttpExchange ex, String call) throws IOException {
        boolean content = call.equals("download") || call.equals("upload");
        JsonObject arg = json(content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : text(ex));
        JsonObject result = new JsonObject();
        switch (call) {
            case "list_folder":
                reply(ex, 200, dropboxPage(dropboxPath(arg, "path"), 0));
                return;
            case "list_folder/continue":
                String[] cursor = arg.get("cursor").getAsString().split(":", 2);
                reply(ex, 200, dropboxPage(cursor[1], Integer.parseInt(cursor[0])));
                return;
            case "get_metadata":
                existing(dropboxPath(arg, "path"), 409);
                reply(ex, 200, dropboxEntry(dropboxPath(arg, "path")));
                return;
            case "download":
                File f = existing(dropboxPath(arg, "path"), 409);
                if (f.isDirectory()) {
                    throw new Status(409);
                }
                download(ex, f);
                return;
            case "upload":
                if (!file(dropboxPath(arg, "path")).getParentFile().isDirectory()) {
                    throw new Status(409);
                }
                // The Dropbox "mode" argument is ignored and an existing file is always
                // overwritten, whereas Dropbox overwrites only when the mode asks for it.
                write(dropboxPath(arg, "path"), ex.getRequestBody());
                reply(ex, 200, dropboxEntry(dropboxPath(arg, "path")));
                return;
            case "create_folder_v2":
                create(dropboxPath(arg, "path"), true, 409);
                result.add("metadata", dropboxEntry(dropboxPath(arg, "path")));
                break;
            case "delete_v2":
                existing(dropboxPath(arg, "path"), 409);
                result.add("metadata", dropboxEntry(dropboxPath(arg, "path")));
                move(dropboxPath(arg, "path"), null, 409);
                break;
            case "move_v2":
                existing(dropboxPath(arg, "from_path"), 409);
                move(dropboxPath(arg, "from_path"), dropboxPath(arg, "to_path"), 409);
                result.add("metadata", dropboxEntry(dropboxPath(arg, "to_path")));
                break;
            default:
                throw new Status(404);
        }
        reply(ex, 200, result);
    }

    // ---- Google Drive: /drive/v3/files[/<id>] and /upload/drive/v3/files/<id>, by id ----

    private JsonObject driveEntry(String path) {
        File f = file(path);
        JsonObject o = new JsonObject();
        // Every field is always sent and any "fields" parameter is ignored; Drive v3 itself
        // returns only kind, id, name and mimeType unless fields asks for more.
        o.addProperty("id", id(path));
        o.addProperty("name", f.getName());
        o.addProperty("mimeType", f.isDirectory() ? FOLDER : "application/octet-stream");
        o.addProperty("modifiedTime", time(f));
        if (!f.isDirectory()) {
            o.addProperty("size", String.valueOf(f.length()));
        }
        return o;
    }

    private void drive(HttpExchange ex, String uri) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        String id = uri.replaceFirst("^(/upload)?/drive/v3/files/?", "");
        if (uri.startsWith("/upload/")) {
            if (!method.equals("PATCH") || !existing(pathOf(id), 404).isFile()) {
                throw new Status(404);
            }
            write(pathOf(id), ex.getRequestBody());
            reply(ex, 200, driveEntry(pathOf(id)));
        } else if (id.isEmpty() && method.equals("GET")) {
            // q is "'<parent id>' in parents and trashed=false"
            List<String> list = children(pathOf(q.get("q").replaceAll("^'([^']*)'.*", "$1")), 404);
            int offset = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
            // pageSize must be sent, since a missing one makes parseInt throw and the call answers
            // 400, while Drive treats it as optional. Of q only the leading parent id is read, so
            // clauses such as trashed=false change nothing.
            int size = Integer.parseInt(q.get("pageSize"));
            JsonArray files = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + size; i++) {
                files.add(driveEntry(list.get(i)));
            }
            JsonObject page = new JsonObject();
            page.add("files", files);
            if (offset + size < list.size()) {
                page.addProperty("nextPageToken", String.valueOf(offset + size));
            }
            reply(ex, 200, page);
        } else if (id.isEmpty() && method.equals("POST")) {
            JsonObject meta = json(text(ex));
            String path = child(pathOf(meta.getAsJsonArray("parents").get(0).getAsString()), meta.get("name").getAsString());
            create(path, meta.has("mimeType") && FOLDER.equals(meta.get("mimeType").getAsString()), 409);
            reply(ex, 200, driveEntry(path));
        } else if (method.equals("GET") && "media".equals(q.get("alt")) && existing(pathOf(id), 404).isFile()) {
            download(ex, file(pathOf(id)));
        } else if (method.equals("PATCH")) {
            // Only addParents and the body's name are read, and both are required, else the call
            // answers 400. removeParents is ignored, whereas Drive lets a PATCH rename without
            // moving or move without renaming.
            move(pathOf(id), child(pathOf(q.get("addParents")), json(text(ex)).get("name").getAsString()), 409);
            reply(ex, 200, driveEntry(pathOf(id)));
        } else if (method.equals("DELETE") && !id.equals("root")) {
            move(pathOf(id), null, 404);
            ex.sendResponseHeaders(204, -1);
        } else {
            throw new Status(404);
        }
    }

    // ---- OneDrive: /v1.0/me/drive/root[:/<path>:][/children|/content], by path ----

    private JsonObject oneDriveEntry(String path) {
        File f = file(path);
        JsonObject o = new JsonObject();
        o.addProperty("id", id(path));
        o.addProperty("name", f.getName());
        // A folder's size here is whatever File.length gives for a directory, while OneDrive
        // reports the total size of the folder's contents.
        o.addProperty("size", f.length());
        o.addProperty("lastModifiedDateTime", time(f));
        if (f.isDirectory()) {
            o.add("folder", new JsonObject());
        } else {
            o.add("file", new JsonObject());
        }
        return o;
    }

    private void oneDrive(HttpExchange ex, String rest) throws IOException {
        String path = "";
        if (rest.startsWith(":")) {
            int end = rest.indexOf(':', 1);
            path = URLDecoder.decode(rest.substring(2, end), "UTF-8");
            rest = rest.substring(end + 1);
        }
        String method = ex.getRequestMethod();
        if (rest.equals("/children") && method.equals("GET")) {
            List<String> list = children(path, 404);
            String skip = query(ex).get("$skiptoken");
            int offset = skip == null ? 0 : Integer.parseInt(skip);
            JsonArray values = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + PAGE; i++) {
                values.add(oneDriveEntry(list.get(i)));
            }
            JsonObject page = new JsonObject();
            page.add("value", values);
            if (offset + PAGE < list.size()) {
                page.addProperty("@odata.nextLink", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + ex.getRequestURI().getRawPath() + "?$skiptoken=" + (offset + PAGE));
            }
            reply(ex, 200, page);
        } else if (rest.equals("/children") && method.equals("POST")) {
            JsonObject body = json(text(ex));
            existing(path, 404);
            String made = child(path, body.get("name").getAsString());
            create(made, body.has("folder"), 409);
            reply(ex, 201, oneDriveEntry(made));
        } else if (rest.equals("/content") && method.equals("GET") && existing(path, 404).isFile()) {
            download(ex, file(path));
        } else if (rest.equals("/content") && method.equals("PUT")) {
            if (!file(path).getParentFile().isDirectory() || file(path).isDirectory()) {
                throw new Status(409);
            }
            write(path, ex.getRequestBody());
            reply(ex, 200, oneDriveEntry(path));
        } else if (rest.isEmpty() && method.equals("GET")) {
            existing(path, 404);
            reply(ex, 200, oneDriveEntry(path));
        } else if (rest.isEmpty() && method.equals("DELETE") && !path.isEmpty()) {
            move(path, null, 404);
            ex.sendResponseHeaders(204, -1);
        } else if (rest.isEmpty() && method.equals("PATCH") && !path.isEmpty()) {
            JsonObject body = json(text(ex));
            // parentReference.path is "/drive/root:" and the parent's path
            String parent = body.getAsJsonObject("parentReference").get("path").getAsString().replaceFirst("^/drive/root:/?", "");
            move(path, child(parent, body.get("name").getAsString()), 409);
            reply(ex, 200, oneDriveEntry(child(parent, body.get("name").getAsString())));
        } else {
            throw new Status(404);
        }
    }

    // ---- Box: /2.0/folders/..., /2.0/files/... and uploads at /api/2.0/files/..., by id (root "0") ----

    private JsonObject boxEntry(String path) {
        File f = file(path);
        JsonObject o = new JsonObject();
        o.addProperty("type", f.isDirectory() ? "folder" : "file");
        o.addProperty("id", path.isEmpty() ? "0" : id(path));
        o.addProperty("name", f.getName());
        // A folder's size here is whatever File.length gives for a directory, while Box reports
        // the total size of the folder's contents.
        o.addProperty("size", f.length());
        o.addProperty("modified_at", time(f));
        return o;
    }

    private String boxPath(String id, boolean folder) throws Status {
        String path = pathOf(id);
        if (existing(path, 404).isDirectory() != folder) {
            throw new Status(404);
        }
        return path;
    }

    /** The new name and parent of a JSON body {"name", "parent": {"id"}}. */
    private String boxTarget(JsonObject body) throws Status {
        return child(boxPath(body.getAsJsonObject("parent").get("id").getAsString(), true), body.get("name").getAsString());
    }

    private void box(HttpExchange ex, String uri) throws IOException {
        String method = ex.getRequestMethod();
        String[] part = uri.split("/");
        if (uri.startsWith("/api/") && method.equals("POST")) {
            // multipart: "attributes" (name, and parent for a new file), then "file"
            Map<String, byte[]> parts = multipart(ex);
            JsonObject attributes = json(new String(parts.get("attributes"), StandardCharsets.UTF_8));
            String path;
            if (part[4].equals("content")) {
                path = boxTarget(attributes);
                create(path, false, 409);
            } else {
                path = boxPath(part[4], false);
            }
            write(path, new ByteArrayInputStream(parts.get("file")));
            JsonObject result = new JsonObject();
            JsonArray entries = new JsonArray();
            entries.add(boxEntry(path));
            result.add("entries", entries);
            result.addProperty("total_count", 1);
            reply(ex, 201, result);
        } else if (uri.equals("/2.0/folders") && method.equals("POST")) {
            String path = boxTarget(json(text(ex)));
            create(path, true, 409);
            reply(ex, 201, boxEntry(path));
        } else if (part.length == 5 && part[2].equals("folders") && part[4].equals("items") && method.equals("GET")) {
            List<String> list = children(boxPath(part[3], true), 404);
            Map<String, String> q = query(ex);
            // offset and limit must both be sent, since parseInt of a missing one throws and the
            // call answers 400; Box defaults them to 0 and 100.
            int offset = Integer.parseInt(q.get("offset"));
            JsonArray entries = new JsonArray();
            for (int i = offset; i < list.size() && i < offset + Integer.parseInt(q.get("limit")); i++) {
                entries.add(boxEntry(list.get(i)));
            }
            JsonObject page = new JsonObject();
            page.add("entries", entries);
            page.addProperty("total_count", list.size());
            page.addProperty("offset", offset);
            reply(ex, 200, page);
        } else if (part.length == 5 && part[2].equals("files") && part[4].equals("content") && method.equals("GET")) {
            download(ex, file(boxPath(part[3], false)));
        } else if (part.length == 4 && !part[3].equals("0") && (method.equals("PUT") || method.equals("DELETE"))) {
            String path = boxPath(part[3], part[2].equals("folders"));
            if (method.equals("DELETE")) {
                move(path, null, 404);
                ex.sendResponseHeaders(204, -1);
            } else {
                String target = boxTarget(json(text(ex)));
                move(path, target, 409);
                reply(ex, 200, boxEntry(target));
            }
        } else {
            throw new Status(404);
        }
    }
}
