/*
 * The SDK's network requestors send the request over HTTP, but here nothing leaves the process:
 * startPost only buffers the body in memory. finish(), like doGet, passes the URL, headers and
 * body to answer(), which picks the handler from the route after "/2/" and reads the JSON argument
 * from the Dropbox-API-Arg header when one is sent.
 */
package com.garvador.dropboxnew;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the Dropbox API server (stubs/): the SDK's transport, answering its JSON-over-HTTP
 * requests in process from a folder on this machine. A Dropbox path names the file under that
 * folder, matched without regard to case as Dropbox does. It answers the routes the app calls
 * (users/get_current_account, files/list_folder and its continue, get_metadata, delete, copy,
 * upload, download); any other route, such as the sign-in service's token revoke, gets 404. It
 * checks no token.
 */
public class DropboxFolderRequestor extends HttpRequestor {

    private static final int PAGE = 100;
    private final File root;

    public DropboxFolderRequestor(File root) {
        this.root = root;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return answer(url, headers, new byte[0]);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            public OutputStream getBody() { return body; }
            public void close() { }
            public void abort() { }
            public Response finish() throws IOException {
                return answer(url, headers, body.toByteArray());
            }
        };
    }

    private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
        String route = url.substring(url.indexOf("/2/") + 3);
        String json = new String(body, "UTF-8");
        for (Header header : headers) {
            if (header.getKey().equals("Dropbox-API-Arg")) json = header.getValue();
        }
        try {
            JSONObject arg = json.startsWith("{") ? new JSONObject(json) : new JSONObject();
            File file = find(arg.optString("path", arg.optString("from_path")));
            if (route.equals("users/get_current_account")) {
                String user = System.getProperty("user.name");
                return json(200, new JSONObject().put("account_id", String.format("dbid:%035x", root.hashCode() & 0xffffffffL))
                        .put("name", new JSONObject().put("given_name", user).put("surname", "").put("familiar_name", user)
                                .put("display_name", user).put("abbreviated_name", user.substring(0, 1)))
                        .put("email", user + "@localhost").put("email_verified", false).put("disabled", false)
                        .put("locale", Locale.getDefault().getLanguage()).put("referral_link", root.toURI().toString())
                        .put("is_paired", false).put("account_type", tag("basic"))
                        .put("root_info", tag("user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
            } else if (route.equals("files/upload")) {
                // Any write mode in the argument is ignored and an existing file is overwritten,
                // whereas Dropbox's default add mode reports a conflict when a different file is
                // already at the path.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                return json(200, metadata(file));
            } else if (route.equals("files/list_folder/continue")) {
                String cursor = arg.getString("cursor");
                return list(find(cursor.substring(cursor.indexOf(':') + 1)), Integer.parseInt(cursor.substring(0, cursor.indexOf(':'))));
            } else if (!file.exists() || arg.has("rev") && !arg.getString("rev").equals(metadata(file).getString("rev"))) {
                String error = route.equals("files/delete") ? "path_lookup" : route.equals("files/copy") ? "from_lookup" : "path";
                return json(409, new JSONObject().put("error_summary", error + "/not_found/")
                        .put("error", tag(error).put(error, tag("not_found"))));
            } else if (route.equals("files/list_folder")) {
                return list(file, 0);
            } else if (route.equals("files/get_metadata")) {
                return json(200, metadata(file));
            } else if (route.equals("files/delete")) {
                JSONObject metadata = metadata(file);
                delete(file);
                return json(200, metadata);
            } else if (route.equals("files/copy")) {
                File to = find(arg.getString("to_path"));
                if (to.exists()) {
                    return json(409, new JSONObject().put("error_summary", "to/conflict/file/")
                            .put("error", tag("to").put("to", tag("conflict").put("conflict", tag("file")))));
                }
                to.getParentFile().mkdirs();
                Files.copy(file.toPath(), to.toPath());
                return json(200, metadata(to));
            } else if (route.equals("files/download")) {
                return new Response(200, new FileInputStream(file),
                        Collections.singletonMap("Dropbox-API-Result", Collections.singletonList(metadata(file).toString())));
            }
            return new Response(404, new ByteArrayInputStream(("Unknown route " + route).getBytes("UTF-8")), new HashMap<String, List<String>>());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** One page of the folder's entries, in name order; the cursor is "offset:folder path". */
    private Response list(File folder, int from) throws JSONException, IOException {
        // Only the folder's direct children are listed; a recursive flag in the argument is
        // ignored, where Dropbox would also list nested entries.
        File[] files = folder.listFiles();
        Arrays.sort(files);
        JSONArray entries = new JSONArray();
        for (int i = from; i < Math.min(from + PAGE, files.length); i++) {
            entries.put(metadata(files[i]));
        }
        return json(200, new JSONObject().put("entries", entries).put("has_more", from + PAGE < files.length)
                .put("cursor", (from + PAGE) + ":" + path(folder)));
    }

    /** The file under root for a Dropbox path, each part matched ignoring case where one exists. */
    private File find(String path) {
        File file = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File next = new File(file, part);
            String[] names = file.list();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equalsIgnoreCase(part)) next = new File(file, names[i]);
            }
            file = next;
        }
        return file;
    }

    private String path(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private JSONObject metadata(File file) throws JSONException {
        String path = path(file);
        JSONObject metadata = tag(file.isDirectory() ? "folder" : "file").put("name", file.getName())
                .put("id", "id:" + path.toLowerCase()).put("path_lower", path.toLowerCase()).put("path_display", path);
        if (file.isDirectory()) return metadata;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = format.format(new Date(file.lastModified()));
        // The rev is the file's modification time in hex, so it changes only when that time does,
        // whereas Dropbox gives every new revision its own rev.
        return metadata.put("client_modified", modified).put("server_modified", modified)
                .put("rev", String.format("%09x", file.lastModified())).put("size", file.length());
    }

    private static JSONObject tag(String tag) throws JSONException {
        return new JSONObject().put(".tag", tag);
    }

    private static Response json(int status, JSONObject body) throws IOException {
        return new Response(status, new ByteArrayInputStream(body.toString().getBytes("UTF-8")),
                Collections.singletonMap("Content-Type", Collections.singletonList("application/json")));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
