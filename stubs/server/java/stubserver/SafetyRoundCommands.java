/*
 * Server stand-in (see StubServer): safety rounds. The projects a user may inspect (with the user's
 * access type and the counts the project list shows), a project's definitions (measure points,
 * trades, drawing areas, drawings) and values (rounds, observations, tasks, trades and markers of
 * these, attachments, status logs), the upload of rounds and tasks, the export of tasks, and the
 * pictures and drawing tiles under /safetyroundfiles/<projectID>/. Scribbles: ScribbleCommands.
 *
 * Every row the app changes gets a change stamp ("_ts", never sent); project.data.read sends the
 * rows changed after the stamp the app sends back (sr_project_mdf, "" = everything), and rows the
 * user may no longer see as deleted.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.StubServer.Upload;

class SafetyRoundCommands {

    static final int ACCESS_ADMIN = 1;
    static final int ACCESS_REGISTRATOR = 2;
    static final int ACCESS_OBSERVER = 3;
    static final int ACCESS_TRADE_OWNER = 4;

    static final int STATUS_BASIC = 1;
    static final int STATUS_DRAFT = 2;
    static final int STATUS_SENT = 3;
    static final int STATUS_FIXED = 4;
    static final int STATUS_REJECTED = 5;
    static final int STATUS_CLOSED = 6;
    static final int STATUS_DECLINED = 7;

    static final int CONVERT_ON_SUBMIT = 1;
    static final int CONVERT_TO_DRAFT = 2;
    static final int CONVERT_NOW = 3;
    static final int CONVERTED = 4;

    private static final int TILE_SIZE = 512;
    private static final long EXPORT_SIZE_LIMIT = 20L * 1024 * 1024;

    /** The tables of project.data.read: server table, response member, the members of a row. */
    private static final String[][] TABLES = {
        {"sr_rounds", "sr_table", "ID,SafetyRoundProject_ID,IsDraft,Name,InspectionDate,Participants,Deleted,UUIDStorage_ID"},
        {"sr_drawing_areas", "sr_drawing_area_table", "ID,SafetyRoundProject_ID,Name,IsDefault,Deleted"},
        {"sr_drawings", "sr_drawing_table", "ID,SafetyRoundDrawingArea_ID,Files_ID,Name,Width,Height,ZoomLevelCount,IsImage,Deleted"},
        {"sr_measure_points", "sr_measure_point_table", "ID,SafetyRoundMeasurePoint_ID,SafetyRoundProject_ID,Name,OrderNumber,Active,Deleted"},
        {"sr_measures", "sr_measure_table", "ID,SafetyRoundMeasurePoint_ID,SafetyRound_ID,Comment,Deadline,ActionLevel,Status,StatusComment,"
                + "Deleted,UUIDStorage_ID,OrderNumber,DN,TaskMeasure_ID,OriginalMeasure_ID,SafetyRoundProject_ID,TaskConvertStatus"},
        {"sr_measure_attachments", "sr_measure_attachment_table", "ID,SafetyRoundMeasure_ID,Files_ID,Deleted,UUIDStorage_ID"},
        {"sr_trades", "sr_trade_table", "ID,SafetyRoundProject_ID,Name,Contractor,Deleted"},
        {"sr_status_logs", "sr_status_log_table", "ID,SafetyRoundMeasure_ID,CreateDate,CreatedByUser,CreatedByCompany,Status,Comment"},
        {"sr_status_log_attachments", "sr_status_log_attachments_table", "ID,SafetyRoundStatusLog_ID,Files_ID,Deleted,UUIDStorage_ID"},
        {"sr_measure_trades", "sr_measure_trade_table", "ID,SafetyRoundMeasure_ID,SafetyRoundTrade_ID,Deleted"},
        {"sr_markers", "sr_marker_table", "ID,SafetyRoundMeasure_ID,SafetyRoundDrawing_ID,X,Y,Deleted,UUIDStorage_ID"},
    };

    private static final Pattern MEASURE_FIELD = Pattern.compile("(\\d+)_(\\d+)_(level|comment|deadline|taskcs|uuid|trade|marker|drawing)");
    private static final Pattern MEASURE_FILE = Pattern.compile("(\\d+)_(\\d+)_file_(-?\\d+)_([^_]*)_(x?)");
    private static final Pattern TASK_FILE = Pattern.compile("task_file_(-?\\d+)_([^_]*)_(x?)");
    private static final Pattern TASK_STATUS_FILE = Pattern.compile("task_status_file_(-?\\d+)_([^_]*)_");

    private final StubServer server;
    private long lastStamp = System.currentTimeMillis();

    private SafetyRoundCommands(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        SafetyRoundCommands commands = new SafetyRoundCommands(server);
        commands.storeSeedFiles();
        server.register("mobile.safetyround.project.read", commands::projectRead);
        server.register("mobile.safetyround.project.data.read", commands::projectDataRead);
        server.register("mobile.safetyround.create", commands::create);
        server.register("mobile.safetyround.task.create", commands::taskCreate);
        server.register("mobile.safetyround.export", commands::export);
        ScribbleCommands.register(server);
    }

    // ------------------------------------------------------------------------------------------
    // Commands

    /** The user's projects; projects the app holds (p_<ID>) that the user may no longer open come as deleted. */
    private Reply projectRead(Request request) {
        JsonArray rows = new JsonArray();
        Set<Integer> sent = new LinkedHashSet<>();
        for (JsonElement element : server.table("sr_projects")) {
            JsonObject project = element.getAsJsonObject();
            int access = access(project, request.user);
            if (access == 0 || bool(project, "Deleted"))
                continue;
            rows.add(projectRow(project, request.user, access, false));
            sent.add(integer(project, "ID"));
        }
        for (String key : request.params.keySet()) {
            if (!key.matches("p_\\d+") || sent.contains(Integer.parseInt(key.substring(2))))
                continue;
            JsonObject project = server.find("sr_projects", "ID", Integer.parseInt(key.substring(2)));
            JsonObject gone = project != null ? projectRow(project, request.user, 0, true) : new JsonObject();
            gone.addProperty("ID", Integer.parseInt(key.substring(2)));
            gone.addProperty("Deleted", true);
            rows.add(gone);
        }
        JsonObject reply = new JsonObject();
        reply.add("sr_project_table", rows);
        return Reply.json(reply);
    }

    /** The project's rows changed after sr_project_mdf, with the new stamp as "ts". */
    private Reply projectDataRead(Request request) throws Failure {
        JsonObject project = project(request, request.get("sr_project_id"));
        int access = access(project, request.user);
        long since = since(request.get("sr_project_mdf"));
        int projectID = integer(project, "ID");

        JsonObject tables = new JsonObject();
        int count = 0;
        for (String[] table : TABLES) {
            JsonArray rows = new JsonArray();
            for (JsonElement element : server.table(table[0])) {
                JsonObject row = element.getAsJsonObject();
                if (stamp(row) <= since || projectOf(table[0], row) != projectID)
                    continue;
                boolean visible = visible(table[0], row, access, request.user);
                // Rows the app never had are left out; rows it may hold are sent as deleted.
                if (!visible && (since < 0 || table[0].equals("sr_status_logs")))
                    continue;
                rows.add(wire(row, table[2], !visible));
                count++;
            }
            tables.add(table[1], rows);
        }

        JsonObject lastLogin = project.has("LastLogin") ? project.getAsJsonObject("LastLogin") : new JsonObject();
        lastLogin.addProperty(String.valueOf(userID(request.user)), System.currentTimeMillis());
        project.add("LastLogin", lastLogin);

        JsonObject reply = new JsonObject();
        reply.addProperty("ts", String.valueOf(lastStamp));
        JsonArray extra = new JsonArray();
        JsonObject elements = new JsonObject();
        elements.addProperty("elements_count", count);
        extra.add(elements);
        reply.add("extra_table", extra);
        for (Map.Entry<String, JsonElement> entry : tables.entrySet())
            reply.add(entry.getKey(), entry.getValue());
        return Reply.json(reply);
    }

    /** An inspection round with its observations ("<pointID>_<orderNumber>_<field>" parts). */
    private Reply create(Request request) throws Exception {
        JsonObject project = project(request, request.get("sr_project_id"));
        int access = access(project, request.user);
        if (access != ACCESS_ADMIN && access != ACCESS_REGISTRATOR)
            throw new Failure(403, "Only administrators and registrators record safety rounds in this project");
        JsonObject reply = new JsonObject();
        if (outdated(project, request.get("sr_project_mdf"))) {
            reply.addProperty("outdated", true);
            return Reply.json(reply);
        }
        int projectID = integer(project, "ID");

        JsonObject round;
        if (request.getInt("sr_id", 0) > 0) {
            round = server.find("sr_rounds", "ID", request.getInt("sr_id", 0));
            if (round == null || integer(round, "SafetyRoundProject_ID") != projectID || bool(round, "Deleted"))
                throw new Failure(404, "No safety round " + request.get("sr_id") + " in project " + projectID);
        } else {
            round = findByUUID("sr_rounds", request.get("uuid"), "SafetyRoundProject_ID", projectID);
        }
        if (round == null) {
            round = new JsonObject();
            round.addProperty("ID", server.newId());
            round.addProperty("SafetyRoundProject_ID", projectID);
            round.addProperty("IsDraft", 1);
            round.addProperty("Name", "");
            round.addProperty("Participants", "");
            round.addProperty("InspectionDate", System.currentTimeMillis());
            round.addProperty("Deleted", false);
            setUUID(round, request.get("uuid"));
            server.table("sr_rounds").add(round);
        }
        if (request.get("Name") != null)
            round.addProperty("Name", request.get("Name"));
        if (request.get("Participants") != null)
            round.addProperty("Participants", request.get("Participants"));
        if (longValue(request.get("InspectionDate")) != null)
            round.addProperty("InspectionDate", longValue(request.get("InspectionDate")));
        if (request.get("Draft") != null)
            round.addProperty("IsDraft", request.getInt("Draft", 1) == 1 ? 1 : 0);
        touch(round);

        // The parts of each observation, by "<pointID>_<orderNumber>"
        Map<String, Map<String, String>> fields = new LinkedHashMap<>();
        Map<String, List<String[]>> files = new LinkedHashMap<>();
        for (Map.Entry<String, String> part : request.params.entrySet()) {
            Matcher m = MEASURE_FIELD.matcher(part.getKey());
            if (m.matches())
                fields.computeIfAbsent(m.group(1) + "_" + m.group(2), k -> new LinkedHashMap<>()).put(m.group(3), part.getValue());
            m = MEASURE_FILE.matcher(part.getKey());
            if (m.matches() && m.group(5).equals("x"))
                files.computeIfAbsent(m.group(1) + "_" + m.group(2), k -> new ArrayList<>()).add(new String[]{m.group(3), m.group(4), null});
        }
        for (Map.Entry<String, Upload> part : request.uploads.entrySet()) {
            Matcher m = MEASURE_FILE.matcher(part.getKey());
            if (m.matches() && m.group(5).isEmpty())
                files.computeIfAbsent(m.group(1) + "_" + m.group(2), k -> new ArrayList<>()).add(new String[]{m.group(3), m.group(4), part.getKey()});
        }
        Set<String> keys = new LinkedHashSet<>(fields.keySet());
        keys.addAll(files.keySet());

        JsonArray attachments = new JsonArray();
        for (String key : keys) {
            int pointID = Integer.parseInt(key.substring(0, key.indexOf('_')));
            int orderNumber = Integer.parseInt(key.substring(key.indexOf('_') + 1));
            JsonObject point = server.find("sr_measure_points", "ID", pointID);
            if (point == null || integer(point, "SafetyRoundProject_ID") != projectID)
                throw new Failure(400, "No measure point " + pointID + " in project " + projectID);
            Map<String, String> values = fields.getOrDefault(key, new LinkedHashMap<>());
            JsonObject measure = null;
            for (JsonElement element : server.table("sr_measures")) {
                JsonObject candidate = element.getAsJsonObject();
                if (integer(candidate, "SafetyRound_ID") == integer(round, "ID") && integer(candidate, "SafetyRoundMeasurePoint_ID") == pointID
                        && integer(candidate, "OrderNumber") == orderNumber && !bool(candidate, "Deleted"))
                    measure = candidate;
            }
            if (measure == null) {
                measure = newMeasure(project, pointID, STATUS_BASIC);
                measure.addProperty("SafetyRound_ID", integer(round, "ID"));
                measure.addProperty("OrderNumber", orderNumber);
                setUUID(measure, values.get("uuid"));
            }
            applyMeasure(project, measure, values, true);
            applyFiles(request, project, measure, files.getOrDefault(key, new ArrayList<>()), "sr_measure_attachments", "SafetyRoundMeasure_ID", attachments);
            touchMeasure(measure);
        }

        // Observations to be turned into tasks: now, as a draft, or once the round is submitted
        for (JsonElement element : server.table("sr_measures").deepCopy()) {
            JsonObject measure = server.find("sr_measures", "ID", integer(element.getAsJsonObject(), "ID"));
            if (integer(measure, "SafetyRound_ID") != integer(round, "ID") || bool(measure, "Deleted"))
                continue;
            int convert = integer(measure, "TaskConvertStatus");
            if (convert == CONVERT_NOW || convert == CONVERT_TO_DRAFT || (convert == CONVERT_ON_SUBMIT && integer(round, "IsDraft") == 0))
                convertToTask(request, project, measure, convert == CONVERT_TO_DRAFT ? STATUS_DRAFT : STATUS_SENT);
        }

        reply.addProperty("outdated", false);
        reply.add("SafetyRoundMeasureAttachment_table", attachments);
        reply.add("SafetyRoundStatusLogAttachment_table", new JsonArray());
        return Reply.json(reply);
    }

    /** One task ("task_<field>" parts): new, edited, or with a new status. */
    private Reply taskCreate(Request request) throws Exception {
        JsonObject project = project(request, request.get("sr_project_id"));
        int access = access(project, request.user);
        if (access == ACCESS_OBSERVER)
            throw new Failure(403, "Observers can not change tasks");
        JsonObject reply = new JsonObject();
        if (outdated(project, request.get("sr_project_mdf"))) {
            reply.addProperty("outdated", true);
            return Reply.json(reply);
        }
        int projectID = integer(project, "ID");

        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> part : request.params.entrySet())
            if (part.getKey().startsWith("task_") && !part.getKey().startsWith("task_file_") && !part.getKey().startsWith("task_status_file_"))
                values.put(part.getKey().substring(5), part.getValue());

        JsonObject task;
        int taskID = request.getInt("task_id", 0);
        if (taskID > 0) {
            task = server.find("sr_measures", "ID", taskID);
            if (task == null || integer(task, "SafetyRoundProject_ID") != projectID || integer(task, "Status") == STATUS_BASIC || bool(task, "Deleted"))
                throw new Failure(404, "No task " + taskID + " in project " + projectID);
        } else {
            task = findByUUID("sr_measures", values.get("uuid"), "SafetyRoundProject_ID", projectID);
        }
        boolean isNew = task == null;
        int oldStatus = isNew ? 0 : integer(task, "Status");
        String oldComment = isNew ? "" : string(task, "StatusComment");
        int status = values.get("status") != null ? Integer.parseInt(values.get("status").trim()) : (isNew ? STATUS_DRAFT : oldStatus);
        if (status == STATUS_BASIC || status > STATUS_DECLINED)
            throw new Failure(400, "Unknown task status " + status);

        if (access == ACCESS_TRADE_OWNER) {
            // A trade owner answers the tasks of his trades: fixed or declined, with a comment and files
            if (isNew || !visible("sr_measures", task, access, request.user))
                throw new Failure(403, "Trade owners can only answer the tasks of their trades");
            if (status != oldStatus && status != STATUS_FIXED && status != STATUS_DECLINED)
                throw new Failure(403, "Trade owners can only mark a task fixed or declined");
            values.keySet().retainAll(List.of("status", "status_comment"));
        }
        if (isNew) {
            String point = values.get("measure_point");
            if (point == null || server.find("sr_measure_points", "ID", point.trim()) == null
                    || integer(server.find("sr_measure_points", "ID", point.trim()), "SafetyRoundProject_ID") != projectID)
                throw new Failure(400, "A task needs a measure point of project " + projectID);
            task = newMeasure(project, Integer.parseInt(point.trim()), status);
            setUUID(task, values.get("uuid"));
        }
        if (values.get("measure_point") != null && access != ACCESS_TRADE_OWNER) {
            JsonObject point = server.find("sr_measure_points", "ID", values.get("measure_point").trim());
            if (point == null || integer(point, "SafetyRoundProject_ID") != projectID)
                throw new Failure(400, "No measure point " + values.get("measure_point") + " in project " + projectID);
            task.addProperty("SafetyRoundMeasurePoint_ID", integer(point, "ID"));
        }
        applyMeasure(project, task, values, access != ACCESS_TRADE_OWNER);
        task.addProperty("Status", status);
        if (values.get("status_comment") != null)
            task.addProperty("StatusComment", values.get("status_comment"));

        List<String[]> files = new ArrayList<>();
        List<String[]> statusFiles = new ArrayList<>();
        for (Map.Entry<String, String> part : request.params.entrySet()) {
            Matcher m = TASK_FILE.matcher(part.getKey());
            if (m.matches() && m.group(3).equals("x"))
                files.add(new String[]{m.group(1), m.group(2), null});
        }
        for (Map.Entry<String, Upload> part : request.uploads.entrySet()) {
            Matcher m = TASK_FILE.matcher(part.getKey());
            if (m.matches() && m.group(3).isEmpty())
                files.add(new String[]{m.group(1), m.group(2), part.getKey()});
            m = TASK_STATUS_FILE.matcher(part.getKey());
            if (m.matches())
                statusFiles.add(new String[]{m.group(1), m.group(2), part.getKey()});
        }
        JsonArray attachments = new JsonArray();
        if (access != ACCESS_TRADE_OWNER)
            applyFiles(request, project, task, files, "sr_measure_attachments", "SafetyRoundMeasure_ID", attachments);

        JsonArray logAttachments = new JsonArray();
        if (isNew || status != oldStatus || !string(task, "StatusComment").equals(oldComment) || !statusFiles.isEmpty()) {
            JsonObject log = statusLog(request, task, status, string(task, "StatusComment"));
            applyFiles(request, project, log, statusFiles, "sr_status_log_attachments", "SafetyRoundStatusLog_ID", logAttachments);
        }
        touchMeasure(task);

        reply.addProperty("outdated", false);
        reply.add("SafetyRoundMeasureAttachment_table", attachments);
        reply.add("SafetyRoundStatusLogAttachment_table", logAttachments);
        return Reply.json(reply);
    }

    /** Keeps the zip of exported tasks; ok when it is a zip with content, size_error when too big. */
    private Reply export(Request request) throws Failure {
        JsonObject project = project(request, request.get("srp_id"));
        Upload zip = request.uploads.get("zip_file");
        if (zip == null)
            throw new Failure(400, "No zip_file");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
                entries.add(entry.getName());
        } catch (IOException e) {
            entries.clear();
        }
        boolean sizeError = zip.bytes.length > EXPORT_SIZE_LIMIT;
        boolean ok = !sizeError && !entries.isEmpty();
        if (ok) {
            int id = server.newId();
            JsonObject export = new JsonObject();
            export.addProperty("ID", id);
            export.addProperty("SafetyRoundProject_ID", integer(project, "ID"));
            export.addProperty("User_ID", userID(request.user));
            export.addProperty("FileName", zip.fileName);
            JsonArray names = new JsonArray();
            entries.forEach(names::add);
            export.add("Entries", names);
            server.table("sr_exports").add(export);
            server.files.put("/safetyroundexports/" + integer(project, "ID") + "/" + id + ".zip", zip.bytes);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", ok);
        reply.addProperty("size_error", sizeError);
        return Reply.json(reply);
    }

    // ------------------------------------------------------------------------------------------
    // Rounds, observations and tasks

    private JsonObject newMeasure(JsonObject project, int pointID, int status) {
        JsonObject measure = new JsonObject();
        measure.addProperty("ID", server.newId());
        measure.addProperty("SafetyRoundMeasurePoint_ID", pointID);
        measure.addProperty("SafetyRoundProject_ID", integer(project, "ID"));
        measure.addProperty("DN", nextDN(project, status != STATUS_BASIC));
        measure.addProperty("OrderNumber", 0);
        measure.addProperty("Comment", "");
        measure.add("Deadline", JsonNull.INSTANCE);
        measure.addProperty("ActionLevel", 0);
        measure.addProperty("Status", status);
        measure.addProperty("StatusComment", "");
        measure.addProperty("TaskMeasure_ID", 0);
        measure.addProperty("OriginalMeasure_ID", 0);
        measure.addProperty("TaskConvertStatus", 0);
        measure.addProperty("Deleted", false);
        server.table("sr_measures").add(measure);
        return measure;
    }

    /** The next "OBS-00007" or "TASK-00003" of the project. */
    private String nextDN(JsonObject project, boolean task) {
        String prefix = task ? "TASK-" : "OBS-";
        int last = 0;
        for (JsonElement element : server.table("sr_measures")) {
            JsonObject measure = element.getAsJsonObject();
            String dn = string(measure, "DN");
            if (integer(measure, "SafetyRoundProject_ID") == integer(project, "ID") && dn.startsWith(prefix))
                last = Math.max(last, Integer.parseInt(dn.substring(prefix.length())));
        }
        return String.format("%s%05d", prefix, last + 1);
    }

    /** level, comment, deadline, taskcs, uuid; with allFields also trade, marker and drawing. */
    private void applyMeasure(JsonObject project, JsonObject measure, Map<String, String> values, boolean allFields) throws Failure {
        if (values.get("level") != null)
            measure.addProperty("ActionLevel", Integer.parseInt(values.get("level").trim()));
        if (values.get("comment") != null)
            measure.addProperty("Comment", values.get("comment"));
        if (values.containsKey("deadline")) {
            Long deadline = longValue(values.get("deadline"));
            if (deadline != null)
                measure.addProperty("Deadline", deadline);
            else
                measure.add("Deadline", JsonNull.INSTANCE);
        }
        if (values.get("taskcs") != null && integer(measure, "TaskConvertStatus") != CONVERTED)
            measure.addProperty("TaskConvertStatus", Integer.parseInt(values.get("taskcs").trim()));
        if (!allFields)
            return;

        // Trades and markers the request leaves out are removed
        Set<Integer> trades = new LinkedHashSet<>();
        if (values.get("trade") != null && !values.get("trade").trim().isEmpty()) {
            for (String trade : values.get("trade").split(";")) {
                JsonObject row = server.find("sr_trades", "ID", trade.trim());
                if (row == null || integer(row, "SafetyRoundProject_ID") != integer(project, "ID"))
                    throw new Failure(400, "No trade " + trade + " in project " + integer(project, "ID"));
                trades.add(integer(row, "ID"));
            }
        }
        for (JsonElement element : server.table("sr_measure_trades")) {
            JsonObject row = element.getAsJsonObject();
            if (integer(row, "SafetyRoundMeasure_ID") == integer(measure, "ID") && !bool(row, "Deleted")
                    && !trades.remove(integer(row, "SafetyRoundTrade_ID")))
                row.addProperty("Deleted", true);
        }
        for (int trade : trades) {
            JsonObject row = new JsonObject();
            row.addProperty("ID", server.newId());
            row.addProperty("SafetyRoundMeasure_ID", integer(measure, "ID"));
            row.addProperty("SafetyRoundTrade_ID", trade);
            row.addProperty("Deleted", false);
            server.table("sr_measure_trades").add(row);
        }

        List<JsonObject> kept = new ArrayList<>();
        if (values.get("marker") != null && !values.get("marker").trim().isEmpty()) {
            JsonObject drawing = server.find("sr_drawings", "ID", String.valueOf(values.get("drawing")).trim());
            if (drawing == null || projectOf("sr_drawings", drawing) != integer(project, "ID"))
                throw new Failure(400, "No drawing " + values.get("drawing") + " in project " + integer(project, "ID"));
            for (String text : values.get("marker").split(";")) {
                // "x,y_<markerID>_<uuid>"
                String[] parts = text.split("_", -1);
                String[] xy = parts[0].split(",");
                int markerID = parts.length > 1 && parts[1].matches("-?\\d+") ? Integer.parseInt(parts[1]) : 0;
                String uuid = parts.length > 2 ? parts[2] : "";
                JsonObject marker = markerID > 0 ? server.find("sr_markers", "ID", markerID) : findByUUID("sr_markers", uuid, "SafetyRoundMeasure_ID", integer(measure, "ID"));
                if (marker == null || integer(marker, "SafetyRoundMeasure_ID") != integer(measure, "ID")) {
                    marker = new JsonObject();
                    marker.addProperty("ID", server.newId());
                    marker.addProperty("SafetyRoundMeasure_ID", integer(measure, "ID"));
                    setUUID(marker, uuid);
                    server.table("sr_markers").add(marker);
                }
                marker.addProperty("SafetyRoundDrawing_ID", integer(drawing, "ID"));
                marker.addProperty("X", (int) Math.round(Double.parseDouble(xy[0].trim())));
                marker.addProperty("Y", (int) Math.round(Double.parseDouble(xy[1].trim())));
                marker.addProperty("Deleted", false);
                kept.add(marker);
            }
        }
        for (JsonElement element : server.table("sr_markers")) {
            JsonObject row = element.getAsJsonObject();
            if (integer(row, "SafetyRoundMeasure_ID") == integer(measure, "ID") && !kept.contains(row))
                row.addProperty("Deleted", true);
        }
    }

    /**
     * Files of a measure, task or status log: {attachmentID, uuid, upload part or null to delete}.
     * Each upload becomes a new Files_ID (answered with the uploaded file name), stored under
     * /safetyroundfiles/<projectID>/<Files_ID> with its thumbnail.
     */
    private void applyFiles(Request request, JsonObject project, JsonObject owner, List<String[]> files, String table, String ownerColumn,
                            JsonArray reply) {
        for (String[] file : files) {
            int attachmentID = Integer.parseInt(file[0]);
            JsonObject attachment = attachmentID > 0 ? server.find(table, "ID", attachmentID) : findByUUID(table, file[1], ownerColumn, integer(owner, "ID"));
            if (attachment != null && integer(attachment, ownerColumn) != integer(owner, "ID"))
                attachment = null;
            if (file[2] == null) {
                if (attachment != null)
                    attachment.addProperty("Deleted", true);
                continue;
            }
            Upload upload = request.uploads.get(file[2]);
            if (attachment == null) {
                attachment = new JsonObject();
                attachment.addProperty("ID", server.newId());
                attachment.addProperty(ownerColumn, integer(owner, "ID"));
                attachment.addProperty("Files_ID", server.newId());
                attachment.addProperty("Deleted", false);
                setUUID(attachment, file[1]);
                server.table(table).add(attachment);
            }
            storePicture(integer(project, "ID"), integer(attachment, "Files_ID"), upload.bytes);
            JsonObject row = new JsonObject();
            row.addProperty("Files_ID", integer(attachment, "Files_ID"));
            row.addProperty("Name", upload.fileName);
            reply.add(row);
        }
    }

    /** Makes a task of an observation, with its trades, markers and attachments, and logs its status. */
    private void convertToTask(Request request, JsonObject project, JsonObject measure, int status) {
        JsonObject task = newMeasure(project, integer(measure, "SafetyRoundMeasurePoint_ID"), status);
        for (String column : new String[]{"Comment", "Deadline", "ActionLevel"})
            task.add(column, measure.get(column));
        task.addProperty("OriginalMeasure_ID", integer(measure, "ID"));
        measure.addProperty("TaskMeasure_ID", integer(task, "ID"));
        measure.addProperty("TaskConvertStatus", CONVERTED);
        for (String table : new String[]{"sr_measure_trades", "sr_markers", "sr_measure_attachments"}) {
            for (JsonElement element : server.table(table).deepCopy()) {
                JsonObject row = element.getAsJsonObject();
                if (integer(row, "SafetyRoundMeasure_ID") != integer(measure, "ID") || bool(row, "Deleted"))
                    continue;
                row.addProperty("ID", server.newId());
                row.addProperty("SafetyRoundMeasure_ID", integer(task, "ID"));
                if (row.has("UUIDStorage_ID"))
                    row.addProperty("UUIDStorage_ID", server.newId());
                row.remove("UUID");
                server.table(table).add(row);
            }
        }
        statusLog(request, task, status, "");
        touchMeasure(measure);
        touchMeasure(task);
    }

    private JsonObject statusLog(Request request, JsonObject measure, int status, String comment) {
        JsonObject data = request.user.getAsJsonObject("data_user");
        JsonObject company = server.find("companies", "ID", integer(data, "Company_ID"));
        JsonObject log = new JsonObject();
        log.addProperty("ID", server.newId());
        log.addProperty("SafetyRoundMeasure_ID", integer(measure, "ID"));
        log.addProperty("CreateDate", System.currentTimeMillis());
        log.addProperty("CreatedByUser", string(data, "FirstName") + " " + string(data, "LastName"));
        log.addProperty("CreatedByCompany", company == null ? "" : string(company, "Company"));
        log.addProperty("Status", status);
        log.addProperty("Comment", comment);
        server.table("sr_status_logs").add(log);
        return log;
    }

    // ------------------------------------------------------------------------------------------
    // Projects, access and visibility

    private JsonObject project(Request request, String id) throws Failure {
        JsonObject project = id == null ? null : server.find("sr_projects", "ID", id.trim());
        if (project == null || bool(project, "Deleted"))
            throw new Failure(404, "No safety round project " + id);
        if (access(project, request.user) == 0)
            throw new Failure(403, "No access to safety round project " + id);
        return project;
    }

    private static int access(JsonObject project, JsonObject user) {
        JsonObject access = project.getAsJsonObject("Access");
        String key = String.valueOf(userID(user));
        return access != null && access.has(key) ? access.get(key).getAsInt() : 0;
    }

    private static int userID(JsonObject user) {
        return user.getAsJsonObject("data_user").get("ID").getAsInt();
    }

    /** The project row of project.read, with the user's access type and counts. */
    private JsonObject projectRow(JsonObject project, JsonObject user, int access, boolean deleted) {
        int projectID = integer(project, "ID");
        int drafts = 0, activeTasks = 0, observations = 0, tasks = 0;
        int[] levels = new int[4];
        for (JsonElement element : server.table("sr_rounds")) {
            JsonObject round = element.getAsJsonObject();
            if (integer(round, "SafetyRoundProject_ID") == projectID && !bool(round, "Deleted") && integer(round, "IsDraft") == 1
                    && visible("sr_rounds", round, access, user))
                drafts++;
        }
        for (JsonElement element : server.table("sr_measures")) {
            JsonObject measure = element.getAsJsonObject();
            if (integer(measure, "SafetyRoundProject_ID") != projectID || bool(measure, "Deleted") || !visible("sr_measures", measure, access, user))
                continue;
            int status = integer(measure, "Status");
            if (status == STATUS_BASIC) {
                observations++;
                JsonObject round = server.find("sr_rounds", "ID", integer(measure, "SafetyRound_ID"));
                int level = integer(measure, "ActionLevel");
                if (round != null && integer(round, "IsDraft") == 1 && level >= 0 && level < levels.length)
                    levels[level]++;
            } else {
                tasks++;
                if ((access == ACCESS_ADMIN || access == ACCESS_REGISTRATOR) ? status != STATUS_CLOSED
                        : access == ACCESS_TRADE_OWNER && (status == STATUS_SENT || status == STATUS_REJECTED))
                    activeTasks++;
            }
        }
        JsonObject lastLogin = project.getAsJsonObject("LastLogin");
        String key = String.valueOf(userID(user));

        JsonObject row = new JsonObject();
        for (String column : new String[]{"ID", "SN", "Name", "City", "Country", "CreationDate", "CreatedBy", "Files_ID"})
            row.add(column, project.has(column) ? project.get(column) : JsonNull.INSTANCE);
        row.addProperty("AccessType", access);
        row.add("LastLoginDate", lastLogin != null && lastLogin.has(key) ? lastLogin.get(key) : JsonNull.INSTANCE);
        row.addProperty("NumberOfMeasures", drafts);
        row.addProperty("NumberOfDefaultMeasures", levels[0]);
        row.addProperty("NumberOfNoneMeasures", levels[1]);
        row.addProperty("NumberOfModerateMeasures", levels[2]);
        row.addProperty("NumberOfSevereMeasures", levels[3]);
        row.addProperty("NumberOfActiveTasks", activeTasks);
        row.addProperty("TotalNumberOfMeasures", observations);
        row.addProperty("TotalNumberOfTasks", tasks);
        row.addProperty("TimeStamp", string(project, "TimeStamp"));
        row.addProperty("Deleted", deleted);
        return row;
    }

    /** The project a row of one of the TABLES belongs to (0 if none). */
    private int projectOf(String table, JsonObject row) {
        switch (table) {
            case "sr_drawings": {
                JsonObject area = server.find("sr_drawing_areas", "ID", integer(row, "SafetyRoundDrawingArea_ID"));
                return area == null ? 0 : integer(area, "SafetyRoundProject_ID");
            }
            case "sr_measure_attachments":
            case "sr_status_logs":
            case "sr_measure_trades":
            case "sr_markers": {
                JsonObject measure = server.find("sr_measures", "ID", integer(row, "SafetyRoundMeasure_ID"));
                return measure == null ? 0 : integer(measure, "SafetyRoundProject_ID");
            }
            case "sr_status_log_attachments": {
                JsonObject log = server.find("sr_status_logs", "ID", integer(row, "SafetyRoundStatusLog_ID"));
                return log == null ? 0 : projectOf("sr_status_logs", log);
            }
            default:
                return integer(row, "SafetyRoundProject_ID");
        }
    }

    /**
     * Trade owners see the project's definitions and the sent tasks of their own company's trades,
     * no rounds; observers see no drafts; administrators and registrators see everything.
     */
    private boolean visible(String table, JsonObject row, int access, JsonObject user) {
        switch (table) {
            case "sr_rounds":
                return access == ACCESS_ADMIN || access == ACCESS_REGISTRATOR || (access == ACCESS_OBSERVER && integer(row, "IsDraft") == 0);
            case "sr_measures": {
                int status = integer(row, "Status");
                if (status == STATUS_BASIC) {
                    JsonObject round = server.find("sr_rounds", "ID", integer(row, "SafetyRound_ID"));
                    return round != null && visible("sr_rounds", round, access, user);
                }
                if (access == ACCESS_ADMIN || access == ACCESS_REGISTRATOR)
                    return true;
                if (status == STATUS_DRAFT)
                    return false;
                if (access == ACCESS_OBSERVER)
                    return true;
                int company = user.getAsJsonObject("data_user").get("Company_ID").getAsInt();
                for (JsonElement element : server.table("sr_measure_trades")) {
                    JsonObject link = element.getAsJsonObject();
                    JsonObject trade = server.find("sr_trades", "ID", integer(link, "SafetyRoundTrade_ID"));
                    if (integer(link, "SafetyRoundMeasure_ID") == integer(row, "ID") && !bool(link, "Deleted")
                            && trade != null && integer(trade, "Company_ID") == company)
                        return true;
                }
                return false;
            }
            case "sr_measure_attachments":
            case "sr_status_logs":
            case "sr_measure_trades":
            case "sr_markers": {
                JsonObject measure = server.find("sr_measures", "ID", integer(row, "SafetyRoundMeasure_ID"));
                return measure != null && visible("sr_measures", measure, access, user);
            }
            case "sr_status_log_attachments": {
                JsonObject log = server.find("sr_status_logs", "ID", integer(row, "SafetyRoundStatusLog_ID"));
                return log != null && visible("sr_status_logs", log, access, user);
            }
            default:
                return true;
        }
    }

    /**
     * The project's definitions (measure points, trades, areas, drawings) changed after the values
     * stamp the app sends, or the stamp is not one of ours.
     */
    private boolean outdated(JsonObject project, String mdf) {
        Long since = longValue(mdf);
        return since == null || since < Long.parseLong(string(project, "TimeStamp"));
    }

    // ------------------------------------------------------------------------------------------
    // Change stamps and rows

    private long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private void touch(JsonObject row) {
        row.addProperty("_ts", nextStamp());
    }

    /** A changed observation or task is sent again with all its rows (the app deletes them before reading). */
    private void touchMeasure(JsonObject measure) {
        touch(measure);
        for (String table : new String[]{"sr_measure_trades", "sr_markers", "sr_measure_attachments", "sr_status_logs"}) {
            for (JsonElement element : server.table(table)) {
                JsonObject row = element.getAsJsonObject();
                if (integer(row, "SafetyRoundMeasure_ID") != integer(measure, "ID"))
                    continue;
                touch(row);
                if (table.equals("sr_status_logs"))
                    for (JsonElement attachment : server.table("sr_status_log_attachments"))
                        if (integer(attachment.getAsJsonObject(), "SafetyRoundStatusLog_ID") == integer(row, "ID"))
                            touch(attachment.getAsJsonObject());
            }
        }
    }

    private static long stamp(JsonObject row) {
        return row.has("_ts") ? row.get("_ts").getAsLong() : 0;
    }

    /** The stamp of sr_project_mdf; -1 (everything) for "". */
    private static long since(String mdf) {
        Long since = longValue(mdf);
        return since == null ? -1 : since;
    }

    /** The row with the given members; Deleted as 0/1, absent values as null. */
    private static JsonObject wire(JsonObject row, String columns, boolean deleted) {
        JsonObject out = new JsonObject();
        for (String column : columns.split(",")) {
            if (column.equals("Deleted"))
                out.addProperty(column, deleted || bool(row, "Deleted") ? 1 : 0);
            else if (column.equals("UUIDStorage_ID"))
                out.addProperty(column, row.has(column) ? row.get(column).getAsInt() : 0);
            else
                out.add(column, row.has(column) ? row.get(column) : JsonNull.INSTANCE);
        }
        return out;
    }

    private JsonObject findByUUID(String table, String uuid, String column, int value) {
        if (uuid == null || uuid.isEmpty())
            return null;
        for (JsonElement element : server.table(table)) {
            JsonObject row = element.getAsJsonObject();
            if (uuid.equals(string(row, "UUID")) && integer(row, column) == value)
                return row;
        }
        return null;
    }

    private void setUUID(JsonObject row, String uuid) {
        if (uuid != null && !uuid.isEmpty()) {
            row.addProperty("UUID", uuid);
            row.addProperty("UUIDStorage_ID", server.newId());
        }
    }

    static int integer(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    static String string(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static boolean bool(JsonObject row, String column) {
        JsonElement value = row.get(column);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    static Long longValue(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Files under /safetyroundfiles/<projectID>/

    /** Project icons, drawings (picture and tiles) and the seed's attachments, drawn from their data. */
    private void storeSeedFiles() {
        for (JsonElement element : server.table("sr_projects")) {
            JsonObject project = element.getAsJsonObject();
            if (project.has("Files_ID"))
                server.files.put(path(integer(project, "ID"), integer(project, "Files_ID"), ".320x.png"),
                        picture(320, 240, integer(project, "Files_ID"), "png"));
        }
        for (JsonElement element : server.table("sr_drawings")) {
            JsonObject drawing = element.getAsJsonObject();
            int projectID = projectOf("sr_drawings", drawing);
            int filesID = integer(drawing, "Files_ID");
            int width = integer(drawing, "Width"), height = integer(drawing, "Height");
            server.files.put(path(projectID, filesID, ".640x480.png"), picture(640, 640 * height / width, filesID, "png"));
            server.files.put(path(projectID, filesID, ".fullsize.png"), picture(width, height, filesID, "png"));
            server.files.put(path(projectID, filesID, ".zip"), tiles(width, height, integer(drawing, "ZoomLevelCount"), filesID));
        }
        for (String table : new String[]{"sr_measure_attachments", "sr_status_log_attachments"}) {
            for (JsonElement element : server.table(table)) {
                JsonObject attachment = element.getAsJsonObject();
                storePicture(projectOf(table, attachment), integer(attachment, "Files_ID"), picture(800, 600, integer(attachment, "Files_ID"), "jpg"));
            }
        }
    }

    /** An attachment as it was sent (full size, no extension) and as a 320 pixel wide thumbnail. */
    private void storePicture(int projectID, int filesID, byte[] bytes) {
        server.files.put(path(projectID, filesID, ""), bytes);
        server.files.put(path(projectID, filesID, ".320x.png"), scaled(bytes, 320, "png"));
    }

    private static String path(int projectID, int filesID, String suffix) {
        return "/safetyroundfiles/" + projectID + "/" + filesID + suffix;
    }

    /**
     * The drawing's tiles as the tile viewer reads them: level i (scale 1/2^i) in 512 pixel tiles
     * named x_<2^i>_<row>_<col>.jpg, rows and columns counted from 0.
     */
    static byte[] tiles(int width, int height, int levels, long seed) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int level = 0; level < levels; level++) {
                int div = 1 << level;
                int rows = (int) Math.ceil((double) height / div / TILE_SIZE);
                int cols = (int) Math.ceil((double) width / div / TILE_SIZE);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        zip.putNextEntry(new ZipEntry("x_" + div + "_" + row + "_" + col + ".jpg"));
                        zip.write(picture(TILE_SIZE, TILE_SIZE, seed + level, "jpg"));
                        zip.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A plain picture of the given size: a light colour told by seed, a frame and a cross. */
    static byte[] picture(int width, int height, long seed, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (seed * 37 % 360) / 360f;
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue, 0.7f, 0.5f));
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawLine(0, 0, width - 1, height - 1);
        g.drawLine(0, height - 1, width - 1, 0);
        g.dispose();
        return encode(image, format);
    }

    /** The picture scaled to the given width (never up); the bytes as they are if not a picture. */
    static byte[] scaled(byte[] bytes, int width, String format) {
        try {
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(bytes));
            if (original == null)
                return bytes;
            double scale = Math.min(1.0, (double) width / original.getWidth());
            int w = Math.max(1, (int) (original.getWidth() * scale)), h = Math.max(1, (int) (original.getHeight() * scale));
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.drawImage(original, 0, 0, w, h, null);
            g.dispose();
            return encode(image, format);
        } catch (IOException e) {
            return bytes;
        }
    }

    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
