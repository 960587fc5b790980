/*
 * Server stand-in (see StubServer): deficiency lists ("Capture": snag and self-monitoring lists),
 * their definitions, deficiencies, status logs, posts, filters and drawings, the picture command
 * mobile.file.thumbnail, and (in PhotoListCommands) the photo lists.
 *
 * Data: the dl_* tables of seed/30-capture.json. A list or folder is seen by the users named in
 * its "users" map (by data_user ID, with UserType/Level and, for contractors, Group_ID); a
 * contractor sees the deficiencies of his group and those he made. Every row carries a change
 * stamp "TS" (not sent), so get.deficiencies answers only what changed since the stamps the app
 * sends back (mdf / definitions_mdf); deletions stay as rows marked Deleted. Streamed answers hold
 * only the keys the app's parser declares for each table (JsonStreamingProcessor walks into any
 * other object or array member). Files are kept in server.files under
 * /deficiencylist/<list or subdir>/<Files_ID>.<ext>.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;
import stubserver.StubServer.Upload;

class CaptureCommands {

    // Keys the app's parser declares per table; nothing else may be streamed to it.
    static final List<String> LIST_KEYS = Arrays.asList("ID", "Name", "DN", "Image_ID", "Status", "Workflow", "DeadlineDays",
            "DeadlineTime", "DeadlineHighlight", "DeadlineHighlightDays", "Folder_ID", "MobileAccess", "ListType",
            "AllowContractorsToCreateRegistrations", "Level1Name", "Level2Name", "Level3Name");
    static final List<String> FOLDER_KEYS = Arrays.asList("ID", "ParentFolder_ID", "Files_ID", "Name", "Category");
    static final List<String> DEFICIENCY_KEYS = deficiencyKeys();
    static final List<String> FILE_KEYS = Arrays.asList("ID", "Deficiency_ID", "Files_ID", "FileType", "Extension", "UUID",
            "LatitudeLongitude", "Deleted");
    static final List<String> LOG_KEYS = Arrays.asList("ID", "Deficiency_ID", "CreationDate", "CreatedByUser", "CreatedByCompany",
            "Status", "Comment", "NewOwner", "UUID");
    static final List<String> STATUS_FILE_KEYS = Arrays.asList("ID", "Files_ID", "FileType", "FileExtension", "DeficiencyStatusLog_ID");
    static final List<String> FIELD_KEYS = Arrays.asList("ID", "DeficiencyList_ID", "DeficiencyListField_ID", "Name", "DataType",
            "System", "SystemType", "SystemName", "SortNumber", "Deleted", "Overview", "Details", "DefaultValue",
            "EntrepreneurVisible", "EntrepreneurEditable", "Level2Editable", "Level3Editable", "ReuseLastEntry", "DisableAdd",
            "Mandatory", "EnableTime");
    static final List<String> LOCATION_FIELD_KEYS = Arrays.asList("ID", "DeficiencyList_ID", "DeficiencyListField_ID", "SortNumber", "Deleted");
    static final List<String> FIELD_LIST_KEYS = Arrays.asList("ID", "UUID", "DeficiencyField_ID", "MasterValue", "Text", "SortNumber",
            "Deleted", "Color");
    static final List<String> PICTURE_KEYS = Arrays.asList("ID", "Files_ID", "DeficiencyList_ID", "Name", "Width", "Height", "Deleted",
            "Size", "ThumbnailSize", "ZoomLevelCount");
    static final List<String> SECTION_KEYS = Arrays.asList("ID", "DeficiencyListLocationPicture_ID", "Name", "Geometry", "X", "Y",
            "Width", "Height", "TimeStamp", "ThumbnailSize", "Deleted");
    static final List<String> CONTAINER_KEYS = Arrays.asList("ID", "DeficiencyList_ID", "DeficiencyListLocationPicture_ID",
            "DeficiencyListLocationSection_ID", "Deleted");
    static final List<String> CONTAINER_FIELD_KEYS = Arrays.asList("ID", "DeficiencyListFieldList_ID", "DeficiencyListLocationContainer_ID", "Deleted");
    static final List<String> ENTERPRISE_KEYS = Arrays.asList("ID", "DeficiencyList_ID", "Entrepreneur", "Enterprise", "UserRole",
            "SortNumber", "Deleted");
    static final List<String> FILTER_KEYS = Arrays.asList("ID", "DeficiencyList_ID", "Name", "Deleted", "Type");
    static final List<String> FILTER_ITEM_KEYS = Arrays.asList("ID", "DeficiencyListFilter_ID", "DeficiencyListField_ID",
            "DeficiencyListFieldDatatype", "Operator", "Value");
    static final List<String> MARKER_KEYS = Arrays.asList("ID", "Deficiency_ID", "X", "Y", "Number", "Deleted", "UUID");
    static final List<String> GROUP_KEYS = Arrays.asList("ID", "ParentGroup_ID", "DeficiencyList_ID", "Name", "CompanyName", "Level",
            "UserRole", "Deleted", "SortNumber");
    static final List<String> POST_KEYS = Arrays.asList("ID", "Deficiency_ID", "Date", "Message", "Files_ID", "FileType",
            "Files_Extension", "Files_Name", "User", "Company");

    /** Definition tables of a list: seed table, answer member, keys. */
    static final String[][] DEFINITIONS = {
            {"dl_fields", "dl_field_table"}, {"dl_location_fields", "dl_location_field_table"},
            {"dl_field_lists", "dl_field_list_table"}, {"dl_location_pictures", "dl_location_picture_table"},
            {"dl_location_sections", "dl_location_section_table"}, {"dl_location_containers", "dl_location_container_table"},
            {"dl_location_container_fields", "dl_location_container_field_table"}, {"dl_enterprises", "dl_enterprise_table"},
            {"dl_groups", "dl_group_table"}};
    static final List<List<String>> DEFINITION_KEYS = Arrays.asList(FIELD_KEYS, LOCATION_FIELD_KEYS, FIELD_LIST_KEYS, PICTURE_KEYS,
            SECTION_KEYS, CONTAINER_KEYS, CONTAINER_FIELD_KEYS, ENTERPRISE_KEYS, GROUP_KEYS);

    /** Statuses of a deficiency (TB_Deficiency): completed, awaiting, denied, approved, draft. */
    static final String[] STATUS_NAMES = {"Completed", "Awaiting", "Denied", "Approved", "Draft"};

    private static final Pattern FILE_PART = Pattern.compile("(.+)_file_(\\d+)(?:_(-?\\d+))?");
    private static final Pattern FILE_DELETE = Pattern.compile("(.+)_file_(\\d+)_(-?\\d+)_x");
    private static final Pattern OPTION_PART = Pattern.compile("(\\d+)_(\\d+)");
    private static final int TILE_SIZE = 512;
    private static final int EXPORT_LIMIT = 20 * 1024 * 1024;

    private final StubServer server;
    /** The change clock: every changed row gets the next value as its TS. */
    private long clock = 1;

    private CaptureCommands(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) throws IOException {
        CaptureCommands c = new CaptureCommands(server);
        c.prepareSeed();
        server.register("mobile.deficiencylist.get.lists", c::getLists);
        server.register("mobile.deficiencylist.get.deficiencies", c::getDeficiencies);
        server.register("mobile.deficiencylist.get.deficiencies3", c::getDeficiencies);
        server.register("mobile.deficiencylist.insert.custom.options", c::insertCustomOptions);
        server.register("mobile.deficiencylist.deficiency.update", c::updateDeficiency);
        server.register("mobile.deficiencylist.deficiency.update3", c::updateDeficiency);
        server.register("mobile.deficiencylist.deficiency.delete", c::deleteDeficiency);
        server.register("mobile.deficiencylist.get.posts", c::getPosts);
        server.register("mobile.deficiencylist.post.message", c::postMessage);
        server.register("mobile.deficiencylist.post.file", c::postFile);
        server.register("mobile.deficiencylist.image.update", c::updateImage);
        server.register("mobile.deficiencylist.filter.update", c::updateFilter);
        server.register("mobile.deficiencylist.filter.delete", c::deleteFilter);
        server.register("mobile.deficiencylist.pictures.get.size", c::getPicturesSize);
        server.register("mobile.deficiencylist.deficiency.export", c::export);
        server.register("mobile.deficiencylist.summary", c::summary);
        server.register("mobile.file.thumbnail", c::thumbnail);
        PhotoListCommands.register(server);
    }

    // ---------------------------------------------------------------------------------------------
    // Seed

    /** Stamps the seed rows, fills UUIDs and defaults, and makes the files the rows refer to. */
    private void prepareSeed() throws IOException {
        for (String table : new String[]{"dl_folders", "dl_lists", "dl_filters", "dl_filter_items", "dl_deficiencies",
                "dl_deficiency_files", "dl_status_logs", "dl_status_files", "dl_markers", "dl_posts"})
            for (JsonElement e : server.table(table))
                seedRow(table, e.getAsJsonObject());
        for (String[] definition : DEFINITIONS)
            for (JsonElement e : server.table(definition[0]))
                seedRow(definition[0], e.getAsJsonObject());

        for (JsonObject folder : rows("dl_folders"))
            if (num(folder, "Files_ID") > 0)
                server.files.put(path("folder-icons", num(folder, "Files_ID"), "jpg"), picture(num(folder, "Files_ID"), 64, 64, "jpg"));
        for (JsonObject list : rows("dl_lists"))
            if (num(list, "Image_ID") > 0)
                server.files.put(path(num(list, "ID"), num(list, "Image_ID"), "jpg"), picture(num(list, "Image_ID"), 96, 96, "jpg"));
        for (JsonObject drawing : rows("dl_location_pictures"))
            storeDrawing(drawing);
        for (JsonObject file : rows("dl_deficiency_files"))
            server.files.put(path(deficiencyList(num(file, "Deficiency_ID")), num(file, "Files_ID"), str(file, "Extension")),
                    sample(num(file, "Files_ID"), str(file, "Extension")));
        for (JsonObject file : rows("dl_status_files")) {
            JsonObject log = server.find("dl_status_logs", "ID", num(file, "DeficiencyStatusLog_ID"));
            server.files.put(path(deficiencyList(num(log, "Deficiency_ID")), num(file, "Files_ID"), str(file, "FileExtension")),
                    sample(num(file, "Files_ID"), str(file, "FileExtension")));
        }
        for (JsonObject post : rows("dl_posts"))
            if (num(post, "Files_ID") > 0)
                server.files.put(path(deficiencyList(num(post, "Deficiency_ID")), num(post, "Files_ID"), str(post, "Files_Extension")),
                        sample(num(post, "Files_ID"), str(post, "Files_Extension")));
    }

    private void seedRow(String table, JsonObject row) {
        if (!row.has("TS"))
            row.addProperty("TS", 1);
        if (!row.has("Deleted"))
            row.addProperty("Deleted", false);
        if (table.equals("dl_filters") && row.get("Deleted").getAsJsonPrimitive().isBoolean())
            row.addProperty("Deleted", row.get("Deleted").getAsBoolean() ? 1 : 0);
        if (!row.has("UUID") && !table.equals("dl_filters") && !table.equals("dl_filter_items"))
            row.addProperty("UUID", UUID.nameUUIDFromBytes((table + ":" + num(row, "ID")).getBytes(StandardCharsets.UTF_8)).toString());
        switch (table) {
            case "dl_fields":
                for (String flag : new String[]{"EntrepreneurVisible", "Details"})
                    defaultValue(row, flag, true);
                for (String flag : new String[]{"Overview", "EntrepreneurEditable", "Level2Editable", "Level3Editable",
                        "ReuseLastEntry", "DisableAdd", "Mandatory", "EnableTime"})
                    defaultValue(row, flag, false);
                if (!row.has("DefaultValue"))
                    row.addProperty("DefaultValue", "");
                break;
            case "dl_deficiencies":
                for (String text : new String[]{"LatitudeLongitude", "Capitalisation", "StatusComment", "CreatedBy"})
                    if (!row.has(text))
                        row.addProperty(text, "");
                for (String date : new String[]{"UpdateDate", "SyncDate"})
                    if (!row.has(date))
                        row.add(date, row.get("CreateDate"));
                for (String flag : new String[]{"ReleasedForEntrepreneur", "CreatedByContractor"})
                    defaultValue(row, flag, false);
                defaultValue(row, "IncludeInReports", true);
                for (String level : new String[]{"CurrentLevel", "CreationLevel"})
                    if (!row.has(level))
                        row.addProperty(level, 1);
                break;
            case "dl_posts":
                JsonObject user = userById(num(row, "User_ID"));
                if (user != null && !row.has("User")) {
                    row.addProperty("User", fullName(user));
                    row.addProperty("Company", companyName(user));
                }
                for (String text : new String[]{"Files_Extension", "Files_Name"})
                    if (!row.has(text))
                        row.addProperty(text, "");
                break;
            default:
                break;
        }
    }

    private static void defaultValue(JsonObject row, String key, boolean value) {
        if (!row.has(key))
            row.addProperty(key, value);
    }

    /** The drawing's small picture and its zip of 512-pixel tiles x_<scale>_<row>_<col>.jpg per zoom level. */
    private void storeDrawing(JsonObject drawing) throws IOException {
        int filesId = num(drawing, "Files_ID"), width = num(drawing, "Width"), height = num(drawing, "Height");
        byte[] thumbnail = picture(filesId, Math.max(1, width / 8), Math.max(1, height / 8), "jpg");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int level = 0; level < num(drawing, "ZoomLevelCount"); level++) {
                int scale = 1 << level;
                int rows = (int) Math.ceil(Math.ceil(height / (double) scale) / TILE_SIZE);
                int cols = (int) Math.ceil(Math.ceil(width / (double) scale) / TILE_SIZE);
                for (int row = 0; row < rows; row++)
                    for (int col = 0; col < cols; col++) {
                        out.putNextEntry(new ZipEntry("x_" + scale + "_" + row + "_" + col + ".jpg"));
                        out.write(picture(filesId + row * 7 + col, TILE_SIZE, TILE_SIZE, "jpg"));
                        out.closeEntry();
                    }
            }
        }
        int list = num(drawing, "DeficiencyList_ID");
        server.files.put(path(list, filesId, "jpg"), thumbnail);
        server.files.put(path(list, filesId, "zip"), zip.toByteArray());
        drawing.addProperty("ThumbnailSize", thumbnail.length);
        drawing.addProperty("Size", zip.size());
    }

    // ---------------------------------------------------------------------------------------------
    // Lists and folders

    /** The lists of the requested folder (without folder_id: every list) and its sub-folders (root when no folder_id) that the user sees. */
    private Reply getLists(Request r) {
        String folderParam = r.get("folder_id");
        Integer folder = folderParam == null || folderParam.isEmpty() ? null : Integer.valueOf(folderParam.trim());
        boolean workflowOnly = "1".equals(r.get("capture_type"));
        JsonArray lists = new JsonArray();
        for (JsonObject list : rows("dl_lists")) {
            JsonObject access = access(list, r);
            if (access == null || (folder != null && !same(folder, list, "Folder_ID")) || (workflowOnly && !bool(list, "Workflow")))
                continue;
            JsonObject o = pick(list, LIST_KEYS);
            int[] counts = statusCounts(num(list, "ID"), r, access);
            o.addProperty("DeficiencyCount", counts[5]);
            o.addProperty("DeficiencyOriginalCount", counts[6]);
            o.addProperty("DeficiencyVisibleCount", counts[5]);
            for (int status = 0; status < STATUS_NAMES.length; status++)
                o.addProperty("Deficiency" + STATUS_NAMES[status] + "Count", counts[status]);
            o.addProperty("UserType", num(access, "UserType"));
            o.addProperty("Level", num(access, "Level"));
            o.addProperty("UnreadedThreadsCount", 0);
            lists.add(o);
        }
        JsonArray folders = new JsonArray();
        for (JsonObject f : rows("dl_folders")) {
            if (!same(folder, f, "ParentFolder_ID") || (workflowOnly && num(f, "Category") != 1))
                continue;
            int[] counts = new int[8];
            if (!folderCounts(num(f, "ID"), r, counts))
                continue;
            JsonObject o = pick(f, FOLDER_KEYS);
            o.addProperty("NumberOfDeficiencies", counts[5]);
            o.addProperty("NumberOfVisibleDeficiencies", counts[5]);
            for (int status = 0; status < STATUS_NAMES.length; status++)
                o.addProperty("NumberOf" + STATUS_NAMES[status] + "Deficiencies", counts[status]);
            o.addProperty("NumberOfOverdueDeficiencies", counts[7]);
            o.addProperty("NumberOfUnreadPosts", 0);
            folders.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.add("dl_table", lists);
        reply.add("dl_folder_table", folders);
        return Reply.json(reply);
    }

    /** Adds the counts of the lists the user sees in the folder and its sub-folders; false if there are none. */
    private boolean folderCounts(int folder, Request r, int[] counts) {
        boolean any = false;
        for (JsonObject list : rows("dl_lists")) {
            JsonObject access = access(list, r);
            if (access == null || num(list, "Folder_ID") != folder)
                continue;
            int[] c = statusCounts(num(list, "ID"), r, access);
            for (int i = 0; i < counts.length; i++)
                counts[i] += c[i];
            any = true;
        }
        for (JsonObject sub : rows("dl_folders"))
            if (num(sub, "ParentFolder_ID") == folder)
                any |= folderCounts(num(sub, "ID"), r, counts);
        return any;
    }

    /** Per status (0-4) the deficiencies the user sees, then [5] all seen, [6] all, [7] overdue. */
    private int[] statusCounts(int listId, Request r, JsonObject access) {
        int[] counts = new int[8];
        long now = System.currentTimeMillis();
        for (JsonObject d : rows("dl_deficiencies")) {
            if (num(d, "DeficiencyList_ID") != listId || deleted(d))
                continue;
            counts[6]++;
            if (!visible(d, access, r))
                continue;
            int status = num(d, "Status");
            if (status >= 0 && status < STATUS_NAMES.length)
                counts[status]++;
            counts[5]++;
            String deadline = str(d, "Deadline");
            if (status != 0 && status != 3 && !deadline.isEmpty() && Long.parseLong(deadline) < now)
                counts[7]++;
        }
        return counts;
    }

    // ---------------------------------------------------------------------------------------------
    // Definitions and values

    /**
     * The list's definitions changed since definitions_mdf and its deficiencies (with files,
     * status logs and markers) and the user's filters changed since mdf; with deficiency_id only
     * that deficiency, and no stamps, so the list's stamps stay where they are.
     */
    private Reply getDeficiencies(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        JsonObject access = access(list, r);
        int listId = num(list, "ID");
        String single = r.get("deficiency_id");
        long since = single != null ? 0 : since(r.get("mdf"));
        long definitionsSince = since(r.get("definitions_mdf"));

        JsonObject tables = new JsonObject();
        int count = 0;
        if (single == null) {
            for (int i = 0; i < DEFINITIONS.length; i++) {
                JsonArray out = new JsonArray();
                for (JsonObject row : rows(DEFINITIONS[i][0]))
                    if (definitionList(DEFINITIONS[i][0], row) == listId && changed(row, definitionsSince))
                        out.add(pick(row, DEFINITION_KEYS.get(i)));
                tables.add(DEFINITIONS[i][1], out);
                count += out.size();
            }
        }
        JsonArray deficiencies = new JsonArray(), files = new JsonArray(), logs = new JsonArray(), statusFiles = new JsonArray(),
                markers = new JsonArray();
        for (JsonObject d : rows("dl_deficiencies")) {
            if (num(d, "DeficiencyList_ID") != listId || !visible(d, access, r) || (single != null && !single.equals(str(d, "ID"))))
                continue;
            int id = num(d, "ID");
            if (changed(d, since))
                deficiencies.add(deficiencyRow(d));
            for (JsonObject f : children("dl_deficiency_files", "Deficiency_ID", id))
                if (changed(f, since))
                    files.add(pick(f, FILE_KEYS));
            for (JsonObject m : children("dl_markers", "Deficiency_ID", id))
                if (changed(m, since))
                    markers.add(pick(m, MARKER_KEYS));
            for (JsonObject log : children("dl_status_logs", "Deficiency_ID", id)) {
                if (changed(log, since))
                    logs.add(pick(log, LOG_KEYS));
                for (JsonObject f : children("dl_status_files", "DeficiencyStatusLog_ID", num(log, "ID")))
                    if (changed(f, since))
                        statusFiles.add(pick(f, STATUS_FILE_KEYS));
            }
        }
        JsonArray filters = new JsonArray(), filterItems = new JsonArray();
        if (single == null)
            for (JsonObject filter : rows("dl_filters")) {
                if (num(filter, "DeficiencyList_ID") != listId || !ownFilter(filter, r))
                    continue;
                if (changed(filter, since))
                    filters.add(pick(filter, FILTER_KEYS));
                for (JsonObject item : children("dl_filter_items", "DeficiencyListFilter_ID", num(filter, "ID")))
                    if (changed(item, since) && !deleted(filter))
                        filterItems.add(pick(item, FILTER_ITEM_KEYS));
            }
        tables.add("Deficiency_table", deficiencies);
        tables.add("DeficiencyFile_table", files);
        tables.add("DeficiencyStatusLog_table", logs);
        tables.add("DeficiencyStatusFile_table", statusFiles);
        tables.add("dl_deficiency_marker_table", markers);
        tables.add("dl_filter_table", filters);
        tables.add("dl_filter_item_table", filterItems);
        count += deficiencies.size() + files.size() + logs.size() + statusFiles.size() + markers.size() + filters.size() + filterItems.size();

        // "outdated" is never sent here: it would make the app ignore the stamps and the count.
        JsonObject reply = new JsonObject();
        if (single == null) {
            reply.addProperty("MaxTS", stamp(valuesClock(listId)));
            reply.addProperty("DefinitionsTS", stamp(definitionsClock(listId)));
        }
        reply.addProperty("DeficiencyOriginalCount", statusCounts(listId, r, access)[6]);
        JsonArray extra = new JsonArray();
        JsonObject elements = new JsonObject();
        elements.addProperty("ElementsCount", count + 1);
        extra.add(elements);
        reply.add("Extra_table", extra);
        for (Map.Entry<String, JsonElement> table : tables.entrySet())
            reply.add(table.getKey(), table.getValue());
        return Reply.json(reply);
    }

    /** A deficiency as sent: its stored keys plus the post counters. */
    private JsonObject deficiencyRow(JsonObject d) {
        JsonObject o = pick(d, DEFICIENCY_KEYS);
        List<JsonObject> posts = children("dl_posts", "Deficiency_ID", num(d, "ID"));
        long newest = 0;
        for (JsonObject post : posts)
            newest = Math.max(newest, post.get("Date").getAsLong());
        o.addProperty("PostCounter", posts.size());
        o.addProperty("UnreadPosts", 0);
        o.addProperty("PostNewestDate", newest == 0 ? "" : String.valueOf(newest));
        return o;
    }

    /** Options the app made locally for list fields; answers their new IDs by cgi_number (n of <field>_<n>). */
    private Reply insertCustomOptions(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        int listId = num(list, "ID");
        if (!stamp(definitionsClock(listId)).equals(r.get("mdf")))
            return outdated();
        JsonArray options = new JsonArray();
        for (String key : new ArrayList<>(r.params.keySet())) {
            Matcher m = OPTION_PART.matcher(key);
            if (!m.matches())
                continue;
            JsonObject field = server.find("dl_fields", "ID", m.group(1));
            if (field == null || num(field, "DeficiencyList_ID") != listId)
                throw new Failure(400, "Field " + m.group(1) + " is not a field of list " + listId);
            String uuid = r.get(key + "_uuid");
            JsonObject option = uuid == null ? null : server.find("dl_field_lists", "UUID", uuid);
            if (option == null) {
                option = new JsonObject();
                option.addProperty("ID", server.newId());
                option.addProperty("DeficiencyField_ID", num(field, "ID"));
                if (r.get(key + "_master") != null)
                    option.addProperty("MasterValue", Integer.valueOf(r.get(key + "_master")));
                option.addProperty("Text", r.get(key));
                option.addProperty("SortNumber", children("dl_field_lists", "DeficiencyField_ID", num(field, "ID")).size() + 1);
                option.addProperty("UUID", uuid == null ? UUID.randomUUID().toString() : uuid);
                option.addProperty("Deleted", false);
                touch(option);
                server.table("dl_field_lists").add(option);
            }
            JsonObject o = new JsonObject();
            o.addProperty("option_id", num(option, "ID"));
            o.addProperty("mobile_id", r.getInt(key + "_id", 0));
            o.addProperty("field_id", num(field, "ID"));
            o.addProperty("order_number", num(option, "SortNumber"));
            o.addProperty("value", str(option, "Text"));
            o.addProperty("cgi_number", Integer.parseInt(m.group(2)));
            options.add(o);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", false);
        reply.addProperty("mdf", stamp(definitionsClock(listId)));
        reply.add("options", options);
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------------------------------------
    // Deficiencies

    /**
     * A new (uuid) or changed (def_id) deficiency: changed field values fid_<field>, markers
     * (location), a status change with comment and files, and attachments. Answers the Files_IDs
     * given to the uploaded parts by their file names, and the status log of the deficiency.
     */
    private Reply updateDeficiency(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        JsonObject access = access(list, r);
        int listId = num(list, "ID");
        if (!stamp(definitionsClock(listId)).equals(r.get("mdf")))
            return outdated();
        long now = System.currentTimeMillis();
        JsonObject d;
        boolean created = false;
        if (r.get("def_id") != null) {
            d = server.find("dl_deficiencies", "ID", r.get("def_id"));
            if (d == null || num(d, "DeficiencyList_ID") != listId || deleted(d))
                throw new Failure(404, "No deficiency " + r.get("def_id") + " in list " + listId);
        } else {
            if (r.get("uuid") == null || r.get("uuid").isEmpty())
                throw new Failure(400, "A new deficiency needs its uuid");
            d = server.find("dl_deficiencies", "UUID", r.get("uuid"));
            if (d == null) {
                d = newDeficiency(listId, r, access, now);
                created = true;
            }
        }
        int id = num(d, "ID");
        int oldStatus = num(d, "Status");

        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().startsWith("fid_"))
                continue;
            JsonObject field = server.find("dl_fields", "ID", param.getKey().substring(4));
            if (field == null || num(field, "DeficiencyList_ID") != listId)
                throw new Failure(400, "Field " + param.getKey().substring(4) + " is not a field of list " + listId);
            setValue(d, str(field, "SystemName"), param.getValue());
        }
        updateMarkers(d, r.get("location"));

        boolean statusData = r.get("sc") != null || r.get("suuid") != null;
        for (String part : r.uploads.keySet())
            statusData |= part.startsWith("sf_");
        JsonObject log = null;
        if (created || statusData || num(d, "Status") != oldStatus) {
            if (!created && num(d, "Status") != oldStatus)
                d.addProperty("PreviousStatus", oldStatus);
            if (r.get("sc") != null)
                d.addProperty("StatusComment", r.get("sc"));
            log = new JsonObject();
            log.addProperty("ID", server.newId());
            log.addProperty("Deficiency_ID", id);
            log.addProperty("CreationDate", String.valueOf(now));
            log.addProperty("CreatedByUser", fullName(r.user));
            log.addProperty("CreatedByCompany", companyName(r.user));
            log.addProperty("Status", num(d, "Status"));
            log.addProperty("Comment", r.get("sc") == null ? "" : r.get("sc"));
            log.addProperty("NewOwner", groupName(num(d, "Level2Group_ID")));
            log.addProperty("UUID", r.get("suuid") == null ? UUID.randomUUID().toString() : r.get("suuid"));
            touch(log);
            server.table("dl_status_logs").add(log);
        }

        JsonArray fileReplies = new JsonArray(), statusFileReplies = new JsonArray();
        Map<String, Integer> videoFiles = new java.util.HashMap<>(), statusVideoFiles = new java.util.HashMap<>();
        for (Map.Entry<String, Upload> part : r.uploads.entrySet()) {
            String name = part.getKey();
            Upload upload = part.getValue();
            Matcher m = FILE_PART.matcher(name);
            if (name.startsWith("sf_") && log != null) {
                String[] p = name.split("_");
                int filesId = server.newId();
                JsonObject file = new JsonObject();
                file.addProperty("ID", server.newId());
                file.addProperty("Files_ID", filesId);
                file.addProperty("FileType", Integer.parseInt(p[1]));
                file.addProperty("FileExtension", extension(upload.fileName));
                file.addProperty("DeficiencyStatusLog_ID", num(log, "ID"));
                file.addProperty("Deleted", false);
                touch(file);
                server.table("dl_status_files").add(file);
                server.files.put(path(listId, filesId, extension(upload.fileName)), upload.bytes);
                statusVideoFiles.put(p[2], filesId);
                statusFileReplies.add(pick(file, Arrays.asList("ID", "Files_ID", "DeficiencyStatusLog_ID")));
            } else if (!name.startsWith("sfthumb_") && !name.startsWith("thumb_") && m.matches()) {
                JsonObject file = m.group(3) == null ? null : server.find("dl_deficiency_files", "ID", m.group(3));
                if (file == null || num(file, "Deficiency_ID") != id) {
                    file = new JsonObject();
                    file.addProperty("ID", server.newId());
                    file.addProperty("Deficiency_ID", id);
                    file.addProperty("FileType", Integer.parseInt(m.group(2)));
                    file.addProperty("UUID", m.group(1));
                    file.addProperty("Deleted", false);
                    server.table("dl_deficiency_files").add(file);
                }
                int filesId = server.newId();
                file.addProperty("Files_ID", filesId);
                file.addProperty("Extension", extension(upload.fileName));
                String latLong = r.get(m.group(1) + "_latlong_" + m.group(2));
                file.addProperty("LatitudeLongitude", latLong == null ? "" : latLong);
                touch(file);
                server.files.put(path(listId, filesId, extension(upload.fileName)), upload.bytes);
                videoFiles.put(m.group(1), filesId);
                JsonObject reply = new JsonObject();
                reply.addProperty("Files_ID", filesId);
                reply.addProperty("Name", upload.fileName);
                fileReplies.add(reply);
            }
        }
        // Video thumbnails are kept as the picture of the video's Files_ID.
        for (Map.Entry<String, Upload> part : r.uploads.entrySet()) {
            String name = part.getKey();
            if (name.startsWith("thumb_") && videoFiles.containsKey(name.substring(6)))
                server.files.put(path(listId, videoFiles.get(name.substring(6)), "jpg"), part.getValue().bytes);
            else if (name.startsWith("sfthumb_") && statusVideoFiles.containsKey(name.substring(8)))
                server.files.put(path(listId, statusVideoFiles.get(name.substring(8)), "jpg"), part.getValue().bytes);
        }
        for (String key : r.params.keySet()) {
            Matcher m = FILE_DELETE.matcher(key);
            JsonObject file = m.matches() ? server.find("dl_deficiency_files", "ID", m.group(3)) : null;
            if (file != null && num(file, "Deficiency_ID") == id) {
                file.addProperty("Deleted", true);
                touch(file);
            }
        }

        d.addProperty("UpdateDate", String.valueOf(now));
        d.addProperty("SyncDate", String.valueOf(now));
        touch(d);

        if (log == null)
            for (JsonObject l : children("dl_status_logs", "Deficiency_ID", id))
                if (log == null || num(l, "ID") > num(log, "ID"))
                    log = l;
        JsonArray logs = new JsonArray();
        if (log != null)
            logs.add(pick(log, Arrays.asList("ID", "Deficiency_ID")));
        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", false);
        reply.add("DeficiencyFile_table", fileReplies);
        reply.add("DeficiencyStatusLog_table", logs);
        if (statusData)
            reply.add("DeficiencyStatusFile_table", statusFileReplies);
        return Reply.json(reply);
    }

    private JsonObject newDeficiency(int listId, Request r, JsonObject access, long now) {
        int displayId = 0;
        for (JsonObject other : children("dl_deficiencies", "DeficiencyList_ID", listId))
            displayId = Math.max(displayId, num(other, "DisplayID"));
        int level = Math.max(1, num(access, "Level"));
        JsonObject d = new JsonObject();
        d.addProperty("ID", server.newId());
        d.addProperty("DeficiencyList_ID", listId);
        d.addProperty("UUID", r.get("uuid"));
        d.addProperty("DisplayID", displayId + 1);
        d.addProperty("CreateDate", String.valueOf(now));
        d.addProperty("Status", 1);
        d.addProperty("PreviousStatus", 0);
        d.addProperty("CurrentLevel", level);
        d.addProperty("CreationLevel", level);
        if (access.has("Group_ID"))
            d.addProperty("Level2Group_ID", num(access, "Group_ID"));
        d.addProperty("CreatedByContractor", level == 2);
        d.addProperty("Creator_ID", userId(r));
        d.addProperty("CreatedBy", fullName(r.user));
        d.addProperty("Deleted", false);
        seedRow("dl_deficiencies", d);
        server.table("dl_deficiencies").add(d);
        return d;
    }

    /** Sets one value slot or system value by its SystemName; an empty value clears it. */
    private static void setValue(JsonObject d, String systemName, String value) {
        if (systemName.isEmpty())
            return;
        boolean number = systemName.startsWith("ValueDeficiencyListFieldList_ID_") || systemName.startsWith("ValueColoredList_ID_")
                || systemName.startsWith("ValueInteger_") || Arrays.asList("Status", "PreviousStatus", "DeficiencyEnterprise_ID",
                "Level2Group_ID", "Level3Group_ID", "CurrentLevel").contains(systemName);
        boolean flag = systemName.startsWith("ValueBoolean_")
                || Arrays.asList("ReleasedForEntrepreneur", "IncludeInReports").contains(systemName);
        if (value.isEmpty() && systemName.equals("Status"))
            return;
        if (value.isEmpty())
            d.remove(systemName);
        else if (number)
            d.addProperty(systemName, Integer.parseInt(value.trim()));
        else if (flag)
            d.addProperty(systemName, value.equals("1") || value.equalsIgnoreCase("true"));
        else
            d.addProperty(systemName, value);
    }

    /** Markers "<id>_<x>_<y>_<deleted 0/1>_<uuid|-1>;"...: a known ID is moved or deleted, others are added. */
    private void updateMarkers(JsonObject d, String location) {
        if (location == null)
            return;
        for (String entry : location.split(";")) {
            String[] p = entry.split("_", 5);
            if (p.length < 5)
                continue;
            boolean gone = p[3].equals("1");
            JsonObject marker = server.find("dl_markers", "ID", p[0]);
            if ((marker == null || num(marker, "Deficiency_ID") != num(d, "ID")) && !p[4].equals("-1"))
                marker = server.find("dl_markers", "UUID", p[4]);
            if (marker == null) {
                if (gone)
                    continue;
                int number = 0;
                for (JsonObject m : rows("dl_markers"))
                    if (deficiencyList(num(m, "Deficiency_ID")) == num(d, "DeficiencyList_ID"))
                        number = Math.max(number, num(m, "Number"));
                marker = new JsonObject();
                marker.addProperty("ID", server.newId());
                marker.addProperty("Deficiency_ID", num(d, "ID"));
                marker.addProperty("Number", number + 1);
                marker.addProperty("UUID", p[4].equals("-1") ? UUID.randomUUID().toString() : p[4]);
                server.table("dl_markers").add(marker);
            }
            marker.addProperty("X", Integer.parseInt(p[1]));
            marker.addProperty("Y", Integer.parseInt(p[2]));
            marker.addProperty("Deleted", gone);
            touch(marker);
        }
    }

    private Reply deleteDeficiency(Request r) throws Failure {
        JsonObject d = server.find("dl_deficiencies", "ID", r.get("did"));
        boolean success = d != null && !deleted(d) && access(server.find("dl_lists", "ID", num(d, "DeficiencyList_ID")), r) != null;
        if (success) {
            d.addProperty("Deleted", true);
            touch(d);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------------------------------------
    // Posts

    private Reply getPosts(Request r) throws Failure {
        return posts(deficiency(r), since(r.get("mdf")));
    }

    private Reply postMessage(Request r) throws Failure {
        JsonObject d = deficiency(r);
        addPost(d, r, r.get("message") == null ? "" : r.get("message"), null);
        return posts(d, since(r.get("mdf")));
    }

    private Reply postFile(Request r) throws Failure {
        JsonObject d = deficiency(r);
        Upload upload = r.uploads.get("file_to_upload");
        if (upload == null)
            throw new Failure(400, "No file_to_upload");
        addPost(d, r, "", upload);
        return posts(d, since(r.get("mdf")));
    }

    /** Adds a post (once per uuid) and marks the deficiency changed, since its post counters change. */
    private void addPost(JsonObject d, Request r, String message, Upload upload) {
        String uuid = r.get("uuid");
        if (uuid != null && server.find("dl_posts", "UUID", uuid) != null)
            return;
        JsonObject post = new JsonObject();
        post.addProperty("ID", server.newId());
        post.addProperty("Deficiency_ID", num(d, "ID"));
        post.addProperty("Date", System.currentTimeMillis());
        post.addProperty("Message", message);
        post.addProperty("User_ID", userId(r));
        post.addProperty("UUID", uuid == null ? UUID.randomUUID().toString() : uuid);
        if (upload != null) {
            int filesId = server.newId();
            String extension = extension(upload.fileName);
            post.addProperty("Files_ID", filesId);
            post.addProperty("FileType", fileType(extension));
            post.addProperty("Files_Extension", extension);
            post.addProperty("Files_Name", upload.fileName);
            server.files.put(path(num(d, "DeficiencyList_ID"), filesId, extension), upload.bytes);
        }
        seedRow("dl_posts", post);
        touch(post);
        server.table("dl_posts").add(post);
        touch(d);
    }

    private Reply posts(JsonObject d, long since) {
        JsonArray out = new JsonArray();
        long newest = 0, max = 0;
        List<JsonObject> posts = children("dl_posts", "Deficiency_ID", num(d, "ID"));
        for (JsonObject post : posts) {
            newest = Math.max(newest, post.get("Date").getAsLong());
            max = Math.max(max, post.get("TS").getAsLong());
            if (changed(post, since))
                out.add(pick(post, POST_KEYS));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("MaxTS", stamp(max));
        reply.addProperty("PostNewestDate", newest == 0 ? "" : String.valueOf(newest));
        reply.addProperty("PostCounter", posts.size());
        reply.addProperty("ThreadsCount", 0);
        reply.add("DeficiencyPost", out);
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------------------------------------
    // List picture, filters, pictures, export, summary

    private Reply updateImage(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        Upload upload = r.uploads.get("list_image");
        if ("1".equals(r.get("delete_current_image"))) {
            list.addProperty("Image_ID", 0);
        } else if (upload != null) {
            int filesId = server.newId();
            server.files.put(path(num(list, "ID"), filesId, "jpg"), upload.bytes);
            list.addProperty("Image_ID", filesId);
        } else {
            throw new Failure(400, "Neither list_image nor delete_current_image");
        }
        touch(list);
        JsonObject reply = new JsonObject();
        reply.addProperty("list_id", num(list, "ID"));
        reply.addProperty("image_id", num(list, "Image_ID"));
        return Reply.json(reply);
    }

    /**
     * A new or changed filter of the user. fid_<field> holds, comma separated, option IDs for
     * list fields, texts for text fields and "<operator>_<value>" (eq, gt, lt, wthn, ovrd) otherwise.
     */
    private Reply updateFilter(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        int listId = num(list, "ID");
        JsonObject filter;
        if (r.get("filter_id") != null) {
            filter = server.find("dl_filters", "ID", r.get("filter_id"));
            if (filter == null || num(filter, "DeficiencyList_ID") != listId || deleted(filter) || !ownFilter(filter, r))
                throw new Failure(404, "No filter " + r.get("filter_id") + " in list " + listId);
        } else {
            filter = new JsonObject();
            filter.addProperty("ID", server.newId());
            filter.addProperty("DeficiencyList_ID", listId);
            filter.addProperty("Deleted", 0);
            filter.addProperty("Type", 0);
            filter.addProperty("User_ID", userId(r));
            server.table("dl_filters").add(filter);
        }
        filter.addProperty("Name", r.get("name") == null ? "" : r.get("name"));
        touch(filter);
        JsonArray items = server.table("dl_filter_items");
        for (int i = items.size() - 1; i >= 0; i--)
            if (num(items.get(i).getAsJsonObject(), "DeficiencyListFilter_ID") == num(filter, "ID"))
                items.remove(i);
        JsonArray itemsOut = new JsonArray();
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().startsWith("fid_"))
                continue;
            JsonObject field = server.find("dl_fields", "ID", param.getKey().substring(4));
            if (field == null || num(field, "DeficiencyList_ID") != listId)
                throw new Failure(400, "Field " + param.getKey().substring(4) + " is not a field of list " + listId);
            int dataType = num(field, "DataType"), systemType = num(field, "SystemType");
            boolean listLike = dataType == 5 || dataType == 6 || dataType == 8 || dataType == 11
                    || (bool(field, "System") && (systemType == 0 || systemType == 3 || systemType == 11 || systemType == 23));
            for (String value : param.getValue().split(",")) {
                if (value.isEmpty())
                    continue;
                JsonObject item = new JsonObject();
                item.addProperty("ID", server.newId());
                item.addProperty("DeficiencyListFilter_ID", num(filter, "ID"));
                item.addProperty("DeficiencyListField_ID", num(field, "ID"));
                item.addProperty("DeficiencyListFieldDatatype", dataType);
                int operator = 0;
                if (listLike) {
                    operator = Integer.parseInt(value.trim());
                } else if (dataType != 0 && dataType != 1) {
                    int cut = value.indexOf('_');
                    int known = cut < 0 ? -1 : Arrays.asList("eq", "gt", "lt", "wthn", "ovrd").indexOf(value.substring(0, cut));
                    if (known >= 0) {
                        operator = known;
                        value = value.substring(cut + 1);
                    }
                }
                item.addProperty("Operator", operator);
                item.addProperty("Value", value);
                touch(item);
                items.add(item);
                itemsOut.add(pick(item, FILTER_ITEM_KEYS));
            }
        }
        JsonArray filters = new JsonArray();
        filters.add(pick(filter, FILTER_KEYS));
        JsonObject reply = new JsonObject();
        reply.add("dl_filter_table", filters);
        reply.add("dl_filter_item_table", itemsOut);
        return Reply.json(reply);
    }

    private Reply deleteFilter(Request r) throws Failure {
        JsonObject filter = server.find("dl_filters", "ID", r.get("filter_id"));
        if (filter == null || deleted(filter) || !ownFilter(filter, r) || access(server.find("dl_lists", "ID", num(filter, "DeficiencyList_ID")), r) == null)
            throw new Failure(404, "No filter " + r.get("filter_id"));
        filter.addProperty("Deleted", 1);
        touch(filter);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        return Reply.json(reply);
    }

    /** Sizes and files of the deficiencies the user sees at a location (fid_<location field>=<option>). */
    private Reply getPicturesSize(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        JsonObject access = access(list, r);
        int listId = num(list, "ID");
        long hiRes = 0, lowRes = 0;
        JsonArray files = new JsonArray(), statusFiles = new JsonArray();
        for (JsonObject d : rows("dl_deficiencies")) {
            if (num(d, "DeficiencyList_ID") != listId || deleted(d) || !visible(d, access, r) || !atLocation(d, r))
                continue;
            for (JsonObject f : children("dl_deficiency_files", "Deficiency_ID", num(d, "ID"))) {
                if (deleted(f))
                    continue;
                files.add(pick(f, Arrays.asList("ID", "Files_ID", "FileType", "Extension")));
                hiRes += size(path(listId, num(f, "Files_ID"), str(f, "Extension")));
                lowRes += size(path(listId, num(f, "Files_ID"), num(f, "FileType") == 1 ? "jpg" : str(f, "Extension")));
            }
            for (JsonObject log : children("dl_status_logs", "Deficiency_ID", num(d, "ID")))
                for (JsonObject f : children("dl_status_files", "DeficiencyStatusLog_ID", num(log, "ID"))) {
                    if (deleted(f))
                        continue;
                    statusFiles.add(pick(f, Arrays.asList("ID", "Files_ID", "FileType", "FileExtension")));
                    hiRes += size(path(listId, num(f, "Files_ID"), str(f, "FileExtension")));
                    lowRes += size(path(listId, num(f, "Files_ID"), str(f, "FileExtension")));
                }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("TotalSize_HiRes", hiRes);
        reply.addProperty("TotalSize_LowRes", lowRes);
        reply.add("DeficiencyFiles", files);
        reply.add("DeficiencyStatusFiles", statusFiles);
        return Reply.json(reply);
    }

    private boolean atLocation(JsonObject d, Request r) {
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().startsWith("fid_"))
                continue;
            JsonObject field = server.find("dl_fields", "ID", param.getKey().substring(4));
            if (field == null || !param.getValue().trim().equals(str(d, str(field, "SystemName"))))
                return false;
        }
        return true;
    }

    private long size(String path) {
        byte[] bytes = server.files.get(path);
        return bytes == null ? 0 : bytes.length;
    }

    /** Keeps the uploaded zip of the list's unsynced data; too big an archive is refused with size_error. */
    private Reply export(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        Upload zip = r.uploads.get("zip_file");
        boolean sizeError = zip != null && zip.bytes.length > EXPORT_LIMIT;
        boolean ok = zip != null && !sizeError;
        if (ok) {
            JsonObject export = new JsonObject();
            export.addProperty("ID", server.newId());
            export.addProperty("DeficiencyList_ID", num(list, "ID"));
            export.addProperty("User_ID", userId(r));
            export.addProperty("Name", zip.fileName);
            export.addProperty("Size", zip.bytes.length);
            server.table("dl_exports").add(export);
            server.files.put("/exports/deficiencylist/" + num(list, "ID") + "/" + num(export, "ID") + ".zip", zip.bytes);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", ok);
        reply.addProperty("size_error", sizeError);
        return Reply.json(reply);
    }

    /** The charts page: the deficiencies the user sees per status. */
    private Reply summary(Request r) throws Failure {
        JsonObject list = list(r, "list_id");
        int[] counts = statusCounts(num(list, "ID"), r, access(list, r));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(str(list, "Name"))).append("</title></head><body><h1>").append(escape(str(list, "Name")))
                .append("</h1><table id=\"summary\">");
        for (int status = 0; status < STATUS_NAMES.length; status++)
            html.append("<tr><td>").append(STATUS_NAMES[status]).append("</td><td class=\"count\">").append(counts[status])
                    .append("</td><td><div style=\"background:#3f7fbf;height:12px;width:")
                    .append(counts[5] == 0 ? 0 : 100 * counts[status] / counts[5]).append("%\"></div></td></tr>");
        html.append("<tr><td>Overdue</td><td class=\"count\">").append(counts[7]).append("</td><td></td></tr>")
                .append("<tr><th>Total</th><th class=\"count\">").append(counts[5]).append("</th><th></th></tr></table></body></html>");
        return Reply.html(html.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A stored file of a list (def_list_id) or a shared folder (subdir) by Files_ID and extension; every size is the same picture here. */
    private Reply thumbnail(Request r) throws Failure {
        String owner = r.get("def_list_id");
        if (owner != null)
            list(r, "def_list_id");
        else
            owner = r.get("subdir");
        byte[] bytes = server.files.get(path(owner, r.getInt("image_id", 0), r.get("ext")));
        if (bytes == null)
            throw new Failure(404, "No file " + r.get("image_id") + "." + r.get("ext"));
        return Reply.bytes(bytes);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private static List<String> deficiencyKeys() {
        List<String> keys = new ArrayList<>(Arrays.asList("ID", "DeficiencyList_ID", "UUID", "X", "Y", "Deleted", "DisplayID",
                "CreateDate", "UpdateDate", "SyncDate", "LatitudeLongitude", "Capitalisation", "Status", "StatusComment",
                "PreviousStatus", "DeficiencyEnterprise_ID", "ReleasedForEntrepreneur", "CreatedByContractor", "IncludeInReports",
                "Deadline", "CurrentLevel", "CreationLevel", "Level2Group_ID", "Level3Group_ID", "CreatedBy"));
        Object[][] slots = {{"ValueTextArea_", 10}, {"ValueText_", 20}, {"ValueInteger_", 10}, {"ValueDate_", 5}, {"ValueMoney_", 3},
                {"ValueDeficiencyListFieldList_ID_", 30}, {"ValueBoolean_", 20}, {"ValueBarcode_", 3}, {"ValueUrlTemplate_", 3},
                {"ValueColoredList_ID_", 5}};
        for (Object[] slot : slots)
            for (int i = 0; i < (Integer) slot[1]; i++)
                keys.add(slot[0] + String.valueOf(i));
        return keys;
    }

    private static Reply outdated() {
        JsonObject reply = new JsonObject();
        reply.addProperty("outdated", true);
        return Reply.json(reply);
    }

    private JsonObject list(Request r, String param) throws Failure {
        JsonObject list = server.find("dl_lists", "ID", r.getInt(param, -1));
        if (list == null || access(list, r) == null)
            throw new Failure(404, "No deficiency list " + r.get(param));
        return list;
    }

    private JsonObject deficiency(Request r) throws Failure {
        JsonObject d = server.find("dl_deficiencies", "ID", r.getInt("deficiency_id", -1));
        if (d == null || deleted(d))
            throw new Failure(404, "No deficiency " + r.get("deficiency_id"));
        JsonObject list = server.find("dl_lists", "ID", num(d, "DeficiencyList_ID"));
        JsonObject access = access(list, r);
        if (access == null || !visible(d, access, r))
            throw new Failure(404, "No deficiency " + r.get("deficiency_id"));
        return d;
    }

    /** The user's entry in a list's "users" map, or null. */
    private static JsonObject access(JsonObject owner, Request r) {
        if (owner == null || !owner.has("users"))
            return null;
        JsonElement entry = owner.getAsJsonObject("users").get(String.valueOf(userId(r)));
        return entry == null || !entry.isJsonObject() ? null : entry.getAsJsonObject();
    }

    /** A contractor (access with Group_ID) sees his group's deficiencies and those he made. */
    private static boolean visible(JsonObject d, JsonObject access, Request r) {
        return !access.has("Group_ID") || num(d, "Level2Group_ID") == num(access, "Group_ID") || num(d, "Creator_ID") == userId(r);
    }

    private static boolean ownFilter(JsonObject filter, Request r) {
        return !filter.has("User_ID") || num(filter, "User_ID") == userId(r);
    }

    private int deficiencyList(int deficiencyId) {
        JsonObject d = server.find("dl_deficiencies", "ID", deficiencyId);
        return d == null ? 0 : num(d, "DeficiencyList_ID");
    }

    /** The list a definition row belongs to. */
    private int definitionList(String table, JsonObject row) {
        switch (table) {
            case "dl_field_lists":
                return num(server.find("dl_fields", "ID", num(row, "DeficiencyField_ID")), "DeficiencyList_ID");
            case "dl_location_sections":
                return num(server.find("dl_location_pictures", "ID", num(row, "DeficiencyListLocationPicture_ID")), "DeficiencyList_ID");
            case "dl_location_container_fields":
                return num(server.find("dl_location_containers", "ID", num(row, "DeficiencyListLocationContainer_ID")), "DeficiencyList_ID");
            default:
                return num(row, "DeficiencyList_ID");
        }
    }

    private long definitionsClock(int listId) {
        long max = 0;
        for (String[] definition : DEFINITIONS)
            for (JsonObject row : rows(definition[0]))
                if (definitionList(definition[0], row) == listId)
                    max = Math.max(max, row.get("TS").getAsLong());
        return max;
    }

    private long valuesClock(int listId) {
        long max = 0;
        for (JsonObject d : children("dl_deficiencies", "DeficiencyList_ID", listId)) {
            max = Math.max(max, d.get("TS").getAsLong());
            for (String table : new String[]{"dl_deficiency_files", "dl_markers", "dl_status_logs"})
                for (JsonObject row : children(table, "Deficiency_ID", num(d, "ID"))) {
                    max = Math.max(max, row.get("TS").getAsLong());
                    for (JsonObject f : table.equals("dl_status_logs") ? children("dl_status_files", "DeficiencyStatusLog_ID", num(row, "ID"))
                            : new ArrayList<JsonObject>())
                        max = Math.max(max, f.get("TS").getAsLong());
                }
        }
        for (JsonObject filter : children("dl_filters", "DeficiencyList_ID", listId)) {
            max = Math.max(max, filter.get("TS").getAsLong());
            for (JsonObject item : children("dl_filter_items", "DeficiencyListFilter_ID", num(filter, "ID")))
                max = Math.max(max, item.get("TS").getAsLong());
        }
        return max;
    }

    /** Changed after the stamp; a full answer (stamp 0) leaves deleted rows out. */
    private static boolean changed(JsonObject row, long since) {
        return row.get("TS").getAsLong() > since && (since > 0 || !deleted(row));
    }

    private void touch(JsonObject row) {
        row.addProperty("TS", ++clock);
    }

    static String stamp(long ts) {
        return String.format("%012d", ts);
    }

    static long since(String stamp) {
        try {
            return stamp == null || stamp.trim().isEmpty() ? 0 : Long.parseLong(stamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean deleted(JsonObject row) {
        JsonElement e = row.get("Deleted");
        if (e == null || !e.isJsonPrimitive())
            return false;
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : e.getAsInt() == 1;
    }

    /** Only the given keys, and only scalar values: the streaming parser must never meet others. */
    static JsonObject pick(JsonObject row, List<String> keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            JsonElement e = row.get(key);
            if (e != null && e.isJsonPrimitive())
                o.add(key, e);
        }
        return o;
    }

    List<JsonObject> rows(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : server.table(table))
            rows.add(e.getAsJsonObject());
        return rows;
    }

    List<JsonObject> children(String table, String key, int id) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : rows(table))
            if (num(row, key) == id)
                rows.add(row);
        return rows;
    }

    /** True when the row's field equals the folder (both null for the root). */
    private static boolean same(Integer folder, JsonObject row, String key) {
        return folder == null ? !row.has(key) : row.has(key) && num(row, key) == folder;
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : e.getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "1".equals(e.getAsString()));
    }

    static int userId(Request r) {
        return r.user.getAsJsonObject("data_user").get("ID").getAsInt();
    }

    private JsonObject userById(int id) {
        for (JsonObject user : rows("users"))
            if (num(user.getAsJsonObject("data_user"), "ID") == id)
                return user;
        return null;
    }

    static String fullName(JsonObject user) {
        JsonObject data = user.getAsJsonObject("data_user");
        return (str(data, "FirstName") + " " + str(data, "LastName")).trim();
    }

    private String companyName(JsonObject user) {
        return str(server.find("companies", "ID", num(user.getAsJsonObject("data_user"), "Company_ID")), "Company");
    }

    private String groupName(int groupId) {
        return groupId == 0 ? "" : str(server.find("dl_groups", "ID", groupId), "Name");
    }

    private static String path(Object owner, int filesId, String extension) {
        return "/deficiencylist/" + owner + "/" + filesId + "." + extension;
    }

    static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    /** Attachment types: 0 picture, 1 video, 2 other file. */
    private static int fileType(String extension) {
        switch (extension) {
            case "jpg": case "jpeg": case "png":
                return 0;
            case "mp4": case "3gp": case "mov":
                return 1;
            default:
                return 2;
        }
    }

    /** Content for a seed file of the given type: a picture, a one-page PDF or a line of text. */
    static byte[] sample(int seed, String extension) throws IOException {
        switch (extension) {
            case "jpg": case "jpeg": case "png":
                return picture(seed, 64, 48, extension);
            case "pdf":
                return ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                        + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                        .getBytes(StandardCharsets.US_ASCII);
            default:
                return ("File " + seed + "\n").getBytes(StandardCharsets.UTF_8);
        }
    }

    /** A small picture in one colour chosen by the seed, with a darker grid, as JPEG or PNG. */
    static byte[] picture(int seed, int width, int height, String extension) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((seed * 0.618034f) % 1f, 0.45f, 0.9f);
        int grid = java.awt.Color.HSBtoRGB((seed * 0.618034f) % 1f, 0.6f, 0.5f);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, x % 64 == 0 || y % 64 == 0 ? grid : rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, extension.equals("png") ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
