/*
 * Server stand-in (see StubServer): scribbles, pictures drawn on together. A picture has
 * participants (scribble users, each with a key, a colour and rights), a log of markups (shapes,
 * texts, messages, and "remove" / "clear" entries that undo earlier ones) that every participant
 * polls with mobile.scribble.markup.get, and snapshots. The pictures are files under
 * /scribble/<URL>/. Registered from SafetyRoundCommands.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.StubServer.Upload;

import static stubserver.SafetyRoundCommands.bool;
import static stubserver.SafetyRoundCommands.integer;
import static stubserver.SafetyRoundCommands.string;

class ScribbleCommands {

    private static final int LANGUAGE_ENGLISH = 3;
    private static final int MOBILE_WIDTH = 1024;
    private static final int SMALL_WIDTH = 200;
    /** Participants' colours, given in this order to the next one invited. */
    private static final String[] COLORS = {"FF0000", "0000FF", "00A000", "FF8C00", "8000FF", "00A0A0"};
    private static final String[] USER_FIELDS = {"ID", "User_ID", "Name", "Owner", "Email", "Color", "Deleted", "Activated", "AllowMarkup", "AllowInvite"};
    private static final String[] MARKUP_FIELDS = {"ID", "CreatedBy_ScribbleUser_ID", "ScribblePicture_ID", "ClientElementIdentity", "Command", "Value",
            "Color", "Weight", "Text", "ModifiedAt", "CreationDate"};

    private final StubServer server;
    /** The last markup change; ModifiedAt is this as 13 digits, so the app can compare them as text. */
    private long lastChange;

    private ScribbleCommands(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        ScribbleCommands commands = new ScribbleCommands(server);
        for (JsonElement element : server.table("scribble_markups"))
            commands.lastChange = Math.max(commands.lastChange, Long.parseLong(string(element.getAsJsonObject(), "ModifiedAt")));
        commands.storeSeedFiles();
        server.register("mobile.scribble.list", commands::list);
        server.register("mobile.scribble.new.upload", commands::newUpload);
        server.register("mobile.scribble.markup.get", commands::markupGet);
        server.register("mobile.scribble.markup.insert", commands::markupInsert);
        server.register("mobile.scribble.markup.update", commands::markupUpdate);
        server.register("mobile.scribble.markup.remove", commands::markupRemove);
        server.register("mobile.scribble.markup.clear", commands::markupClear);
        server.register("mobile.scribble.setcolor", commands::setColor);
        server.register("mobile.scribble.invite", commands::invite);
        server.register("mobile.scribble.permissions.edit", commands::permissionsEdit);
        server.register("mobile.scribble.access.remove", commands::accessRemove);
        server.register("mobile.scribble.participation.list", commands::participationList);
        server.register("mobile.scribble.lock", commands::lock);
        server.register("mobile.scribble.snapshot.take", commands::snapshotTake);
        server.register("mobile.scribble.snapshot.list", commands::snapshotList);
        server.register("mobile.scribble.snapshot.delete", commands::snapshotDelete);
    }

    // ------------------------------------------------------------------------------------------
    // Pictures

    /** The pictures the user takes part in, with "Owner" telling whether the user started it. */
    private Reply list(Request request) {
        JsonArray pictures = new JsonArray();
        for (JsonElement element : server.table("scribble_pictures")) {
            JsonObject picture = element.getAsJsonObject();
            JsonObject participant = participant(request, integer(picture, "ID"));
            if (participant == null || bool(picture, "Deleted"))
                continue;
            JsonObject row = pictureRow(picture);
            row.addProperty("Owner", bool(participant, "Owner"));
            row.add("LastRequestDate", picture.get("LastRequestDate"));
            row.add("LastMarkupDate", picture.get("LastMarkupDate"));
            pictures.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("ScribblePicture", pictures);
        return Reply.json(reply);
    }

    /** A new picture from the uploaded photo (part "scribblefile"), or a white one without it; the user owns it. */
    private Reply newUpload(Request request) throws Failure {
        Upload upload = request.uploads.get("scribblefile");
        BufferedImage image;
        try {
            image = upload == null ? null : ImageIO.read(new ByteArrayInputStream(upload.bytes));
        } catch (IOException e) {
            image = null;
        }
        if (upload != null && image == null)
            throw new Failure(400, upload.fileName + " is not a picture");
        long now = System.currentTimeMillis();
        JsonObject data = request.user.getAsJsonObject("data_user");

        JsonObject picture = new JsonObject();
        picture.addProperty("ID", server.newId());
        picture.addProperty("URL", UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        picture.addProperty("FileName", upload == null ? "blank" : upload.fileName);
        picture.addProperty("Width", image == null ? 1024 : image.getWidth());
        picture.addProperty("Height", image == null ? 768 : image.getHeight());
        picture.addProperty("CreationDate", now);
        picture.addProperty("CreatedBy", name(data));
        picture.addProperty("ThumbnailCounter", 1);
        picture.addProperty("ImageCounter", 1);
        picture.addProperty("LastRequestDate", now);
        picture.addProperty("LastMarkupDate", now);
        picture.addProperty("Locked", false);
        picture.addProperty("Deleted", false);
        server.table("scribble_pictures").add(picture);
        if (upload == null) {
            image = new BufferedImage(integer(picture, "Width"), integer(picture, "Height"), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
        }
        storePicture(picture, upload == null ? SafetyRoundCommands.encode(image, "jpg") : upload.bytes);

        JsonObject owner = newParticipant(picture, integer(data, "ID"), name(data), string(data, "Email"), true, true);
        owner.addProperty("Owner", true);
        owner.addProperty("Activated", true);

        JsonObject reply = new JsonObject();
        JsonArray pictures = new JsonArray();
        pictures.add(pictureRow(picture));
        reply.add("TB_ScribblePicture", pictures);
        JsonArray users = new JsonArray();
        users.add(copy(owner, new String[]{"ID", "User_ID", "ScribblePicture_ID", "Language_ID", "UserKey", "Owner", "Name", "Email", "Color",
                "CreationDate", "Deleted", "Activated", "AllowMarkup", "AllowInvite"}));
        reply.add("TB_ScribbleUser", users);
        return Reply.json(reply);
    }

    /** The user leaves the picture; when the owner leaves, the picture is gone for everyone. */
    private Reply accessRemove(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        JsonObject participant = participant(request, integer(picture, "ID"));
        participant.addProperty("Deleted", true);
        if (bool(participant, "Owner"))
            picture.addProperty("Deleted", true);
        return Reply.json(new JsonObject());
    }

    /** Only the owner locks and unlocks; without "lock" the lock is turned over. */
    private Reply lock(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        if (!bool(participant(request, integer(picture, "ID")), "Owner"))
            throw new Failure(403, "Only the owner can lock the scribble");
        boolean locked = request.get("lock") == null ? !bool(picture, "Locked") : request.get("lock").trim().equals("1");
        picture.addProperty("Locked", locked);
        return Reply.json(new JsonObject());
    }

    // ------------------------------------------------------------------------------------------
    // Markups

    /**
     * The markups changed after mdf, the participants when their list differs from userlist_mdf5,
     * the user's key, and the lock.
     */
    private Reply markupGet(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        JsonObject participant = participant(request, integer(picture, "ID"));
        String since = request.get("mdf") == null ? "" : request.get("mdf").trim();

        JsonArray markups = new JsonArray();
        String timestamp = since;
        for (JsonElement element : server.table("scribble_markups")) {
            JsonObject markup = element.getAsJsonObject();
            if (integer(markup, "ScribblePicture_ID") != integer(picture, "ID"))
                continue;
            String modified = string(markup, "ModifiedAt");
            if (modified.compareTo(since) > 0)
                markups.add(copy(markup, MARKUP_FIELDS));
            if (modified.compareTo(timestamp) > 0)
                timestamp = modified;
        }
        JsonArray users = new JsonArray();
        for (JsonElement element : server.table("scribble_users")) {
            JsonObject user = element.getAsJsonObject();
            if (integer(user, "ScribblePicture_ID") == integer(picture, "ID"))
                users.add(copy(user, USER_FIELDS));
        }
        String usersMD5 = md5(users.toString());
        picture.addProperty("LastRequestDate", System.currentTimeMillis());

        JsonObject reply = new JsonObject();
        reply.addProperty("timestamp", timestamp.isEmpty() ? stamp(0) : timestamp);
        reply.addProperty("usersMD5", usersMD5);
        reply.addProperty("UserKey", string(participant, "UserKey"));
        reply.addProperty("Locked", bool(picture, "Locked"));
        reply.add("markups", markups);
        reply.add("users", usersMD5.equals(request.get("userlist_mdf5")) ? new JsonArray() : users);
        return Reply.json(reply);
    }

    /** A new markup from the participant with the user key; answers its ID. */
    private Reply markupInsert(Request request) throws Failure {
        JsonObject participant = null;
        for (JsonElement element : server.table("scribble_users")) {
            JsonObject user = element.getAsJsonObject();
            if (string(user, "UserKey").equals(request.get("userkey")) && !bool(user, "Deleted"))
                participant = user;
        }
        if (participant == null || integer(participant, "User_ID") != userID(request))
            throw new Failure(403, "Unknown user key");
        JsonObject picture = picture(request, string(participant, "ScribblePicture_ID"));
        mayDraw(picture, participant);

        String command = required(request, "command");
        JsonObject markup = new JsonObject();
        markup.addProperty("ID", server.newId());
        markup.addProperty("CreatedBy_ScribbleUser_ID", integer(participant, "ID"));
        markup.addProperty("ScribblePicture_ID", integer(picture, "ID"));
        markup.addProperty("ClientElementIdentity", required(request, "clientelementidentity"));
        markup.addProperty("Command", command);
        markup.addProperty("Value", request.get("value") == null ? "" : request.get("value"));
        markup.addProperty("Color", request.get("color") == null ? string(participant, "Color") : request.get("color"));
        markup.addProperty("Weight", weight(request.get("weight")));
        markup.addProperty("Text", request.get("text") == null ? "" : request.get("text"));
        markup.addProperty("CreationDate", String.valueOf(System.currentTimeMillis()));
        markup.addProperty("UpdaterIdentity", String.valueOf(request.get("updater_identity")));
        changed(picture, markup);
        server.table("scribble_markups").add(markup);

        JsonObject reply = new JsonObject();
        reply.addProperty("id", integer(markup, "ID"));
        return Reply.json(reply);
    }

    /** A moved or resized markup: new value, and for texts a new size. */
    private Reply markupUpdate(Request request) throws Failure {
        JsonObject participant = acting(request);
        JsonObject picture = picture(request, string(participant, "ScribblePicture_ID"));
        mayDraw(picture, participant);
        JsonObject markup = server.find("scribble_markups", "ID", required(request, "markupid").trim());
        if (markup == null || integer(markup, "ScribblePicture_ID") != integer(picture, "ID"))
            throw new Failure(404, "No markup " + request.get("markupid") + " on this scribble");
        markup.addProperty("Value", required(request, "value"));
        if (request.get("weight") != null)
            markup.addProperty("Weight", weight(request.get("weight")));
        markup.addProperty("UpdaterIdentity", String.valueOf(request.get("updater_identity")));
        changed(picture, markup);
        return Reply.json(new JsonObject());
    }

    /** Removes the markup with the client element identity: a "remove" entry for everyone. */
    private Reply markupRemove(Request request) throws Failure {
        JsonObject participant = acting(request);
        JsonObject picture = picture(request, string(participant, "ScribblePicture_ID"));
        mayDraw(picture, participant);
        String identity = required(request, "clientelementidentity");
        boolean found = false;
        for (JsonElement element : server.table("scribble_markups")) {
            JsonObject markup = element.getAsJsonObject();
            found |= integer(markup, "ScribblePicture_ID") == integer(picture, "ID") && identity.equals(string(markup, "ClientElementIdentity"))
                    && !string(markup, "Command").equals("remove");
        }
        if (!found)
            throw new Failure(404, "No markup " + identity + " on this scribble");
        server.table("scribble_markups").add(entry(picture, participant, "remove", identity, request.get("updater_identity")));
        return Reply.json(new JsonObject());
    }

    /** Clears the drawing: a "clear" entry for everyone. */
    private Reply markupClear(Request request) throws Failure {
        JsonObject participant = acting(request);
        JsonObject picture = picture(request, string(participant, "ScribblePicture_ID"));
        mayDraw(picture, participant);
        server.table("scribble_markups").add(entry(picture, participant, "clear", "", request.get("updater_identity")));
        return Reply.json(new JsonObject());
    }

    private JsonObject entry(JsonObject picture, JsonObject participant, String command, String value, String updaterIdentity) {
        JsonObject markup = new JsonObject();
        markup.addProperty("ID", server.newId());
        markup.addProperty("CreatedBy_ScribbleUser_ID", integer(participant, "ID"));
        markup.addProperty("ScribblePicture_ID", integer(picture, "ID"));
        markup.addProperty("ClientElementIdentity", String.valueOf(System.currentTimeMillis()));
        markup.addProperty("Command", command);
        markup.addProperty("Value", value);
        markup.addProperty("Color", string(participant, "Color"));
        markup.addProperty("Weight", 0);
        markup.addProperty("Text", "");
        markup.addProperty("CreationDate", String.valueOf(System.currentTimeMillis()));
        markup.addProperty("UpdaterIdentity", String.valueOf(updaterIdentity));
        changed(picture, markup);
        return markup;
    }

    private void changed(JsonObject picture, JsonObject markup) {
        lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
        markup.addProperty("ModifiedAt", stamp(lastChange));
        picture.addProperty("LastMarkupDate", lastChange);
    }

    private void mayDraw(JsonObject picture, JsonObject participant) throws Failure {
        if (!bool(participant, "AllowMarkup"))
            throw new Failure(403, "You may not draw on this scribble");
        if (bool(picture, "Locked") && !bool(participant, "Owner"))
            throw new Failure(403, "The scribble is locked");
    }

    // ------------------------------------------------------------------------------------------
    // Participants

    private Reply setColor(Request request) throws Failure {
        JsonObject participant = acting(request);
        String color = required(request, "color").trim().replace("#", "");
        if (!color.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?"))
            throw new Failure(400, "Not a colour: " + color);
        participant.addProperty("Color", color.toUpperCase());
        return Reply.json(new JsonObject());
    }

    /** Invites by e-mail, or a participant of an earlier scribble (scribbleuser_id), with the given rights. */
    private Reply invite(Request request) throws Failure {
        JsonObject sender = acting(request);
        JsonObject picture = picture(request, string(sender, "ScribblePicture_ID"));
        if (!bool(sender, "AllowInvite") && !bool(sender, "Owner"))
            throw new Failure(403, "You may not invite others to this scribble");
        String email = request.get("email") == null ? "" : request.get("email").trim();
        String name = email;
        if (request.get("scribbleuser_id") != null) {
            JsonObject earlier = server.find("scribble_users", "ID", request.get("scribbleuser_id").trim());
            if (earlier == null)
                throw new Failure(404, "No participant " + request.get("scribbleuser_id"));
            email = string(earlier, "Email");
            name = string(earlier, "Name");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Failure(400, "Not an e-mail address: " + email);
        JsonObject account = server.userByLogin(email);
        if (account != null)
            name = name(account.getAsJsonObject("data_user"));

        JsonObject invited = null;
        for (JsonElement element : server.table("scribble_users")) {
            JsonObject user = element.getAsJsonObject();
            if (integer(user, "ScribblePicture_ID") == integer(picture, "ID") && email.equalsIgnoreCase(string(user, "Email")))
                invited = user;
        }
        if (invited == null)
            invited = newParticipant(picture, account == null ? 0 : integer(account.getAsJsonObject("data_user"), "ID"), name, email, false, false);
        invited.addProperty("Deleted", false);
        invited.addProperty("Activated", account != null);
        invited.addProperty("AllowMarkup", "1".equals(request.get("allow_draw")));
        invited.addProperty("AllowInvite", "1".equals(request.get("allow_invite")));
        invited.addProperty("InvitedBy_ScribbleUser_ID", integer(sender, "ID"));
        invited.addProperty("InvitationMessage", request.get("message") == null ? "" : request.get("message"));
        return Reply.json(new JsonObject());
    }

    /** The owner changes another participant's rights. */
    private Reply permissionsEdit(Request request) throws Failure {
        JsonObject owner = acting(request);
        if (!bool(owner, "Owner"))
            throw new Failure(403, "Only the owner can change rights");
        JsonObject edited = server.find("scribble_users", "ID", required(request, "edited_userid").trim());
        if (edited == null || integer(edited, "ScribblePicture_ID") != integer(owner, "ScribblePicture_ID"))
            throw new Failure(404, "No participant " + request.get("edited_userid") + " on this scribble");
        edited.addProperty("AllowMarkup", "1".equals(request.get("allow_draw")));
        edited.addProperty("AllowInvite", "1".equals(request.get("allow_invite")));
        return Reply.json(new JsonObject());
    }

    /** Who took part in the user's other scribbles and is not on this one: one entry an e-mail address. */
    private Reply participationList(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        Map<String, JsonObject> earlier = new LinkedHashMap<>();
        for (JsonElement element : server.table("scribble_users")) {
            JsonObject user = element.getAsJsonObject();
            String email = string(user, "Email").toLowerCase();
            if (integer(user, "ScribblePicture_ID") == integer(picture, "ID"))
                earlier.put(email, null);
            else if (integer(user, "User_ID") != userID(request) && !bool(user, "Deleted")
                    && participant(request, integer(user, "ScribblePicture_ID")) != null && !earlier.containsKey(email))
                earlier.put(email, user);
        }
        JsonArray users = new JsonArray();
        for (JsonObject user : earlier.values())
            if (user != null)
                users.add(copy(user, new String[]{"ID", "User_ID", "Name", "Email"}));
        JsonObject reply = new JsonObject();
        reply.add("TB_ScribbleUser", users);
        return Reply.json(reply);
    }

    private JsonObject newParticipant(JsonObject picture, int userID, String name, String email, boolean allowMarkup, boolean allowInvite) {
        String color = COLORS[0];
        for (String candidate : COLORS) {
            boolean used = false;
            for (JsonElement element : server.table("scribble_users")) {
                JsonObject user = element.getAsJsonObject();
                used |= integer(user, "ScribblePicture_ID") == integer(picture, "ID") && candidate.equals(string(user, "Color"));
            }
            if (!used) {
                color = candidate;
                break;
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("ID", server.newId());
        user.addProperty("User_ID", userID);
        user.addProperty("ScribblePicture_ID", integer(picture, "ID"));
        user.addProperty("Language_ID", LANGUAGE_ENGLISH);
        user.addProperty("UserKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        user.addProperty("Owner", false);
        user.addProperty("Name", name);
        user.addProperty("Email", email);
        user.addProperty("Color", color);
        user.addProperty("CreationDate", System.currentTimeMillis());
        user.addProperty("Deleted", false);
        user.addProperty("Activated", false);
        user.addProperty("AllowMarkup", allowMarkup);
        user.addProperty("AllowInvite", allowInvite);
        server.table("scribble_users").add(user);
        return user;
    }

    // ------------------------------------------------------------------------------------------
    // Snapshots

    /** A snapshot of the picture as it is now. */
    private Reply snapshotTake(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("ID", server.newId());
        snapshot.addProperty("ScribblePicture_ID", integer(picture, "ID"));
        snapshot.addProperty("CreationDate", System.currentTimeMillis());
        server.table("scribble_snapshots").add(snapshot);
        storeSnapshot(picture, snapshot);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", integer(snapshot, "ID"));
        return Reply.json(reply);
    }

    private Reply snapshotList(Request request) throws Failure {
        JsonObject picture = picture(request, request.get("pictureid"));
        JsonArray snapshots = new JsonArray();
        for (JsonElement element : server.table("scribble_snapshots")) {
            JsonObject snapshot = element.getAsJsonObject();
            if (integer(snapshot, "ScribblePicture_ID") == integer(picture, "ID"))
                snapshots.add(copy(snapshot, new String[]{"ID"}));
        }
        JsonObject reply = new JsonObject();
        reply.add("TB_ScribbleSnapshot", snapshots);
        return Reply.json(reply);
    }

    private Reply snapshotDelete(Request request) throws Failure {
        JsonObject snapshot = server.find("scribble_snapshots", "ID", required(request, "id").trim());
        if (snapshot == null)
            throw new Failure(404, "No snapshot " + request.get("id"));
        JsonObject picture = picture(request, string(snapshot, "ScribblePicture_ID"));
        server.table("scribble_snapshots").remove(snapshot);
        server.files.remove(snapshotPath(picture, snapshot, "medium"));
        server.files.remove(snapshotPath(picture, snapshot, "large"));
        return Reply.json(new JsonObject());
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** The picture, which the user must take part in. */
    private JsonObject picture(Request request, String id) throws Failure {
        JsonObject picture = id == null ? null : server.find("scribble_pictures", "ID", id.trim());
        if (picture == null || bool(picture, "Deleted"))
            throw new Failure(404, "No scribble " + id);
        if (participant(request, integer(picture, "ID")) == null)
            throw new Failure(403, "You do not take part in scribble " + id);
        return picture;
    }

    /** The user's own (not removed) participation in the picture, or null. */
    private JsonObject participant(Request request, int pictureID) {
        for (JsonElement element : server.table("scribble_users")) {
            JsonObject user = element.getAsJsonObject();
            if (integer(user, "ScribblePicture_ID") == pictureID && integer(user, "User_ID") == userID(request) && !bool(user, "Deleted"))
                return user;
        }
        return null;
    }

    /** The participant of parameter "userid", which must be the user's own. */
    private JsonObject acting(Request request) throws Failure {
        JsonObject participant = server.find("scribble_users", "ID", required(request, "userid").trim());
        if (participant == null || integer(participant, "User_ID") != userID(request) || bool(participant, "Deleted"))
            throw new Failure(403, "Participant " + request.get("userid") + " is not yours");
        return participant;
    }

    private static int userID(Request request) {
        return request.user.getAsJsonObject("data_user").get("ID").getAsInt();
    }

    private static String name(JsonObject data) {
        return string(data, "FirstName") + " " + string(data, "LastName");
    }

    private static String required(Request request, String name) throws Failure {
        if (request.get(name) == null)
            throw new Failure(400, "Missing " + name);
        return request.get(name);
    }

    /** "5.0" → 5 */
    private static int weight(String text) throws Failure {
        try {
            return text == null ? 0 : (int) Math.round(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a weight: " + text);
        }
    }

    private static String stamp(long millis) {
        return String.format("%013d", millis);
    }

    private static JsonObject copy(JsonObject row, String[] fields) {
        JsonObject out = new JsonObject();
        for (String field : fields)
            if (row.has(field))
                out.add(field, row.get(field));
        return out;
    }

    private static JsonObject pictureRow(JsonObject picture) {
        return copy(picture, new String[]{"ID", "URL", "FileName", "Width", "Height", "Deleted", "CreationDate", "CreatedBy", "ThumbnailCounter", "ImageCounter"});
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files under /scribble/<URL>/

    private void storeSeedFiles() {
        for (JsonElement element : server.table("scribble_pictures")) {
            JsonObject picture = element.getAsJsonObject();
            storePicture(picture, SafetyRoundCommands.picture(integer(picture, "Width"), integer(picture, "Height"), integer(picture, "ID"), "jpg"));
        }
        for (JsonElement element : server.table("scribble_snapshots")) {
            JsonObject snapshot = element.getAsJsonObject();
            storeSnapshot(server.find("scribble_pictures", "ID", integer(snapshot, "ScribblePicture_ID")), snapshot);
        }
    }

    /** <ID>.jpg as sent, <ID>.<ImageCounter>.scribble.mobile.jpg and <ID>.small.<ThumbnailCounter>.jpg. */
    private void storePicture(JsonObject picture, byte[] bytes) {
        String prefix = "/scribble/" + string(picture, "URL") + "/" + integer(picture, "ID");
        server.files.put(prefix + ".jpg", bytes);
        server.files.put(prefix + "." + integer(picture, "ImageCounter") + ".scribble.mobile.jpg", SafetyRoundCommands.scaled(bytes, MOBILE_WIDTH, "jpg"));
        server.files.put(prefix + ".small." + integer(picture, "ThumbnailCounter") + ".jpg", SafetyRoundCommands.scaled(bytes, SMALL_WIDTH, "jpg"));
    }

    private void storeSnapshot(JsonObject picture, JsonObject snapshot) {
        byte[] image = server.files.get("/scribble/" + string(picture, "URL") + "/" + integer(picture, "ID") + ".jpg");
        server.files.put(snapshotPath(picture, snapshot, "large"), SafetyRoundCommands.scaled(image, MOBILE_WIDTH, "jpg"));
        server.files.put(snapshotPath(picture, snapshot, "medium"), SafetyRoundCommands.scaled(image, 400, "jpg"));
    }

    private static String snapshotPath(JsonObject picture, JsonObject snapshot, String size) {
        return "/scribble/" + string(picture, "URL") + "/" + integer(snapshot, "ID") + ".snapshot." + size + ".jpg";
    }
}
