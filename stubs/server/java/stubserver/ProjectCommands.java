/*
 * Server stand-in (see StubServer): contacts and projects, project users, the file areas (workspace,
 * publication, distribution, personal and company files, version sets), file details, downloads and
 * uploads, the file viewer and compare pages, notifications with file shortcuts, cases and tenders.
 * Seed: stubs/server/seed/20-projects.json (people are the users of 10-account.json and "persons").
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

class ProjectCommands {

    /** The largest file mobile.file.upload takes. */
    private static final int MAX_UPLOAD = 10 * 1024 * 1024;

    private static final String[] PERSON = {"ID", "Company_ID", "FirstName", "LastName", "CompanyPhone", "MobilePhone", "Email", "Title"};
    private static final String[] COMPANY = {"ID", "Company", "Street", "City", "Zip", "Phone", "Fax", "Email", "CVR", "PostBox", "Country", "WWW"};
    private static final String[] GROUP = {"ID", "Project_ID", "Groupname", "Webmaster"};
    private static final String[] PROJECT = {"ID", "ProjectTitle", "PN", "Archive", "Type", "Online", "Modules", "EnableVersionsDistirubtionDownload"};
    private static final String[] PROJECT_COMPANY = {"ID", "Project_ID", "Company_ID"};
    private static final String[] PROJECT_USER = {"ID", "User_ID", "ProjectCompany_ID", "ModulWorkspace", "ModulDocRegister", "ModulDistribution",
            "ProjectAdmin", "AllowDistInvite", "DistributionCoordinator", "DistributionAdmin"};
    private static final String[] PROJECT_USER_FULL = {"ID", "User_ID", "ProjectCompany_ID", "ModulWorkspace", "ModulDocRegister", "ModulDistribution",
            "ModulProjectInformation", "ModulProjectAdmin", "ModulCommunication", "ModulLog", "ModulGantt", "ModulResponsibilityArea", "DocRegisterAdmin",
            "LogByEmail", "DocRegisterEmailService", "DistributionEmailService", "DistributionPublicEmailService", "VersionsetEmailService",
            "GroupAccess", "DistributionAccess", "ProjectAdmin", "AllowDistInvite", "DistributionCoordinator", "DistributionAdmin"};
    private static final String[] VERSION_SET = {"ID", "Project_ID", "Name", "Description"};
    private static final String[] DIRECTORY = {"ID", "Project_ID", "Name", "ParentDirectory_ID", "DirectoryLevel", "Type", "Comment"};
    private static final String[] DOCLISTING = {"ID", "DocRegister_ID", "Project_ID", "Name", "Description", "AccessOpen", "Archive", "SortingNumber",
            "AllowPublic"};
    private static final String[] DOCLISTING_ACCESS = {"ID", "DocListing_ID", "ProjectUser_ID", "DistributionAdmin", "DocListingAdmin", "ReadAccess"};
    private static final String[] DOCLISTING_FOLDER = {"ID", "DocListing_ID", "ParentDocListingFolder_ID", "Name"};
    private static final String[] DOCLISTING_FILE = {"ID", "DocListingFolder_ID", "Files_ID", "Source", "Discontinued"};
    private static final String[] DISTRIBUTION_LIST = {"ID", "Project_ID", "Name", "Description", "Status", "Tender", "IsPublic"};
    private static final String[] DISTRIBUTION_LINK = {"ID", "Coordinator_DistributionList_ID", "Reciever_DistributionList_ID"};
    private static final String[] DISTRIBUTION_FILE = {"ID", "DistributionList_ID", "DocListingFile_ID"};
    private static final String[] VERSION_SET_FILE = {"ID", "VersionSet_ID", "Files_ID", "Directory_ID", "DirectoryPath", "Version", "Source"};
    private static final String[] EMAIL_POOL = {"ID", "Title", "Message", "FromName", "EmailCategory", "DociaNumber", "DociaName", "CreateDate", "Marked"};
    private static final String[] TENDER_CONTRACT = {"ID", "Tender_ID", "DistributionList_ID", "Name"};
    private static final String[] DEFICIENCY_LIST = {"ID", "Name", "DN", "DeficiencyCount", "DeficiencyOriginalCount", "DeficiencyVisibleCount",
            "DeficiencyCompletedCount", "DeficiencyAwaitingCount", "DeficiencyDeniedCount", "DeficiencyApprovedCount", "DeficiencyDraftCount", "UserType",
            "Image_ID", "Status", "UnreadedThreadsCount", "Workflow", "DeadlineDays", "DeadlineTime", "DeadlineHighlight", "DeadlineHighlightDays",
            "Folder_ID", "MobileAccess", "ListType", "Level", "AllowContractorsToCreateRegistrations", "Level1Name", "Level2Name", "Level3Name"};
    private static final String[] SAFETY_ROUND_PROJECT = {"ID", "SN", "Name", "City", "Country", "CreationDate", "CreatedBy", "Files_ID", "AccessType",
            "LastLoginDate", "NumberOfMeasures", "NumberOfDefaultMeasures", "NumberOfNoneMeasures", "NumberOfModerateMeasures", "NumberOfSevereMeasures",
            "TimeStamp", "Deleted"};
    private static final String[] CASE = {"ID", "Name", "Number", "CaseAdmin_User_ID", "CaseOwner_Company_ID", "InternalName", "InternalNumber", "CPN",
            "Latitude", "Longitude", "Country", "City", "Zip", "Street", "Property", "Active"};

    /** The settings of mobile.projectuser.update and the project user fields they set. */
    private static final String[][] USER_SETTINGS = {
            {"access_project_info", "ModulProjectInformation"}, {"access_timetable", "ModulGantt"}, {"access_areas", "ModulResponsibilityArea"},
            {"access_workspace", "ModulWorkspace"}, {"access_publicationspace", "ModulDocRegister"}, {"access_distributionspace", "ModulDistribution"},
            {"access_communication", "ModulCommunication"}, {"access_log", "ModulLog"}, {"admin_project", "ProjectAdmin"},
            {"admin_publicationspace", "DocRegisterAdmin"}, {"admin_distributionspace", "DistributionAdmin"}, {"admin_coordinator", "DistributionCoordinator"},
            {"notifications_workspace", "LogByEmail"}, {"notifications_publishing", "DocRegisterEmailService"},
            {"notifications_assigned_distribution", "DistributionEmailService"}, {"notifications_other_distribution", "DistributionPublicEmailService"},
            {"notifications_versionset", "VersionsetEmailService"}};

    private final StubServer server;
    /** Keys handed out by mobile.file.upload.permission, with the directory (or doclisting folder) each one allows. */
    private final Map<String, Integer> uploadKeys = new HashMap<>();

    private ProjectCommands(StubServer server) {
        this.server = server;
    }

    static void register(StubServer server) {
        ProjectCommands c = new ProjectCommands(server);
        server.register("mobile.company.users", c::companyUsers);
        server.register("mobile.project.data.get", c::projectData);
        server.register("mobile.projectuser.add", c::projectUserAdd);
        server.register("mobile.projectuser.invite", c::projectUserInvite);
        server.register("mobile.projectuser.update", c::projectUserUpdate);
        server.register("mobile.directory", c::directory);
        server.register("mobile.company.personal.directory", c::personalDirectory);
        server.register("mobile.directory.search", r -> c.search(r, 1));
        server.register("mobile.doclisting.search", r -> c.search(r, 2));
        server.register("mobile.distributionlist.search", r -> c.search(r, 3));
        server.register("mobile.doclisting", c::docListings);
        server.register("mobile.doclisting.folder", c::docListingFolders);
        server.register("mobile.doclisting.folder.file", c::docListingFiles);
        server.register("mobile.distributionlist", c::distributionLists);
        server.register("mobile.distributionlist.doclisting", c::distributionDocListings);
        server.register("mobile.distributionlist.doclistingfolder", c::distributionFolders);
        server.register("mobile.distributionlist.doclistingfolder.files", c::distributionFiles);
        server.register("mobile.distributionlist.allfiles", c::distributionAllFiles);
        server.register("mobile.versionsets.files", c::versionSetFiles);
        server.register("mobile.iff", c::fileDetails);
        server.register("mobile.download.file", c::downloadFile);
        server.register("mobile.file.upload.permission", c::uploadPermission);
        server.register("mobile.file.upload", c::upload);
        server.register("mobile.hoops.viewer", c::viewer);
        server.register("mobile.leadtools.compare", c::compare);
        server.register("mobile.notification.list", c::notifications);
        server.register("mobile.notification.fileshortcuts", c::fileShortcuts);
        server.register("mobile.download.fileshortcut", c::downloadFileShortcut);
        server.register("mobile.case.projects", c::cases);
        server.register("mobile.case.applications", c::caseApplications);
        server.register("mobile.tender.get.tenders", c::tenders);
        server.register("mobile.tender.get.tender.documents", c::tenderDocuments);
    }

    // ---------------------------------------------------------------- contacts, projects, project users

    private Reply companyUsers(Request r) throws Exception {
        int userId = userId(r);
        Set<Integer> projectIds = new LinkedHashSet<>();
        for (JsonObject pu : rows("project_users", "User_ID", userId))
            projectIds.add(integer(projectCompany(pu), "Project_ID"));

        JsonObject payload = new JsonObject();
        JsonArray projects = new JsonArray(), projectUsers = new JsonArray(), projectCompanies = new JsonArray(), groups = new JsonArray(),
                versionSets = new JsonArray();
        Set<Integer> userIds = new LinkedHashSet<>();
        Set<Integer> companyIds = new LinkedHashSet<>();
        for (JsonObject person : people())
            if (integer(person, "Company_ID") == companyId(r))
                userIds.add(integer(person, "ID"));
        for (int projectId : projectIds) {
            projects.add(pick(server.find("projects", "ID", projectId), PROJECT));
            for (JsonObject pc : rows("project_companies", "Project_ID", projectId)) {
                projectCompanies.add(pick(pc, PROJECT_COMPANY));
                companyIds.add(integer(pc, "Company_ID"));
                for (JsonObject pu : rows("project_users", "ProjectCompany_ID", integer(pc, "ID"))) {
                    projectUsers.add(pick(pu, PROJECT_USER));
                    userIds.add(integer(pu, "User_ID"));
                }
            }
            for (JsonObject group : rows("groups", "Project_ID", projectId))
                groups.add(pick(group, GROUP));
            for (JsonObject set : rows("version_sets", "Project_ID", projectId))
                versionSets.add(pick(set, VERSION_SET));
        }
        JsonArray users = new JsonArray();
        for (int id : userIds) {
            JsonObject person = person(id);
            users.add(pick(person, PERSON));
            companyIds.add(integer(person, "Company_ID"));
        }
        JsonArray companies = new JsonArray();
        for (int id : companyIds)
            companies.add(pick(server.find("companies", "ID", id), COMPANY));
        payload.add("data_user", users);
        payload.add("data_company", companies);
        payload.add("data_group", groups);
        payload.add("data_project", projects);
        payload.add("data_projectuser", projectUsers);
        payload.add("data_projectcompany", projectCompanies);
        JsonArray lists = new JsonArray(), listUsers = new JsonArray();
        for (JsonObject list : rows("dl_lists", null, null)) {
            JsonObject members = list.getAsJsonObject("users");
            if (!members.has(String.valueOf(userId)))
                continue;
            lists.add(pick(list, "ID", "Name", "Workflow"));
            for (String member : members.keySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("ID", integer(list, "ID") * 1000 + Integer.parseInt(member));
                row.addProperty("User_ID", Integer.parseInt(member));
                row.addProperty("DeficiencyList_ID", integer(list, "ID"));
                listUsers.add(row);
            }
        }
        payload.add("data_deficiencylist", lists);
        payload.add("data_deficiencylist_user", listUsers);
        payload.add("data_versionset", versionSets);
        return changes(r, payload);
    }

    private Reply projectData(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        JsonObject pu = requireProjectUser(r, projectId);
        JsonObject payload = new JsonObject();
        payload.add("data_directory", select("directories", d -> integer(d, "Project_ID") == projectId, DIRECTORY));
        JsonArray docListings = new JsonArray();
        for (JsonObject docListing : rows("doclistings", "Project_ID", projectId)) {
            JsonObject row = pick(docListing, DOCLISTING);
            row.addProperty("UserHasAccess", canRead(pu, docListing));
            docListings.add(row);
        }
        payload.add("data_doclisting", docListings);
        JsonArray lists = new JsonArray();
        Set<Integer> listIds = new LinkedHashSet<>();
        for (JsonObject list : rows("distribution_lists", "Project_ID", projectId)) {
            JsonObject row = pick(list, DISTRIBUTION_LIST);
            row.addProperty("Access", canRead(pu, list));
            lists.add(row);
            listIds.add(integer(list, "ID"));
        }
        payload.add("data_distributionlist", lists);
        payload.add("data_distributionlist_link", select("distribution_list_links",
                l -> listIds.contains(integer(l, "Coordinator_DistributionList_ID")), DISTRIBUTION_LINK));
        payload.add("data_group", select("groups", g -> integer(g, "Project_ID") == projectId, GROUP));
        JsonArray projectUsers = new JsonArray();
        Set<Integer> projectUserIds = new LinkedHashSet<>();
        for (JsonObject pc : rows("project_companies", "Project_ID", projectId))
            for (JsonObject member : rows("project_users", "ProjectCompany_ID", integer(pc, "ID"))) {
                projectUsers.add(pick(member, PROJECT_USER_FULL));
                projectUserIds.add(integer(member, "ID"));
            }
        payload.add("data_projectuser", projectUsers);
        payload.add("data_projectcompany", select("project_companies", pc -> integer(pc, "Project_ID") == projectId, PROJECT_COMPANY));
        payload.add("data_doclisting_access", select("doclisting_access", a -> projectUserIds.contains(integer(a, "ProjectUser_ID")), DOCLISTING_ACCESS));
        JsonObject reply = new JsonObject();
        reply.addProperty("md5", md5(r.cmd, payload));
        for (Map.Entry<String, JsonElement> entry : payload.entrySet())
            reply.add(entry.getKey(), entry.getValue());
        return Reply.json(reply);
    }

    private Reply projectUserAdd(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        requireAdmin(r, projectId);
        JsonObject person = person(r.getInt("userid", 0));
        if (person == null)
            throw new Failure(404, "No user " + r.get("userid"));
        int userId = integer(person, "ID");
        JsonObject pc = first("project_companies", c -> integer(c, "Project_ID") == projectId && integer(c, "Company_ID") == integer(person, "Company_ID"));
        if (pc == null) {
            pc = new JsonObject();
            pc.addProperty("ID", server.newId());
            pc.addProperty("Project_ID", projectId);
            pc.addProperty("Company_ID", integer(person, "Company_ID"));
            server.table("project_companies").add(pc);
        }
        JsonObject pu = projectUser(projectId, userId);
        if (pu == null) {
            JsonObject template = "copy".equals(r.get("sync_chain")) ? server.find("project_users", "ID", r.getInt("sync_projectuserid", 0)) : null;
            pu = template == null ? new JsonObject() : template.deepCopy();
            pu.addProperty("ID", server.newId());
            pu.addProperty("User_ID", userId);
            pu.addProperty("ProjectCompany_ID", integer(pc, "ID"));
            server.table("project_users").add(pu);
        }
        JsonObject reply = new JsonObject();
        JsonArray projectUsers = new JsonArray();
        projectUsers.add(pick(pu, PROJECT_USER));
        JsonArray projectCompanies = new JsonArray();
        projectCompanies.add(pick(pc, PROJECT_COMPANY));
        reply.add("data_projectuser", projectUsers);
        reply.add("data_projectcompany", projectCompanies);
        return Reply.json(reply);
    }

    private Reply projectUserInvite(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        requireAdmin(r, projectId);
        String email = r.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Failure(400, "Not an e-mail address: " + email);
        JsonObject invitation = new JsonObject();
        invitation.addProperty("ID", server.newId());
        invitation.addProperty("Project_ID", projectId);
        invitation.addProperty("Email", email);
        invitation.addProperty("Name", r.get("name"));
        invitation.addProperty("InvitedBy_ProjectUser_ID", r.getInt("projectuserid", 0));
        server.table("invitations").add(invitation);
        return Reply.json(new JsonObject());
    }

    private Reply projectUserUpdate(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        requireAdmin(r, projectId);
        JsonObject pu = server.find("project_users", "ID", r.getInt("projectuserid", 0));
        if (pu == null || integer(projectCompany(pu), "Project_ID") != projectId)
            throw new Failure(404, "No project user " + r.get("projectuserid") + " in project " + projectId);
        for (String[] setting : USER_SETTINGS)
            if (r.get(setting[0]) != null)
                pu.addProperty(setting[1], "1".equals(r.get(setting[0])));
        if (r.get("group_ids") != null)
            pu.addProperty("GroupAccess", r.get("group_ids").replace(';', ','));
        if (r.get("distributionlist_ids") != null) {
            List<String> ids = List.of(r.get("distributionlist_ids").split(";"));
            pu.addProperty("DistributionAccess", String.join(",", ids));
            for (JsonObject list : rows("distribution_lists", "Project_ID", projectId)) {
                JsonArray members = list.getAsJsonArray("ProjectUser_IDs");
                JsonPrimitive member = new JsonPrimitive(integer(pu, "ID"));
                members.remove(member);
                if (ids.contains(list.get("ID").getAsString()))
                    members.add(member);
            }
        }
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().matches("p_\\d+"))
                continue;
            int docListingId = Integer.parseInt(param.getKey().substring(2));
            String[] flags = param.getValue().split(";");
            JsonObject access = first("doclisting_access", a -> integer(a, "DocListing_ID") == docListingId && integer(a, "ProjectUser_ID") == integer(pu, "ID"));
            if (access == null) {
                access = new JsonObject();
                access.addProperty("ID", server.newId());
                access.addProperty("DocListing_ID", docListingId);
                access.addProperty("ProjectUser_ID", integer(pu, "ID"));
                server.table("doclisting_access").add(access);
            }
            access.addProperty("ReadAccess", flags.length > 0 && "1".equals(flags[0]));
            access.addProperty("DocListingAdmin", flags.length > 1 && "1".equals(flags[1]));
            access.addProperty("DistributionAdmin", flags.length > 2 && "1".equals(flags[2]));
        }
        return Reply.json(new JsonObject());
    }

    // ---------------------------------------------------------------- workspace, personal and company files

    private Reply directory(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        int directoryId = r.getInt("directoryid", 0);
        JsonObject directory = directoryId == 0
                ? first("directories", d -> integer(d, "Type") == 1 && integer(d, "Project_ID") == projectId)
                : server.find("directories", "ID", directoryId);
        if (directory == null)
            throw new Failure(404, "No directory " + directoryId + " in project " + projectId);
        if (integer(directory, "Project_ID") != projectId)
            throw new Failure(403, "Directory " + directoryId + " is not in project " + projectId);
        requireDirectory(r, directory);
        return directoryContents(r, directory);
    }

    private Reply personalDirectory(Request r) throws Exception {
        boolean personal = "1".equals(r.get("personal"));
        if (!personal && !"0".equals(r.get("personal")))
            throw new Failure(400, "personal must be 1 or 0");
        int directoryId = r.getInt("directoryid", 0);
        JsonObject directory = directoryId == 0 ? ownRoot(r, personal) : server.find("directories", "ID", directoryId);
        if (directory == null)
            throw new Failure(404, "No directory " + directoryId);
        int type = integer(directory, "Type");
        if (personal ? type != 11 && type != 12 : type != 13 && type != 14)
            throw new Failure(403, "Directory " + directoryId + " is not a " + (personal ? "personal" : "company") + " directory");
        requireDirectory(r, directory);
        return directoryContents(r, directory);
    }

    private Reply directoryContents(Request r, JsonObject directory) throws Exception {
        int directoryId = integer(directory, "ID");
        JsonObject payload = new JsonObject();
        payload.add("data_directory", directoryRow(directory));
        JsonArray children = new JsonArray();
        for (JsonObject child : rows("directories", "ParentDirectory_ID", directoryId))
            children.add(directoryRow(child));
        payload.add("data_sub_directory", children);
        JsonArray files = new JsonArray();
        for (JsonObject file : rows("files", "Directory_ID", directoryId))
            files.add(fileRow(file));
        payload.add("data_file", files);
        return changes(r, payload);
    }

    private Reply search(Request r, int area) throws Exception {
        int projectId = r.getInt("projectid", 0);
        JsonObject pu = requireProjectUser(r, projectId);
        String filter = r.get("filter") == null ? "" : r.get("filter").trim().toLowerCase(Locale.ROOT);
        Set<Integer> fileIds = new LinkedHashSet<>();
        if (area == 1) {
            if (!bool(pu, "ModulWorkspace"))
                throw new Failure(403, "No workspace access in project " + projectId);
            for (JsonObject file : rows("files", null, null)) {
                JsonObject directory = server.find("directories", "ID", integer(file, "Directory_ID"));
                if (integer(directory, "Project_ID") == projectId && integer(directory, "Type") <= 3)
                    fileIds.add(integer(file, "ID"));
            }
        } else if (area == 2) {
            for (JsonObject docListing : rows("doclistings", "Project_ID", projectId))
                if (canRead(pu, docListing) && !bool(docListing, "Archive"))
                    for (JsonObject folder : rows("doclisting_folders", "DocListing_ID", integer(docListing, "ID")))
                        for (JsonObject published : rows("doclisting_files", "DocListingFolder_ID", integer(folder, "ID")))
                            fileIds.add(integer(published, "Files_ID"));
        } else {
            for (JsonObject list : rows("distribution_lists", "Project_ID", projectId))
                if (canRead(pu, list))
                    for (JsonObject distributed : rows("distribution_files", "DistributionList_ID", integer(list, "ID")))
                        fileIds.add(integer(server.find("doclisting_files", "ID", integer(distributed, "DocListingFile_ID")), "Files_ID"));
        }
        JsonArray files = new JsonArray();
        for (int id : fileIds) {
            JsonObject file = server.find("files", "ID", id);
            if (string(file, "Name").toLowerCase(Locale.ROOT).contains(filter) || string(file, "Ref").toLowerCase(Locale.ROOT).contains(filter)) {
                JsonObject row = streamedFileRow(file);
                row.addProperty("Discontinued", bool(file, "Discontinued"));
                files.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data_file", files);
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------- publication space

    private Reply docListings(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        JsonObject pu = requireProjectUser(r, projectId);
        if (!bool(pu, "ModulDocRegister"))
            throw new Failure(403, "No publication space access in project " + projectId);
        JsonObject root = first("directories", d -> integer(d, "Type") == 4 && integer(d, "Project_ID") == projectId);
        if (root == null)
            throw new Failure(404, "Project " + projectId + " has no publication space");
        JsonArray docListings = new JsonArray();
        for (JsonObject docListing : rows("doclistings", "Project_ID", projectId)) {
            JsonObject row = pick(docListing, DOCLISTING);
            row.addProperty("UserHasAccess", canRead(pu, docListing));
            row.addProperty("FileCount", publishedFiles(docListing, null, null).size());
            docListings.add(row);
        }
        JsonObject payload = new JsonObject();
        payload.add("data_doclisting", docListings);
        payload.add("data_directory", directoryRow(root));
        return changes(r, payload);
    }

    private Reply docListingFolders(Request r) throws Exception {
        JsonObject docListing = readableDocListing(r);
        JsonObject list = distributionListParam(r);
        JsonArray folders = new JsonArray();
        for (JsonObject folder : rows("doclisting_folders", "DocListing_ID", integer(docListing, "ID"))) {
            JsonObject row = pick(folder, DOCLISTING_FOLDER);
            row.addProperty("FileCount", rows("doclisting_files", "DocListingFolder_ID", integer(folder, "ID")).size());
            if (list == null || !publishedFiles(docListing, folder, list).isEmpty())
                folders.add(row);
        }
        JsonObject payload = new JsonObject();
        payload.add("data_doclistingfolder", folders);
        return changes(r, payload);
    }

    private Reply docListingFiles(Request r) throws Exception {
        JsonObject docListing = readableDocListing(r);
        JsonObject list = distributionListParam(r);
        JsonObject folder = null;
        if (r.getInt("doclistingfolderid", 0) > 0) {
            folder = server.find("doclisting_folders", "ID", r.getInt("doclistingfolderid", 0));
            if (folder == null || integer(folder, "DocListing_ID") != integer(docListing, "ID"))
                throw new Failure(404, "No folder " + r.get("doclistingfolderid") + " in doclisting " + docListing.get("ID"));
        }
        JsonArray published = new JsonArray();
        JsonArray files = new JsonArray();
        for (JsonObject row : publishedFiles(docListing, folder, list)) {
            published.add(pick(row, DOCLISTING_FILE));
            files.add(fileRow(server.find("files", "ID", integer(row, "Files_ID"))));
        }
        JsonObject payload = new JsonObject();
        payload.add("data_doclistingfile", published);
        payload.add("data_file", files);
        return changes(r, payload);
    }

    /** The doclisting named by the request, when the user may read it (or reads it through the distribution list named). */
    private JsonObject readableDocListing(Request r) throws Exception {
        JsonObject docListing = server.find("doclistings", "ID", r.getInt("doclistingid", 0));
        if (docListing == null)
            throw new Failure(404, "No doclisting " + r.get("doclistingid"));
        JsonObject pu = requireProjectUser(r, integer(docListing, "Project_ID"));
        JsonObject list = distributionListParam(r);
        if (!(list == null ? canRead(pu, docListing) : canRead(pu, list)))
            throw new Failure(403, "No access to doclisting " + docListing.get("ID"));
        return docListing;
    }

    /** The doclisting files of a doclisting, of one of its folders when given, and only those distributed on the list when given. */
    private List<JsonObject> publishedFiles(JsonObject docListing, JsonObject folder, JsonObject list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject f : rows("doclisting_folders", "DocListing_ID", integer(docListing, "ID"))) {
            if (folder != null && integer(f, "ID") != integer(folder, "ID"))
                continue;
            for (JsonObject published : rows("doclisting_files", "DocListingFolder_ID", integer(f, "ID")))
                if (list == null || first("distribution_files", d -> integer(d, "DistributionList_ID") == integer(list, "ID")
                        && integer(d, "DocListingFile_ID") == integer(published, "ID")) != null)
                    result.add(published);
        }
        return result;
    }

    // ---------------------------------------------------------------- distribution space

    private Reply distributionLists(Request r) throws Exception {
        int projectId = r.getInt("projectid", 0);
        JsonObject pu = requireProjectUser(r, projectId);
        if (!bool(pu, "ModulDistribution"))
            throw new Failure(403, "No distribution space access in project " + projectId);
        JsonArray lists = new JsonArray();
        Set<Integer> listIds = new LinkedHashSet<>();
        for (JsonObject list : rows("distribution_lists", "Project_ID", projectId)) {
            JsonObject row = pick(list, DISTRIBUTION_LIST);
            row.addProperty("Access", canRead(pu, list));
            row.addProperty("DistributedFileCount", rows("distribution_files", "DistributionList_ID", integer(list, "ID")).size());
            lists.add(row);
            listIds.add(integer(list, "ID"));
        }
        JsonObject payload = new JsonObject();
        payload.add("data_distributionlist", lists);
        payload.add("data_distributionlist_link", select("distribution_list_links",
                l -> listIds.contains(integer(l, "Reciever_DistributionList_ID")), DISTRIBUTION_LINK));
        return changes(r, payload);
    }

    private Reply distributionDocListings(Request r) throws Exception {
        JsonObject list = readableList(r);
        JsonArray rows = new JsonArray();
        for (JsonObject docListing : rows("doclistings", "Project_ID", integer(list, "Project_ID"))) {
            addCount(rows, list, "DocListing_ID", integer(docListing, "ID"), publishedFiles(docListing, null, list).size());
        }
        JsonObject payload = new JsonObject();
        payload.add("data_distributionlist_doclisting", rows);
        return changes(r, payload);
    }

    private Reply distributionFolders(Request r) throws Exception {
        JsonObject list = readableList(r);
        JsonObject docListing = server.find("doclistings", "ID", r.getInt("doclistingid", 0));
        if (docListing == null || integer(docListing, "Project_ID") != integer(list, "Project_ID"))
            throw new Failure(404, "No doclisting " + r.get("doclistingid") + " in the list's project");
        JsonArray rows = new JsonArray();
        for (JsonObject folder : rows("doclisting_folders", "DocListing_ID", integer(docListing, "ID"))) {
            addCount(rows, list, "DocListingFolder_ID", integer(folder, "ID"), publishedFiles(docListing, folder, list).size());
        }
        JsonObject payload = new JsonObject();
        payload.add("data_distributionlist_doclistingfolder", rows);
        return changes(r, payload);
    }

    /** A row of the list's distributed file count under a doclisting or folder, when it has any. */
    private static void addCount(JsonArray rows, JsonObject list, String key, int id, int count) {
        if (count > 0) {
            JsonObject row = new JsonObject();
            row.addProperty("DistributionList_ID", integer(list, "ID"));
            row.addProperty(key, id);
            row.addProperty("DistributedFileCount", count);
            rows.add(row);
        }
    }

    private Reply distributionFiles(Request r) throws Exception {
        JsonObject list = readableList(r);
        int folderId = r.getInt("doclistingfolderid", 0);
        JsonObject payload = new JsonObject();
        payload.add("data_distributionfile", select("distribution_files", d -> integer(d, "DistributionList_ID") == integer(list, "ID")
                && integer(server.find("doclisting_files", "ID", integer(d, "DocListingFile_ID")), "DocListingFolder_ID") == folderId, DISTRIBUTION_FILE));
        return changes(r, payload);
    }

    private Reply distributionAllFiles(Request r) throws Exception {
        JsonObject list = readableList(r);
        JsonArray files = new JsonArray();
        for (JsonObject distributed : rows("distribution_files", "DistributionList_ID", integer(list, "ID")))
            files.add(fileRow(server.find("files", "ID", integer(server.find("doclisting_files", "ID", integer(distributed, "DocListingFile_ID")), "Files_ID"))));
        JsonObject reply = new JsonObject();
        reply.add("data_distributionfile", files);
        return Reply.json(reply);
    }

    private JsonObject readableList(Request r) throws Exception {
        JsonObject list = server.find("distribution_lists", "ID", r.getInt("distributionlistid", 0));
        if (list == null)
            throw new Failure(404, "No distribution list " + r.get("distributionlistid"));
        if (!canRead(requireProjectUser(r, integer(list, "Project_ID")), list))
            throw new Failure(403, "No access to distribution list " + list.get("ID"));
        return list;
    }

    /** The distribution list named by a "distributionlistid" parameter, null when it is empty. */
    private JsonObject distributionListParam(Request r) throws Failure {
        if (r.getInt("distributionlistid", 0) == 0)
            return null;
        JsonObject list = server.find("distribution_lists", "ID", r.getInt("distributionlistid", 0));
        if (list == null)
            throw new Failure(404, "No distribution list " + r.get("distributionlistid"));
        return list;
    }

    // ---------------------------------------------------------------- version sets

    private Reply versionSetFiles(Request r) throws Exception {
        JsonObject set = server.find("version_sets", "ID", r.getInt("versionset_id", 0));
        if (set == null)
            throw new Failure(404, "No version set " + r.get("versionset_id"));
        requireProjectUser(r, integer(set, "Project_ID"));
        int source = r.getInt("source_type", 0);
        JsonArray setFiles = new JsonArray();
        JsonArray files = new JsonArray();
        for (JsonObject setFile : rows("version_set_files", "VersionSet_ID", integer(set, "ID"))) {
            if (integer(setFile, "Source") != source)
                continue;
            setFiles.add(pick(setFile, VERSION_SET_FILE));
            JsonObject file = server.find("files", "ID", integer(setFile, "Files_ID"));
            JsonObject row = streamedFileRow(file);
            row.addProperty("RevName", string(version(file, integer(setFile, "Version")), "RevName"));
            files.add(row);
        }
        JsonObject payload = new JsonObject();
        payload.add("data_versionset_file", setFiles);
        payload.add("data_files", files);
        return changes(r, payload);
    }

    // ---------------------------------------------------------------- file details, downloads, uploads, viewer pages

    private Reply fileDetails(Request r) throws Exception {
        JsonObject file = requireFile(r, r.getInt("fileid", 0));
        int number = r.getInt("version", currentVersion(file));
        JsonObject version = requireVersion(file, number);
        JsonObject directory = server.find("directories", "ID", integer(file, "Directory_ID"));
        JsonObject iff = new JsonObject();
        iff.addProperty("ID", integer(file, "ID") * 100 + number);
        iff.addProperty("Files_ID", integer(file, "ID"));
        iff.addProperty("Ref", string(file, "Ref"));
        iff.addProperty("RevDate", string(version, "RevDate"));
        iff.addProperty("RevName", string(version, "RevName"));
        iff.addProperty("Init", initials(string(version, "UploadedBy")));
        iff.addProperty("Ref2", "");
        iff.addProperty("Ref3", "");
        iff.addProperty("Ref4", "");
        iff.addProperty("DocNo", string(file, "Ref"));
        iff.addProperty("Mdate", version.get("Mdate").getAsLong());
        iff.addProperty("Size", content(file, number, false).length);
        iff.addProperty("Version", number);
        iff.addProperty("Active", number == currentVersion(file));
        iff.addProperty("Locked", bool(file, "Locked"));
        iff.addProperty("UploadedBy", string(version, "UploadedBy"));
        iff.addProperty("DWF", false);
        iff.addProperty("PDF", true);
        iff.addProperty("SizePDF", content(file, number, true).length);
        iff.addProperty("SizeDWF", 0);
        iff.addProperty("FullPath", path(directory) + string(file, "Name"));
        iff.addProperty("ConvertStatus", integer(file, "ConvertStatus", 0));
        JsonObject payload = new JsonObject();
        payload.add("data_iff", iff);
        payload.addProperty("versions", existingVersions(file));
        return changes(r, payload);
    }

    private Reply downloadFile(Request r) throws Exception {
        JsonObject file = requireFile(r, r.getInt("fileid", 0));
        int number = r.getInt("version", currentVersion(file));
        requireVersion(file, number);
        return Reply.bytes(content(file, number, "2".equals(r.get("downloadtype"))));
    }

    private Reply uploadPermission(Request r) throws Exception {
        int type = r.getInt("type", 0);
        Integer target = null;
        if (type == 3) {
            JsonObject directory = uploadDirectory(r, r.getInt("directory_id", 0), type);
            target = directory == null ? null : integer(directory, "ID");
        } else if (type == 8) {
            JsonObject folder = server.find("doclisting_folders", "ID", r.getInt("directory_id", 0));
            JsonObject docListing = folder == null ? null : server.find("doclistings", "ID", integer(folder, "DocListing_ID"));
            JsonObject pu = docListing == null ? null : projectUser(integer(docListing, "Project_ID"), userId(r));
            if (pu != null && (bool(pu, "DocRegisterAdmin") || isDocListingAdmin(pu, docListing)))
                target = integer(folder, "ID");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("permission", target != null);
        if (target != null) {
            String key = UUID.randomUUID().toString();
            uploadKeys.put(key, target);
            reply.addProperty("key", key);
        }
        return Reply.json(reply);
    }

    private Reply upload(Request r) throws Exception {
        int type = r.getInt("type", 0);
        StubServer.Upload part = r.uploads.get("file");
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("size_error", part != null && part.bytes.length > MAX_UPLOAD);
        if (part == null || part.bytes.length > MAX_UPLOAD)
            return Reply.json(reply);
        JsonObject directory;
        JsonObject folder = null;
        if (type == 8) {
            folder = server.find("doclisting_folders", "ID", r.getInt("directory_id", 0));
            Integer allowed = uploadKeys.remove(String.valueOf(r.get("key")));
            if (folder == null || allowed == null || allowed != integer(folder, "ID"))
                return Reply.json(reply);
            int projectId = integer(server.find("doclistings", "ID", integer(folder, "DocListing_ID")), "Project_ID");
            directory = first("directories", d -> integer(d, "Type") == 4 && integer(d, "Project_ID") == projectId);
        } else {
            directory = uploadDirectory(r, r.getInt("directory_id", 0), type);
            if (type == 3) {
                Integer allowed = uploadKeys.remove(String.valueOf(r.get("key")));
                if (directory != null && (allowed == null || allowed != integer(directory, "ID")))
                    directory = null;
            }
        }
        if (directory == null)
            return Reply.json(reply);

        String name = part.fileName;
        int directoryId = integer(directory, "ID");
        JsonObject file = first("files", f -> integer(f, "Directory_ID") == directoryId && string(f, "Name").equals(name));
        if (file == null) {
            file = new JsonObject();
            file.addProperty("ID", server.newId());
            file.addProperty("Name", name);
            file.addProperty("Directory_ID", directoryId);
            file.addProperty("Type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "");
            file.addProperty("Ref", "");
            file.add("Versions", new JsonArray());
            server.table("files").add(file);
        }
        int number = file.getAsJsonArray("Versions").size() == 0 ? 1 : currentVersion(file) + 1;
        JsonObject person = person(userId(r));
        JsonObject version = new JsonObject();
        version.addProperty("Version", number);
        version.addProperty("Mdate", System.currentTimeMillis());
        version.addProperty("RevName", "");
        version.addProperty("RevDate", "");
        version.addProperty("UploadedBy", string(person, "FirstName") + " " + string(person, "LastName"));
        file.getAsJsonArray("Versions").add(version);
        server.files.put(integer(file, "ID") + "." + number, part.bytes);
        if (folder != null && version.get("Version").getAsInt() == 1) {
            JsonObject published = new JsonObject();
            published.addProperty("ID", server.newId());
            published.addProperty("DocListingFolder_ID", integer(folder, "ID"));
            published.addProperty("Files_ID", integer(file, "ID"));
            published.addProperty("Source", "upload");
            published.addProperty("Discontinued", false);
            server.table("doclisting_files").add(published);
        }
        reply.addProperty("ok", true);
        return Reply.json(reply);
    }

    /** The directory an upload of the given screen type goes to (0 = the area's root), null when the user may not write there. */
    private JsonObject uploadDirectory(Request r, int directoryId, int type) {
        JsonObject directory;
        if (type == 9 || type == 11)
            directory = directoryId == 0 ? ownRoot(r, type == 9) : server.find("directories", "ID", directoryId);
        else if (type == 3)
            directory = directoryId == 0
                    ? first("directories", d -> integer(d, "Type") == 1 && integer(d, "Project_ID") == r.getInt("project_id", 0))
                    : server.find("directories", "ID", directoryId);
        else
            return null;
        if (directory == null)
            return null;
        int kind = integer(directory, "Type");
        boolean matches = type == 9 ? kind == 11 || kind == 12 : type == 11 ? kind == 13 || kind == 14 : kind == 1 || kind == 2;
        try {
            requireDirectory(r, directory);
        } catch (Failure f) {
            return null;
        }
        return matches ? directory : null;
    }

    private Reply viewer(Request r) throws Exception {
        JsonObject file = requireFile(r, r.getInt("fileid", 0));
        int number = r.getInt("version", currentVersion(file));
        JsonObject version = requireVersion(file, number);
        if (integer(file, "ConvertStatus", 0) != 2)
            throw new Failure(404, string(file, "Name") + " has no converted model");
        return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(string(file, "Name")) + "</title></head><body>"
                + "<h1>" + html(string(file, "Name")) + "</h1><p>Model viewer: version " + number + " " + html(string(version, "RevName"))
                + " (" + html(string(file, "Type")) + "), uploaded by " + html(string(version, "UploadedBy")) + "</p></body></html>");
    }

    private Reply compare(Request r) throws Exception {
        JsonObject file = requireFile(r, r.getInt("fid", 0));
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(string(file, "Name"))
                + "</title></head><body><h1>" + html(string(file, "Name")) + "</h1><p>Comparing versions in " + html(String.valueOf(r.get("modul"))) + "</p><ul>");
        for (String param : new String[]{"version_0", "version_1"}) {
            int number = r.getInt(param, 0);
            JsonObject version = requireVersion(file, number);
            page.append("<li>Version ").append(number).append(' ').append(html(string(version, "RevName"))).append(", ")
                    .append(html(string(version, "UploadedBy"))).append("</li>");
        }
        return Reply.html(page.append("</ul></body></html>").toString());
    }

    // ---------------------------------------------------------------- notifications

    private Reply notifications(Request r) throws Exception {
        JsonArray rows = new JsonArray();
        if (r.get("id") != null) {
            // The app fetches a notification by id when it is read
            JsonObject notification = ownNotification(r, r.getInt("id", 0));
            notification.addProperty("Marked", false);
            rows.add(notificationRow(notification));
        } else {
            List<JsonObject> own = rows("notifications", "User_ID", userId(r));
            own.sort((a, b) -> Long.compare(b.get("CreateDate").getAsLong(), a.get("CreateDate").getAsLong()));
            for (JsonObject notification : own)
                rows.add(notificationRow(notification));
        }
        JsonObject payload = new JsonObject();
        payload.add("data_emailpool", rows);
        return changes(r, payload);
    }

    private Reply fileShortcuts(Request r) throws Exception {
        JsonObject notification = ownNotification(r, r.getInt("id", 0));
        JsonArray rows = new JsonArray();
        for (JsonObject shortcut : rows("file_shortcuts", "EmailPool_ID", integer(notification, "ID"))) {
            JsonObject file = server.find("files", "ID", integer(shortcut, "Files_ID"));
            JsonObject version = version(file, integer(shortcut, "Version"));
            JsonObject row = new JsonObject();
            row.addProperty("ID", integer(shortcut, "ID"));
            row.addProperty("Files_ID", integer(file, "ID"));
            row.addProperty("EmailPool_ID", integer(notification, "ID"));
            row.addProperty("FileName", string(file, "Name"));
            row.addProperty("Application", string(shortcut, "Application"));
            row.addProperty("Data1", string(shortcut, "Data1"));
            row.addProperty("Data2", string(shortcut, "Data2"));
            row.addProperty("Version", integer(version, "Version"));
            row.addProperty("Revision", string(version, "RevName"));
            row.addProperty("Subject", string(shortcut, "Subject"));
            row.addProperty("RevisionDate", string(version, "RevDate"));
            row.addProperty("FileDate", version.get("Mdate").getAsLong());
            row.addProperty("FileSize", content(file, integer(version, "Version"), false).length);
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("data_fileshortcut", rows);
        return Reply.json(reply);
    }

    private Reply downloadFileShortcut(Request r) throws Exception {
        JsonObject shortcut = server.find("file_shortcuts", "ID", r.getInt("id", 0));
        if (shortcut == null)
            throw new Failure(404, "No file shortcut " + r.get("id"));
        ownNotification(r, integer(shortcut, "EmailPool_ID"));
        JsonObject file = server.find("files", "ID", integer(shortcut, "Files_ID"));
        return Reply.bytes(content(file, integer(shortcut, "Version"), false));
    }

    private JsonObject ownNotification(Request r, int id) throws Failure {
        JsonObject notification = server.find("notifications", "ID", id);
        if (notification == null)
            throw new Failure(404, "No notification " + id);
        if (integer(notification, "User_ID") != userId(r))
            throw new Failure(403, "Notification " + id + " is not yours");
        return notification;
    }

    private JsonObject notificationRow(JsonObject notification) {
        JsonObject row = pick(notification, EMAIL_POOL);
        row.addProperty("FileShortcutExists", !rows("file_shortcuts", "EmailPool_ID", integer(notification, "ID")).isEmpty());
        return row;
    }

    // ---------------------------------------------------------------- cases and tenders

    private Reply cases(Request r) throws Exception {
        JsonArray rows = new JsonArray();
        for (JsonObject c : rows("cases", null, null)) {
            if (!isMember(r, c))
                continue;
            List<String> numbers = caseNumbers(c);
            JsonObject row = pick(c, CASE);
            JsonObject admin = person(integer(c, "CaseAdmin_User_ID"));
            row.addProperty("CaseAdmin", string(admin, "FirstName") + " " + string(admin, "LastName"));
            row.addProperty("CaseOwner", string(server.find("companies", "ID", integer(c, "CaseOwner_Company_ID")), "Company"));
            row.addProperty("CaptureCount", (int) rows("dl_lists", null, null).stream().filter(l -> numbers.contains(string(l, "DN"))).count());
            row.addProperty("SafetyRoundCount", (int) rows("sr_projects", null, null).stream().filter(p -> numbers.contains(string(p, "SN"))).count());
            row.addProperty("ProjectCount", (int) rows("projects", null, null).stream().filter(p -> numbers.contains(string(p, "PN"))).count());
            row.addProperty("TenderCount", (int) rows("tenders", null, null).stream().filter(t -> numbers.contains(string(t, "TN")) && !bool(t, "Deleted")).count());
            rows.add(row);
        }
        JsonObject reply = new JsonObject();
        reply.add("data_portfoliolist", rows);
        return Reply.json(reply);
    }

    private Reply caseApplications(Request r) throws Exception {
        JsonObject c = server.find("cases", "ID", r.getInt("cp_id", 0));
        if (c == null)
            throw new Failure(404, "No case " + r.get("cp_id"));
        if (!isMember(r, c))
            throw new Failure(403, "Case " + c.get("ID") + " is not yours");
        String mdf = c.get("Modified").getAsString();
        boolean changed = !mdf.equals(r.get("mdf"));
        List<String> numbers = caseNumbers(c);
        JsonArray tenders = new JsonArray();
        JsonArray contracts = new JsonArray();
        JsonArray applications = new JsonArray();
        JsonArray deficiencyLists = new JsonArray();
        JsonArray safetyRounds = new JsonArray();
        if (changed) {
            // The user's capture lists and safety-round projects as those parts of the server give them
            List<String> folders = new ArrayList<>(List.of(""));
            for (JsonObject folder : rows("dl_folders", null, null))
                folders.add(folder.get("ID").getAsString());
            for (String folder : folders)
                for (JsonElement list : answer(r, "mobile.deficiencylist.get.lists", "folder_id", folder).getAsJsonArray("dl_table"))
                    if (numbers.contains(string(list.getAsJsonObject(), "DN")))
                        deficiencyLists.add(present(list.getAsJsonObject(), DEFICIENCY_LIST));
            for (JsonElement project : answer(r, "mobile.safetyround.project.read").getAsJsonArray("sr_project_table"))
                if (numbers.contains(string(project.getAsJsonObject(), "SN")))
                    safetyRounds.add(present(project.getAsJsonObject(), SAFETY_ROUND_PROJECT));
            for (JsonObject tender : rows("tenders", null, null)) {
                JsonObject participant = participant(r, tender);
                if (participant != null && numbers.contains(string(tender, "TN")) && !bool(tender, "Deleted")) {
                    tenders.add(tenderRow(tender, participant));
                    for (JsonObject contract : rows("tender_contracts", "Tender_ID", integer(tender, "ID")))
                        contracts.add(pick(contract, TENDER_CONTRACT));
                }
            }
            for (JsonObject application : rows("case_applications", "CaseProject_ID", integer(c, "ID"))) {
                JsonObject row = pick(application, "ID", "CaseProject_ID", "DociaNumber");
                row.addProperty("Deleted", false);
                applications.add(row);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("mdf", mdf);
        reply.add("deficiency_list", deficiencyLists);
        reply.add("sr_list", safetyRounds);
        reply.add("tender_list", tenders);
        reply.add("tender_contract_list", contracts);
        reply.add("application_list", applications);
        return Reply.json(reply);
    }

    private Reply tenders(Request r) throws Exception {
        JsonArray rows = new JsonArray();
        JsonArray contracts = new JsonArray();
        List<String> deleted = new ArrayList<>();
        for (JsonObject tender : rows("tenders", null, null)) {
            JsonObject participant = participant(r, tender);
            if (participant == null)
                continue;
            if (bool(tender, "Deleted")) {
                deleted.add(tender.get("ID").getAsString());
                continue;
            }
            rows.add(tenderRow(tender, participant));
            for (JsonObject contract : rows("tender_contracts", "Tender_ID", integer(tender, "ID")))
                contracts.add(pick(contract, TENDER_CONTRACT));
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("data_tenders_to_delete", String.join(",", deleted));
        payload.add("data_tenders", rows);
        payload.add("data_tender_contracts", contracts);
        return changes(r, payload);
    }

    private Reply tenderDocuments(Request r) throws Exception {
        JsonObject tender = server.find("tenders", "ID", r.getInt("tender_id", 0));
        if (tender == null || bool(tender, "Deleted"))
            throw new Failure(404, "No tender " + r.get("tender_id"));
        if (participant(r, tender) == null)
            throw new Failure(403, "Tender " + tender.get("ID") + " is not yours");
        int contractId = r.getInt("tender_contract_id", 0);
        List<JsonObject> contracts = rows("tender_contracts", "Tender_ID", integer(tender, "ID"));
        if (contractId > 0) {
            contracts.removeIf(c -> integer(c, "ID") != contractId);
            if (contracts.isEmpty())
                throw new Failure(404, "No contract " + contractId + " in tender " + tender.get("ID"));
        }
        JsonArray documents = new JsonArray();
        Set<Integer> folderIds = new LinkedHashSet<>();
        for (JsonObject contract : contracts)
            for (JsonObject distributed : rows("distribution_files", "DistributionList_ID", integer(contract, "DistributionList_ID"))) {
                JsonObject published = server.find("doclisting_files", "ID", integer(distributed, "DocListingFile_ID"));
                JsonObject folder = server.find("doclisting_folders", "ID", integer(published, "DocListingFolder_ID"));
                JsonObject file = server.find("files", "ID", integer(published, "Files_ID"));
                int number = currentVersion(file);
                JsonObject row = new JsonObject();
                row.addProperty("DistributionList_ID", integer(distributed, "DistributionList_ID"));
                row.addProperty("DistributionFile_ID", integer(distributed, "ID"));
                row.addProperty("DocListingFolder_ID", integer(folder, "ID"));
                row.addProperty("DocListingFolder_Name", string(folder, "Name"));
                row.addProperty("DocListingFile_ID", integer(published, "ID"));
                row.addProperty("Files_ID", integer(file, "ID"));
                row.addProperty("Files_Type", string(file, "Type"));
                row.addProperty("Files_Version", number);
                row.addProperty("Files_Size", content(file, number, false).length);
                row.addProperty("Ref", string(file, "Ref"));
                row.addProperty("Files_Name", string(file, "Name"));
                row.addProperty("Files_Mdate", version(file, number).get("Mdate").getAsLong());
                documents.add(row);
                folderIds.add(integer(folder, "ID"));
            }
        JsonArray folders = new JsonArray();
        for (int id : folderIds) {
            JsonObject folder = pick(server.find("doclisting_folders", "ID", id), "ID", "Name", "DocListing_ID", "ParentDocListingFolder_ID");
            // The tender screens take a folder without a parent (null) as a top folder
            if (integer(folder, "ParentDocListingFolder_ID") == 0)
                folder.add("ParentDocListingFolder_ID", JsonNull.INSTANCE);
            folders.add(folder);
        }
        JsonObject payload = new JsonObject();
        payload.add("tender_documents_view", documents);
        payload.add("tender_folders", folders);
        return changes(r, payload);
    }

    /** Another command's answer to the same user (its JSON object). */
    private JsonObject answer(Request r, String cmd, String... params) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("cmd", cmd);
        for (int i = 0; i + 1 < params.length; i += 2)
            values.put(params[i], params[i + 1]);
        Request request = new Request(values, new LinkedHashMap<>());
        request.user = r.user;
        request.sessionKey = r.sessionKey;
        return JsonParser.parseString(new String(server.command(cmd).handle(request).body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject tenderRow(JsonObject tender, JsonObject participant) {
        JsonObject row = pick(tender, "ID", "Project_ID");
        row.addProperty("ProjectUser_ID", integer(participant, "ProjectUser_ID"));
        row.add("DocListing_ID", tender.get("DocListing_ID"));
        row.add("Name", tender.get("Name"));
        row.add("TN", tender.get("TN"));
        row.add("StartDate", tender.get("StartDate"));
        row.add("EndDate", tender.get("EndDate"));
        row.add("MultipleContracts", tender.get("MultipleContracts"));
        row.addProperty("TenderUserType", integer(participant, "TenderUserType"));
        return row;
    }

    private JsonObject participant(Request r, JsonObject tender) {
        for (JsonElement p : tender.getAsJsonArray("Participants"))
            if (integer(p.getAsJsonObject(), "User_ID") == userId(r))
                return p.getAsJsonObject();
        return null;
    }

    private boolean isMember(Request r, JsonObject c) {
        return c.getAsJsonArray("Member_User_IDs").contains(new JsonPrimitive(userId(r)));
    }

    private List<String> caseNumbers(JsonObject c) {
        List<String> numbers = new ArrayList<>();
        for (JsonObject application : rows("case_applications", "CaseProject_ID", integer(c, "ID")))
            numbers.add(string(application, "DociaNumber"));
        return numbers;
    }

    // ---------------------------------------------------------------- access

    private int userId(Request r) {
        return integer(r.user.getAsJsonObject("data_user"), "ID");
    }

    private int companyId(Request r) {
        return integer(r.user.getAsJsonObject("data_user"), "Company_ID");
    }

    /** The user's project user in a project, or null. */
    private JsonObject projectUser(int projectId, int userId) {
        for (JsonObject pu : rows("project_users", "User_ID", userId))
            if (integer(projectCompany(pu), "Project_ID") == projectId)
                return pu;
        return null;
    }

    private JsonObject requireProjectUser(Request r, int projectId) throws Failure {
        JsonObject pu = projectUser(projectId, userId(r));
        if (pu == null)
            throw new Failure(403, "No access to project " + projectId);
        return pu;
    }

    private void requireAdmin(Request r, int projectId) throws Failure {
        if (!bool(requireProjectUser(r, projectId), "ProjectAdmin"))
            throw new Failure(403, "Only project administrators manage the users of project " + projectId);
    }

    private JsonObject projectCompany(JsonObject pu) {
        return server.find("project_companies", "ID", integer(pu, "ProjectCompany_ID"));
    }

    /** A doclisting or distribution list that the project user may read. */
    private boolean canRead(JsonObject pu, JsonObject docListingOrList) {
        if (docListingOrList.has("ProjectUser_IDs"))
            return bool(pu, "DistributionAdmin") || docListingOrList.getAsJsonArray("ProjectUser_IDs").contains(pu.get("ID"));
        return bool(docListingOrList, "AccessOpen") || bool(pu, "DocRegisterAdmin")
                || first("doclisting_access", a -> integer(a, "DocListing_ID") == integer(docListingOrList, "ID")
                && integer(a, "ProjectUser_ID") == integer(pu, "ID") && bool(a, "ReadAccess")) != null;
    }

    private boolean isDocListingAdmin(JsonObject pu, JsonObject docListing) {
        return first("doclisting_access", a -> integer(a, "DocListing_ID") == integer(docListing, "ID")
                && integer(a, "ProjectUser_ID") == integer(pu, "ID") && bool(a, "DocListingAdmin")) != null;
    }

    private void requireDirectory(Request r, JsonObject directory) throws Failure {
        int type = integer(directory, "Type");
        boolean allowed;
        if (type == 11 || type == 12)
            allowed = integer(directory, "Owner_User_ID") == userId(r);
        else if (type == 13 || type == 14)
            allowed = integer(directory, "Owner_Company_ID") == companyId(r);
        else {
            JsonObject pu = requireProjectUser(r, integer(directory, "Project_ID"));
            allowed = type > 3 || bool(pu, "ModulWorkspace");
        }
        if (!allowed)
            throw new Failure(403, "No access to directory " + directory.get("ID"));
    }

    private JsonObject requireFile(Request r, int fileId) throws Failure {
        JsonObject file = server.find("files", "ID", fileId);
        if (file == null)
            throw new Failure(404, "No file " + fileId);
        requireDirectory(r, server.find("directories", "ID", integer(file, "Directory_ID")));
        return file;
    }

    /** The user's personal root (personal) or the company root of the user's company. */
    private JsonObject ownRoot(Request r, boolean personal) {
        return personal
                ? first("directories", d -> integer(d, "Type") == 11 && integer(d, "Owner_User_ID") == userId(r))
                : first("directories", d -> integer(d, "Type") == 13 && integer(d, "Owner_Company_ID") == companyId(r));
    }

    // ---------------------------------------------------------------- rows

    private JsonObject directoryRow(JsonObject directory) {
        JsonObject row = pick(directory, DIRECTORY);
        row.addProperty("FileCount", rows("files", "Directory_ID", integer(directory, "ID")).size());
        return row;
    }

    /** A File row for the populate-style answers (booleans as JSON booleans). */
    private JsonObject fileRow(JsonObject file) {
        int number = currentVersion(file);
        JsonObject row = pick(file, "ID", "Name", "Directory_ID", "Type");
        row.addProperty("Size", content(file, number, false).length);
        row.addProperty("Version", number);
        row.addProperty("Active", true);
        row.addProperty("Locked", bool(file, "Locked"));
        row.addProperty("Mdate", version(file, number).get("Mdate").getAsLong());
        row.addProperty("Thumbnail", false);
        row.addProperty("Ref", string(file, "Ref"));
        row.addProperty("Discontinued", bool(file, "Discontinued"));
        row.addProperty("ExistingVersions", existingVersions(file));
        row.addProperty("ConvertStatus", integer(file, "ConvertStatus", 0));
        return row;
    }

    /** A File row for the streamed answers (Active, Locked and Thumbnail as 0/1). */
    private JsonObject streamedFileRow(JsonObject file) {
        int number = currentVersion(file);
        JsonObject row = pick(file, "ID", "Directory_ID", "Name", "Type");
        row.addProperty("Size", content(file, number, false).length);
        row.addProperty("Version", number);
        row.addProperty("Active", 1);
        row.addProperty("Locked", bool(file, "Locked") ? 1 : 0);
        row.addProperty("Mdate", version(file, number).get("Mdate").getAsLong());
        row.addProperty("Thumbnail", 0);
        row.addProperty("Ref", string(file, "Ref"));
        return row;
    }

    private static int currentVersion(JsonObject file) {
        int current = 0;
        for (JsonElement v : file.getAsJsonArray("Versions"))
            current = Math.max(current, v.getAsJsonObject().get("Version").getAsInt());
        return current;
    }

    private static JsonObject version(JsonObject file, int number) {
        for (JsonElement v : file.getAsJsonArray("Versions"))
            if (v.getAsJsonObject().get("Version").getAsInt() == number)
                return v.getAsJsonObject();
        return null;
    }

    private static JsonObject requireVersion(JsonObject file, int number) throws Failure {
        JsonObject version = version(file, number);
        if (version == null)
            throw new Failure(404, "No version " + number + " of file " + file.get("ID"));
        return version;
    }

    private static String existingVersions(JsonObject file) {
        List<String> numbers = new ArrayList<>();
        for (JsonElement v : file.getAsJsonArray("Versions"))
            numbers.add(v.getAsJsonObject().get("Version").getAsString());
        return String.join(",", numbers);
    }

    /** A file version's bytes: what was uploaded, else a small text (or PDF) made from its data; pdf asks for the PDF rendition. */
    private byte[] content(JsonObject file, int number, boolean pdf) {
        boolean isPdf = "pdf".equalsIgnoreCase(string(file, "Type"));
        byte[] uploaded = server.files.get(integer(file, "ID") + "." + number);
        if (uploaded != null && (!pdf || isPdf))
            return uploaded;
        JsonObject version = version(file, number);
        String text = string(file, "Name") + ", version " + number + (string(version, "RevName").isEmpty() ? "" : " rev. " + string(version, "RevName"))
                + ", uploaded by " + string(version, "UploadedBy");
        if (!pdf && !isPdf)
            return (text + "\n").getBytes(StandardCharsets.UTF_8);
        String stream = "BT /F1 14 Tf 56 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        return ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources <</Font <</F1 5 0 R>>>>>> endobj\n"
                + "4 0 obj <</Length " + stream.length() + ">> stream\n" + stream + "\nendstream endobj\n"
                + "5 0 obj <</Type /Font /Subtype /Type1 /BaseFont /Helvetica>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** "Workspace/Drawings/" for a directory. */
    private String path(JsonObject directory) {
        String path = "";
        while (directory != null) {
            path = string(directory, "Name") + "/" + path;
            directory = server.find("directories", "ID", integer(directory, "ParentDirectory_ID"));
        }
        return path;
    }

    /** The people: the users that log in and the persons without a login. */
    private List<JsonObject> people() {
        List<JsonObject> people = new ArrayList<>();
        for (JsonElement user : server.table("users"))
            people.add(user.getAsJsonObject().getAsJsonObject("data_user"));
        people.addAll(rows("persons", null, null));
        return people;
    }

    private JsonObject person(int id) {
        for (JsonObject person : people())
            if (integer(person, "ID") == id)
                return person;
        return null;
    }

    // ---------------------------------------------------------------- JSON helpers

    /** The answer of an md5-cached command: datachanged (the request's md5 differs) and md5 of the data, then the data. */
    private static Reply changes(Request r, JsonObject payload) throws Exception {
        String md5 = md5(r.cmd, payload);
        JsonObject reply = new JsonObject();
        reply.addProperty("datachanged", !md5.equals(r.get("md5")));
        reply.addProperty("md5", md5);
        for (Map.Entry<String, JsonElement> entry : payload.entrySet())
            reply.add(entry.getKey(), entry.getValue());
        return Reply.json(reply);
    }

    private static String md5(String cmd, JsonElement payload) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest((cmd + payload).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The rows of a table whose field has the value (all rows when field is null). */
    private List<JsonObject> rows(String table, String field, Object value) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : server.table(table)) {
            JsonObject row = element.getAsJsonObject();
            if (field == null || (row.has(field) && row.get(field).getAsString().equals(String.valueOf(value))))
                result.add(row);
        }
        return result;
    }

    private JsonObject first(String table, Predicate<JsonObject> test) {
        for (JsonObject row : rows(table, null, null))
            if (test.test(row))
                return row;
        return null;
    }

    private JsonArray select(String table, Predicate<JsonObject> test, String... keys) {
        JsonArray result = new JsonArray();
        for (JsonObject row : rows(table, null, null))
            if (test.test(row))
                result.add(pick(row, keys));
        return result;
    }

    /** The given keys of a seed row; a missing flag is false and a missing text is empty. */
    private static JsonObject pick(JsonObject row, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys) {
            if (row.has(key))
                result.add(key, row.get(key));
            else if (key.equals("GroupAccess") || key.equals("DistributionAccess"))
                result.addProperty(key, "");
            else if (key.startsWith("Modul") || key.endsWith("Admin") || key.endsWith("Service") || key.equals("AllowDistInvite")
                    || key.equals("DistributionCoordinator") || key.equals("LogByEmail"))
                result.addProperty(key, false);
            else
                throw new IllegalStateException("Seed row " + row.get("ID") + " has no " + key);
        }
        return result;
    }

    /** The given keys that a row has as plain values (rows of the other parts' answers). */
    private static JsonObject present(JsonObject row, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys)
            if (row.has(key) && row.get(key).isJsonPrimitive())
                result.add(key, row.get(key));
        return result;
    }

    private static int integer(JsonObject row, String field) {
        return row.get(field).getAsInt();
    }

    private static int integer(JsonObject row, String field, int fallback) {
        return row.has(field) ? row.get(field).getAsInt() : fallback;
    }

    private static boolean bool(JsonObject row, String field) {
        return row.has(field) && row.get(field).getAsBoolean();
    }

    private static String string(JsonObject row, String field) {
        return row != null && row.has(field) ? row.get(field).getAsString() : "";
    }

    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+"))
            if (!part.isEmpty())
                initials.append(part.charAt(0));
        return initials.toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
