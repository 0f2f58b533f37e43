package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geofencing and image recognition: the geofence gate, a campaign's notification and its claim;
 * the image-recognition campaign with its data-set files (data/imagerecognition/), the claim of a
 * recognised target per result type, the reward; and the fcframework nearstore measurements.
 * Data: geo.json {geofenceActive, geofences: {campaignId: {notification, points?}},
 * imageRecognition: {campaign, targets: {name: {resultType, subject, message, misc?, points?,
 * notification?}}, reward}}. Claims and measurements are kept in geo.json's state; a geofence's
 * notification is labelled geofenceClaimed once claimed, and a target's notification is labelled
 * imageRecognitionUnclaimed until the campaign's reward is claimed.
 */
final class Geo {

    private Geo() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/geofence/active", r -> Server.obj("isActive", s.data("geo").optBoolean("geofenceActive", false)));

        s.get(Server.LOY + "/geofence/{id}/notification", r -> {
            JSONObject account = r.requireAccount();
            JSONObject fence = geofence(s, r.path("id"));
            JSONObject n = Server.copy(fence.getJSONObject("notification"));
            if (claimed(s, "geofence", r.path("id"), account)) n.put("label", "geofenceClaimed").put("claimsLeft", 0);
            return Server.obj("notification", handOut(account, n));
        });

        s.post(Server.LOY + "/geofence/{id}/claim", r -> {
            JSONObject account = r.requireAccount();
            JSONObject fence = geofence(s, r.path("id"));
            if (claimed(s, "geofence", r.path("id"), account)) throw Server.fail(409, "Already claimed");
            claim(s, "geofence", r.path("id"), account);
            s.addBalance(account, fence.optInt("points", 0));
            JSONObject n = Server.copy(fence.getJSONObject("notification"));
            n.put("label", "geofenceClaimed").put("claimsLeft", 0);
            return Server.obj("notification", handOut(account, n));
        });

        s.get(Server.LOY + "/imagerecognition/campaign", r -> {
            JSONObject campaign = imageRecognition(s).optJSONObject("campaign");
            if (campaign == null) throw Server.fail(404, "Not found");
            return Server.obj("campaign", campaign);
        });

        // The data-set files the campaign names.
        s.get(Server.LOY + "/imagerecognition/dataset/{file}", r -> {
            String file = r.path("file");
            byte[] bytes = s.file("imagerecognition/" + file);
            if (bytes == null) throw Server.fail(404, "Not found");
            return Server.Res.bytes(file.endsWith(".xml") ? "text/xml; charset=utf-8" : "application/octet-stream", bytes);
        });

        s.post(Server.LOY + "/imagerecognition/{id}/claim", r -> {
            JSONObject account = r.requireAccount();
            String campaignId = r.path("id");
            JSONObject campaign = imageRecognition(s).optJSONObject("campaign");
            if (campaign == null || !campaign.optString("id").equals(campaignId)) throw Server.fail(404, "Not found");
            String targetName = r.param("recognitionTargetId", "");
            JSONObject target = imageRecognition(s).optJSONObject("targets") == null ? null : imageRecognition(s).getJSONObject("targets").optJSONObject(targetName);
            if (target == null) throw Server.fail(404, "Not found");
            String key = campaignId + "/" + targetName;
            if (claimed(s, "imagerecognition", key, account)) throw Server.fail(409, "Already claimed");
            claim(s, "imagerecognition", key, account);

            String type = target.optString("resultType");
            JSONObject misc;
            switch (type) {
                case "earnPoints":
                    int points = target.optInt("points", 0);
                    s.addBalance(account, points);
                    misc = Server.obj("successful", true, "amount", points);
                    break;
                case "showVideoMessage":
                case "earnVoucher":
                    JSONObject n = Server.copy(target.getJSONObject("notification"));
                    n.put("id", s.nextId("N"));
                    n.put("timestamp", System.currentTimeMillis() / 1000);
                    // Its reward is claimed once through the campaign named in its link.
                    n.put("label", "imageRecognitionUnclaimed").put("internalLink", campaignId).put("claimsLeft", 1);
                    if (account.optJSONArray("notifications") == null) account.put("notifications", new JSONArray());
                    account.getJSONArray("notifications").put(n);
                    misc = Server.obj("notificationId", n.optString("id"));
                    break;
                default:
                    misc = target.optJSONObject("misc") == null ? new JSONObject() : target.getJSONObject("misc");
            }
            // misc goes as JSON text: the app reads it with getString and parses it.
            return Server.obj("resultType", type, "subject", target.optString("subject"),
                    "message", target.optString("message"), "misc", misc.toString());
        });

        // The reward of a scan's notification, once per account: its notifications of the campaign
        // become claimed.
        s.post(Server.LOY + "/imagerecognition/{id}/reward", r -> {
            JSONObject account = r.requireAccount();
            JSONObject campaign = imageRecognition(s).optJSONObject("campaign");
            if (campaign == null || !campaign.optString("id").equals(r.path("id")) || imageRecognition(s).optJSONObject("reward") == null) {
                throw Server.fail(404, "Not found");
            }
            if (claimed(s, "imagerecognition", r.path("id"), account)) throw Server.fail(404, "Notification not found");
            claim(s, "imagerecognition", r.path("id"), account);
            for (JSONObject n : Server.list(account.optJSONArray("notifications"))) {
                if (n.optString("label").equals("imageRecognitionUnclaimed") && n.optString("internalLink").equals(r.path("id"))) {
                    n.put("label", "imageRecognitionClaimed").put("claimsLeft", 0);
                }
            }
            return Server.obj("notification", imageRecognition(s).getJSONObject("reward"));
        });

        // GeofenceMeasurementController: each event with its meta and time.
        s.post(Server.FC + "/nearstore/measure", r -> {
            String event = r.param("event", "");
            if (event.isEmpty()) throw Server.fail(400, "Invalid or missing input parameters");
            JSONObject account = r.account();
            JSONObject geo = s.data("geo");
            if (geo.optJSONArray("measurements") == null) geo.put("measurements", new JSONArray());
            geo.getJSONArray("measurements").put(Server.obj("event", event, "meta", r.json("meta"),
                    "timestamp", r.param("timestamp"), "accountId", account == null ? null : account.optString("id")));
            return null;
        });
    }

    /** A campaign's notification handed to the account joins its own notifications (replacing its earlier copy). */
    private static JSONObject handOut(JSONObject account, JSONObject n) throws Exception {
        JSONArray own = account.optJSONArray("notifications");
        JSONArray kept = new JSONArray();
        for (JSONObject o : Server.list(own)) {
            if (!o.optString("id").equals(n.optString("id"))) kept.put(o);
        }
        kept.put(n);
        account.put("notifications", kept);
        return n;
    }

    private static JSONObject imageRecognition(Server s) {
        JSONObject o = s.data("geo").optJSONObject("imageRecognition");
        return o == null ? new JSONObject() : o;
    }

    private static JSONObject geofence(Server s, String id) {
        JSONObject all = s.data("geo").optJSONObject("geofences");
        JSONObject fence = all == null ? null : all.optJSONObject(id);
        if (fence == null || fence.optJSONObject("notification") == null) throw Server.fail(404, "Notification not found");
        return fence;
    }

    private static boolean claimed(Server s, String kind, String key, JSONObject account) {
        JSONObject claims = s.data("geo").optJSONObject("claims");
        return claims != null && claims.has(kind + "/" + key + "/" + account.optString("id"));
    }

    private static void claim(Server s, String kind, String key, JSONObject account) {
        JSONObject geo = s.data("geo");
        if (geo.optJSONObject("claims") == null) Server.put(geo, "claims", new JSONObject());
        Server.put(geo.optJSONObject("claims"), kind + "/" + key + "/" + account.optString("id"), System.currentTimeMillis() / 1000);
    }
}
