/*
 * Server stand-in (see StubServer): photo lists (mobile.photolist.*) and their pictures as static
 * files /photolist/<list>/<Files_ID>.<fullsize|medium|small|xsmall>.jpg.
 *
 * Data: the pl_* tables of seed/40-photolists.json. A list is seen by the users of its "users" map
 * (data_user ID -> access type "ut", 0 = owner). Rows carry a change stamp "TS" (not sent): a
 * list's TimeStamp is the newest stamp of the list, its fields and options; a registration's
 * TimeStamp is its own stamp, moved on whenever its values or pictures change, so
 * get.registrations answers only what changed since the mdf the app sends back. Answers are
 * streamed by the app (JsonStreamingProcessor), so they hold only the keys it declares.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.StubServer.Upload;

import static stubserver.CaptureCommands.num;
import static stubserver.CaptureCommands.pick;
import static stubserver.CaptureCommands.since;
import static stubserver.CaptureCommands.stamp;
import static stubserver.CaptureCommands.str;

class PhotoListCommands {

    static final List<String> FIELD_KEYS = Arrays.asList("ID", "PhotoList_ID", "Name", "Description", "DataType", "IsLocation",
            "IncludedInReport", "Active", "OrderNumber", "SystemType", "IncludedInMobile", "IncludedInMobileDetail");
    static final List<String> OPTION_KEYS = Arrays.asList("ID", "PhotoListMetaField_ID", "OrderNumber", "Value", "UUID");
    static final List<String> PICTURE_KEYS = Arrays.asList("ID", "Files_ID", "PhotoListRegistration_ID", "uuid", "Orientation", "Deleted");
    static final List<String> VALUE_KEYS = Arrays.asList("id", "reg_id", "field_id", "option_id", "value");
    /** The sizes the app fetches: types 1 (full), 4, 3 (list icons) and 2. */
    static final String[] VARIANTS = {"fullsize", "medium", "small", "xsmall"};

    private static final Pattern OPTION_PART = Pattern.compile("(\\d+)_(\\d+)");
    private static final Pattern PICTURE_PART = Pattern.compile("(.+)_file_(\\d*)");
    private static final Pattern PICTURE_DELETE = Pattern.compile("(.+)_file_(\\d+)_x");

    private final StubServer server;
    private long clock = 1;

    private PhotoListCommands(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) throws IOException {
        PhotoListCommands c = new PhotoListCommands(server);
        c.prepareSeed();
        server.register("mobile.photolist.get.lists", c::getLists);
        server.register("mobile.photolist.insert.custom.options", c::insertCustomOptions);
        server.register("mobile.photolist.registration.update", c::updateRegistration);
        server.register("mobile.photolist.registration.delete", c::deleteRegistration);
        server.register("mobile.photolist.get.registrations", c::getRegistrations);
        server.register("mobile.photolist.image.update", c::updateImage);
    }

    private void prepareSeed() throws IOException {
        for (String table : new String[]{"pl_lists", "pl_fields", "pl_options", "pl_registrations", "pl_pictures", "pl_values"})
            for (JsonObject row : rows(table)) {
                if (!row.has("TS"))
                    row.addProperty("TS", 1);
                String uuidKey = table.equals("pl_options") ? "UUID" : "uuid";
                if ((table.equals("pl_options") || table.equals("pl_registrations") || table.equals("pl_pictures")) && !row.has(uuidKey))
                    row.addProperty(uuidKey, UUID.nameUUIDFromBytes((table + ":" + num(row, table.equals("pl_registrations") ? "id" : "ID"))
                            .getBytes(StandardCharsets.UTF_8)).toString());
            }
        for (JsonObject registration : rows("pl_registrations"))
            if (!registration.has("deleted"))
                registration.addProperty("deleted", false);
        for (JsonObject picture : rows("pl_pictures")) {
            if (!picture.has("Deleted"))
                picture.addProperty("Deleted", false);
            JsonObject registration = server.find("pl_registrations", "id", num(picture, "PhotoListRegistration_ID"));
            storePicture(num(registration, "pl_id"), num(picture, "Files_ID"), CaptureCommands.picture(num(picture, "Files_ID"), 64, 48, "jpg"));
        }
        for (JsonObject list : rows("pl_lists"))
            if (num(list, "image_id") > 0)
                storePicture(num(list, "id"), num(list, "image_id"), CaptureCommands.picture(num(list, "image_id"), 96, 96, "jpg"));
    }

    /** Every list the user sees; the full definition (meta) only where l_<id> differs from the list's TimeStamp. */
    private Reply getLists(Request r) {
        JsonArray lists = new JsonArray();
        for (JsonObject list : rows("pl_lists")) {
            Integer accessType = accessType(list, r);
            if (accessType == null)
                continue;
            int id = num(list, "id");
            String timeStamp = stamp(definitionsClock(id));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", str(list, "name"));
            o.addProperty("rc", registrations(id).size());
            o.addProperty("ut", accessType);
            o.addProperty("TimeStamp", timeStamp);
            o.addProperty("demo", CaptureCommands.bool(list, "demo"));
            o.addProperty("image_id", num(list, "image_id"));
            List<JsonObject> fields = children("pl_fields", "PhotoList_ID", id);
            if (!timeStamp.equals(r.get("l_" + id)) && !fields.isEmpty()) {
                // The app dispatches a field's options before the field, and the first object it
                // meets must carry PhotoList_ID: fields without options go first.
                fields.sort(Comparator.comparing((JsonObject f) -> !children("pl_options", "PhotoListMetaField_ID", num(f, "ID")).isEmpty())
                        .thenComparingInt(f -> num(f, "OrderNumber")));
                JsonArray meta = new JsonArray();
                for (JsonObject field : fields) {
                    JsonObject f = pick(field, FIELD_KEYS);
                    JsonArray options = new JsonArray();
                    for (JsonObject option : children("pl_options", "PhotoListMetaField_ID", num(field, "ID")))
                        options.add(pick(option, OPTION_KEYS));
                    if (options.size() > 0)
                        f.add("Options", options);
                    meta.add(f);
                }
                o.add("meta", meta);
            }
            lists.add(o);
        }
        return Reply.json(lists);
    }

    /** Options the app made for list fields (<field>_<n> = value, <field>_<n>_uuid); answered by cgi_number n. */
    private Reply insertCustomOptions(Request r) throws Failure {
        JsonObject list = list(r);
        int listId = num(list, "id");
        if (!stamp(definitionsClock(listId)).equals(r.get("mdf")))
            return outdated();
        JsonArray options = new JsonArray();
        for (String key : new ArrayList<>(r.params.keySet())) {
            Matcher m = OPTION_PART.matcher(key);
            if (!m.matches())
                continue;
            JsonObject field = field(listId, m.group(1));
            String uuid = r.get(key + "_uuid");
            JsonObject option = uuid == null ? null : server.find("pl_options", "UUID", uuid);
            if (option == null) {
                option = new JsonObject();
                option.addProperty("ID", server.newId());
                option.addProperty("PhotoListMetaField_ID", num(field, "ID"));
                option.addProperty("OrderNumber", children("pl_options", "PhotoListMetaField_ID", num(field, "ID")).size() + 1);
                option.addProperty("Value", r.get(key));
                option.addProperty("UUID", uuid == null ? UUID.randomUUID().toString() : uuid);
                touch(option);
                server.table("pl_options").add(option);
            }
            JsonObject o = new JsonObject();
            o.addProperty("option_id", num(option, "ID"));
            o.addProperty("field_id", num(field, "ID"));
            o.addProperty("order_number", num(option, "OrderNumber"));
            o.addProperty("value", str(option, "Value"));
            o.addProperty("cgi_number", Integer.parseInt(m.group(2)));
            options.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", false);
        reply.addProperty("mdf", stamp(definitionsClock(listId)));
        reply.add("options", options);
        return Reply.json(reply);
    }

    /**
     * A new (uuid) or changed (reg_id) registration: field_<field> = option ID or text, pictures
     * <uuid>_file_ (new) / <uuid>_file_<picture> (replaced) / <uuid>_file_<picture>_x (deleted).
     * Answers the Files_ID given to each uploaded picture by its file name.
     */
    private Reply updateRegistration(Request r) throws Failure {
        JsonObject list = list(r);
        int listId = num(list, "id");
        if (!stamp(definitionsClock(listId)).equals(r.get("mdf")))
            return outdated();
        JsonObject registration;
        if (r.get("reg_id") != null) {
            registration = server.find("pl_registrations", "id", r.get("reg_id"));
            if (registration == null || num(registration, "pl_id") != listId || CaptureCommands.bool(registration, "deleted"))
                throw new Failure(404, "No registration " + r.get("reg_id") + " in photo list " + listId);
        } else {
            if (r.get("uuid") == null || r.get("uuid").isEmpty())
                throw new Failure(400, "A new registration needs its uuid");
            registration = server.find("pl_registrations", "uuid", r.get("uuid"));
            if (registration == null) {
                registration = new JsonObject();
                registration.addProperty("id", server.newId());
                registration.addProperty("pl_id", listId);
                registration.addProperty("uuid", r.get("uuid"));
                registration.addProperty("deleted", false);
                registration.addProperty("User_ID", CaptureCommands.userId(r));
                server.table("pl_registrations").add(registration);
            }
        }
        int id = num(registration, "id");

        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().startsWith("field_"))
                continue;
            JsonObject field = field(listId, param.getKey().substring(6));
            JsonObject value = null;
            for (JsonObject v : children("pl_values", "reg_id", id))
                if (num(v, "field_id") == num(field, "ID"))
                    value = v;
            if (value == null) {
                value = new JsonObject();
                value.addProperty("id", server.newId());
                value.addProperty("reg_id", id);
                value.addProperty("field_id", num(field, "ID"));
                server.table("pl_values").add(value);
            }
            value.remove("option_id");
            value.remove("value");
            if (num(field, "DataType") == 5 && !param.getValue().isEmpty())
                value.addProperty("option_id", Integer.parseInt(param.getValue().trim()));
            else
                value.addProperty("value", param.getValue());
            touch(value);
        }

        JsonArray files = new JsonArray();
        for (Map.Entry<String, Upload> part : r.uploads.entrySet()) {
            Matcher m = PICTURE_PART.matcher(part.getKey());
            if (!m.matches())
                continue;
            JsonObject picture = m.group(2).isEmpty() ? server.find("pl_pictures", "uuid", m.group(1))
                    : server.find("pl_pictures", "ID", m.group(2));
            if (picture == null || num(picture, "PhotoListRegistration_ID") != id) {
                picture = new JsonObject();
                picture.addProperty("ID", server.newId());
                picture.addProperty("PhotoListRegistration_ID", id);
                picture.addProperty("uuid", m.group(1));
                picture.addProperty("Orientation", 0);
                picture.addProperty("Deleted", false);
                server.table("pl_pictures").add(picture);
            }
            int filesId = server.newId();
            picture.addProperty("Files_ID", filesId);
            touch(picture);
            storePicture(listId, filesId, part.getValue().bytes);
            JsonObject file = new JsonObject();
            file.addProperty("id", filesId);
            file.addProperty("name", part.getValue().fileName);
            files.add(file);
        }
        for (String key : r.params.keySet()) {
            Matcher m = PICTURE_DELETE.matcher(key);
            JsonObject picture = m.matches() ? server.find("pl_pictures", "ID", m.group(2)) : null;
            if (picture != null && num(picture, "PhotoListRegistration_ID") == id) {
                picture.addProperty("Deleted", true);
                touch(picture);
            }
        }
        touch(registration);

        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", false);
        reply.add("files", files);
        return Reply.json(reply);
    }

    private Reply deleteRegistration(Request r) throws Failure {
        JsonObject list = list(r);
        JsonObject registration = server.find("pl_registrations", "id", r.get("reg_id"));
        boolean success = registration != null && num(registration, "pl_id") == num(list, "id")
                && !CaptureCommands.bool(registration, "deleted");
        if (success) {
            registration.addProperty("deleted", true);
            touch(registration);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return Reply.json(reply);
    }

    /** Registrations changed since mdf (all when empty, deleted ones only then as {id, deleted}), or the one of reg_id. */
    private Reply getRegistrations(Request r) throws Failure {
        JsonObject list = list(r);
        int listId = num(list, "id");
        String single = r.get("reg_id");
        long since = single != null ? 0 : since(r.get("mdf"));
        JsonArray out = new JsonArray();
        for (JsonObject registration : children("pl_registrations", "pl_id", listId)) {
            boolean deleted = CaptureCommands.bool(registration, "deleted");
            if (single != null ? !single.equals(str(registration, "id")) || deleted
                    : registration.get("TS").getAsLong() <= since || (deleted && since == 0))
                continue;
            int id = num(registration, "id");
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("deleted", deleted);
            if (!deleted) {
                o.addProperty("pl_id", listId);
                o.addProperty("uuid", str(registration, "uuid"));
                o.addProperty("TimeStamp", stamp(registration.get("TS").getAsLong()));
                // Every picture and value of a changed registration: the app replaces them all.
                JsonArray pictures = new JsonArray();
                for (JsonObject picture : children("pl_pictures", "PhotoListRegistration_ID", id))
                    if (since > 0 || !CaptureCommands.deleted(picture))
                        pictures.add(pick(picture, PICTURE_KEYS));
                JsonArray values = new JsonArray();
                for (JsonObject value : children("pl_values", "reg_id", id))
                    values.add(pick(value, VALUE_KEYS));
                o.add("pics", pictures);
                o.add("vals", values);
            }
            out.add(o);
        }
        return Reply.json(out);
    }

    private Reply updateImage(Request r) throws Failure {
        JsonObject list = list(r);
        Upload upload = r.uploads.get("list_image");
        if ("1".equals(r.get("delete_current_image"))) {
            list.addProperty("image_id", 0);
        } else if (upload != null) {
            int filesId = server.newId();
            storePicture(num(list, "id"), filesId, upload.bytes);
            list.addProperty("image_id", filesId);
        } else {
            throw new Failure(400, "Neither list_image nor delete_current_image");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("list_id", num(list, "id"));
        reply.addProperty("image_id", num(list, "image_id"));
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------------------------------------

    /** The picture under every size the app asks for; the stand-in does not scale. */
    private void storePicture(int listId, int filesId, byte[] bytes) {
        for (String variant : VARIANTS)
            server.files.put("/photolist/" + listId + "/" + filesId + "." + variant + ".jpg", bytes);
    }

    private JsonObject list(Request r) throws Failure {
        JsonObject list = server.find("pl_lists", "id", r.getInt("list_id", -1));
        if (list == null || accessType(list, r) == null)
            throw new Failure(404, "No photo list " + r.get("list_id"));
        return list;
    }

    private JsonObject field(int listId, String fieldId) throws Failure {
        JsonObject field = server.find("pl_fields", "ID", fieldId);
        if (field == null || num(field, "PhotoList_ID") != listId)
            throw new Failure(400, "Field " + fieldId + " is not a field of photo list " + listId);
        return field;
    }

    private static Integer accessType(JsonObject list, Request r) {
        JsonElement entry = list.getAsJsonObject("users").get(String.valueOf(CaptureCommands.userId(r)));
        return entry == null ? null : entry.getAsInt();
    }

    private List<JsonObject> registrations(int listId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject registration : children("pl_registrations", "pl_id", listId))
            if (!CaptureCommands.bool(registration, "deleted"))
                out.add(registration);
        return out;
    }

    private long definitionsClock(int listId) {
        long max = server.find("pl_lists", "id", listId).get("TS").getAsLong();
        for (JsonObject field : children("pl_fields", "PhotoList_ID", listId)) {
            max = Math.max(max, field.get("TS").getAsLong());
            for (JsonObject option : children("pl_options", "PhotoListMetaField_ID", num(field, "ID")))
                max = Math.max(max, option.get("TS").getAsLong());
        }
        return max;
    }

    private static Reply outdated() {
        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", true);
        return Reply.json(reply);
    }

    private void touch(JsonObject row) {
        row.addProperty("TS", ++clock);
    }

    private List<JsonObject> rows(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : server.table(table))
            rows.add(e.getAsJsonObject());
        return rows;
    }

    private List<JsonObject> children(String table, String key, int id) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : rows(table))
            if (num(row, key) == id)
                rows.add(row);
        return rows;
    }
}
