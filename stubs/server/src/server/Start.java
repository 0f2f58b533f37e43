package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls of the app's start and home: the offline check, the version check, banners, push
 * message registration and filters, did-you-know and the privacy policy. Data: settings.json,
 * content.json (banner, dyk, privacyPolicy), the push registrations in pushmessages (state only).
 */
final class Start {

    private Start() {
    }

    static void register(Server s) {
        // OfflineCheck: result.active, and title and msg when active.
        s.get(Server.API + "/apps/offline", r -> {
            boolean active = s.flag("offline");
            return Server.obj("active", active,
                    "title", active ? s.setting("offlineTitle") : null,
                    "msg", active ? s.setting("offlineMessage") : null);
        });

        // VersionCheck: result.id (the show-once key) and result.version {type, message}. Below the
        // settings' minimumVersion the update is mandatory, below latestVersion it is offered; else
        // a versionMessage comes as its versionMessageType (showOnce / showAlways), or none as "ok".
        s.get(Server.LOY + "/version/android_phone/{version}", r -> {
            String version = r.path("version");
            String message = String.valueOf(s.setting("versionMessage"));
            String type = below(version, s.setting("minimumVersion")) ? "updateMandatory"
                    : below(version, s.setting("latestVersion")) ? "updateAvailable"
                    : message.isEmpty() ? "ok" : String.valueOf(s.setting("versionMessageType"));
            return Server.obj("id", "version-" + type + "-" + version,
                    "version", Server.obj("type", type, "message", message));
        });

        // BannerController: result.banner[], filtered by the optional name, and by audience
        // ("loggedIn" / "loggedOut") where a banner has one.
        s.get(Server.LOY + "/banner", r -> {
            String name = r.param("name");
            String audience = r.account() != null ? "loggedIn" : "loggedOut";
            JSONArray out = new JSONArray();
            for (JSONObject b : Server.list(s.data("content").optJSONArray("banner"))) {
                if (name != null && b.has("name") && !name.equals(b.optString("name"))) continue;
                if (b.has("audience") && !audience.equals(b.optString("audience"))) continue;
                out.put(b);
            }
            return Server.obj("banner", out);
        });

        // FcmHelper: register, filter and remove a device token.
        s.post(Server.LOY + "/pushmessage", r -> {
            String token = r.param("deviceToken");
            if (token == null || token.isEmpty()) throw Server.fail(400, "Invalid or missing input parameters");
            JSONObject account = r.account();
            JSONObject old = s.data("pushmessages").optJSONObject(token);
            Server.put(s.data("pushmessages"), token, Server.obj("deviceType", r.param("deviceType", "android"),
                    "accountId", account == null ? null : account.optString("id"),
                    "optOuts", old == null ? new JSONArray() : old.optJSONArray("optOuts")));
            return null;
        });
        s.put(Server.LOY + "/pushmessage/{token}", r -> {
            JSONObject device = s.data("pushmessages").optJSONObject(r.path("token"));
            if (device == null) throw Server.fail(404, "Not found");
            JSONArray optOuts = new JSONArray();
            for (String f : r.param("optOuts", "").split(",")) {
                if (!f.trim().isEmpty()) optOuts.put(f.trim());
            }
            device.put("optOuts", optOuts);
            return null;
        });
        s.delete(Server.LOY + "/pushmessage/{token}", r -> {
            if (s.data("pushmessages").remove(r.path("token")) == null) throw Server.fail(404, "Not found");
            return null;
        });

        // DykController: result.dyk {id, title, description, imageUrl}.
        s.get(Server.LOY + "/dyk/{id}", r -> {
            JSONObject dyk = s.data("content").optJSONObject("dyk").optJSONObject(r.path("id"));
            if (dyk == null) throw Server.fail(404, "Not found");
            return Server.obj("dyk", dyk);
        });

        // PrivacyPolicyController: the app's news under API_URL (API_VERSION); result.news[0].message
        // is the privacy policy text.
        s.get(Server.API + "/news/{appId}", r -> {
            JSONObject policy = s.data("content").optJSONObject("privacyPolicy");
            if (policy == null) throw Server.fail(404, "Not found");
            return Server.obj("news", Server.arr(Server.obj("id", policy.optString("id"), "title", policy.optString("title"),
                    "message", policy.optString("message"))));
        });
    }

    /** Whether the version is below the other, number by number (2.23.6 < 2.23.10, 2.23 = 2.23.0). */
    private static boolean below(String version, Object other) {
        String[] a = version.split("\\."), b = String.valueOf(other).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }
}
