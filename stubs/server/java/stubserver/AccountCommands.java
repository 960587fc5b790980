/*
 * Server stand-in (see StubServer): log in, forgotten password, push token, client version, licence
 * acceptance and crash reports.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

import stubserver.StubServer.Failure;
import stubserver.StubServer.Reply;

class AccountCommands {

    static void register(StubServer server) {
        server.registerOpen("mobile.login", request -> {
            JsonObject user = request.get("token") != null
                    ? server.find("users", "token", request.get("token"))
                    : server.userByLogin(String.valueOf(request.get("user")));
            if (user == null || (request.get("token") == null && !user.get("password").getAsString().equals(request.get("psw"))))
                throw new Failure(403, "Wrong user name or password");
            JsonObject data = user.getAsJsonObject("data_user");
            JsonObject reply = new JsonObject();
            reply.addProperty("sessionkey", server.openSession(user.get("login").getAsString()));
            reply.add("data_user", data);
            reply.add("data_company", server.find("companies", "ID", data.get("Company_ID").getAsInt()));
            return Reply.json(reply);
        });

        server.registerOpen("mobile.login.resendpassword", request -> {
            JsonObject user = server.find("users", "login", String.valueOf(request.get("email")));
            if (user == null)
                throw new Failure(404, "No user with that e-mail address");
            user.addProperty("password_sent", true);
            return Reply.json(new JsonObject());
        });

        server.register("mobile.update.fcm.token", request -> {
            JsonObject device = new JsonObject();
            for (String key : request.params.keySet())
                if (!key.equals("cmd") && !key.equals("sessionkey"))
                    device.addProperty(key, request.get(key));
            request.user.add("device", device);
            return Reply.json(new JsonObject());
        });

        server.register("mobile.client.version.required", request -> {
            JsonObject versions = server.data.getAsJsonObject("client_versions");
            JsonObject reply = new JsonObject();
            reply.addProperty("minimum_client_version_required", versions.get("minimum").getAsString());
            reply.addProperty("latest_client_version", versions.get("latest").getAsString());
            reply.addProperty("license_accepted", String.valueOf(request.user.get("license_accepted").getAsBoolean()));
            return Reply.json(reply);
        });

        server.register("mobile.accept.license", request -> {
            request.user.addProperty("license_accepted", true);
            return Reply.json(new JsonObject());
        });

        server.register("mobile.report", request -> {
            JsonObject report = new JsonObject();
            for (String key : request.params.keySet())
                if (!key.equals("cmd") && !key.equals("sessionkey"))
                    report.addProperty(key, request.get(key));
            for (Map.Entry<String, StubServer.Upload> upload : request.uploads.entrySet()) {
                server.files.put("/reports/" + upload.getValue().fileName, upload.getValue().bytes);
                report.addProperty(upload.getKey(), "/reports/" + upload.getValue().fileName);
            }
            server.table("reports").add(report);
            return Reply.json(new JsonObject());
        });
    }
}
