package server;

/*
 * Replacement backend, coupons area (loyalty API /coupon): the account's coupons by type with
 * cursor paging, one coupon, using one (a swipe coupon then shows its code for its remaining
 * time; a used coupon stays used) and deleting one. Seeded from data/coupons.json; the state of
 * each coupon per account (usedBy, deletedBy) is kept on the coupon.
 */

import org.json.JSONArray;
import org.json.JSONObject;

final class Coupons {

    /** The fields of a coupon the app reads; the rest of a data entry stays on the server. */
    private static final String[] FIELDS = {"id", "name", "description", "codeType", "image", "thumb",
            "codeImage", "expirationDate", "category", "type", "batchId", "multiUsage",
            "codeVisibilityType", "fromPrice", "actualPrice", "priceDescription"};

    private Coupons() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/coupon", r -> list(s, r));
        s.get(Server.LOY + "/coupon/{id}", r -> {
            JSONObject account = r.account();
            JSONObject c = find(s, r.path("id"), account);
            return new JSONObject().put("coupons", view(c, account));
        });
        s.put(Server.LOY + "/coupon/{id}/use", r -> {
            JSONObject account = r.requireAccount();
            JSONObject c = find(s, r.path("id"), account);
            String state = state(c, account);
            if (state.equals("expired")) throw Server.fail(409, "Coupon expired");
            JSONObject usedBy = c.optJSONObject("usedBy");
            if (usedBy == null) c.put("usedBy", usedBy = new JSONObject());
            String id = account.getString("id");
            // The first use starts the code's time; a coupon used before keeps its first time.
            if (!usedBy.has(id) || c.optBoolean("multiUsage")) usedBy.put(id, now());
            return new JSONObject().put("coupon", view(c, account));
        });
        s.delete(Server.LOY + "/coupon/{id}", r -> {
            JSONObject account = r.requireAccount();
            JSONObject c = find(s, r.path("id"), account);
            JSONArray deletedBy = c.optJSONArray("deletedBy");
            if (deletedBy == null) c.put("deletedBy", deletedBy = new JSONArray());
            deletedBy.put(account.getString("id"));
            return null;
        });
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONArray all(Server s) throws Exception {
        JSONObject d = s.data("coupons");
        if (!d.has("coupons")) d.put("coupons", new JSONArray());
        return d.getJSONArray("coupons");
    }

    /** Gives the account a new unique coupon made from a template (a saver book's reward). */
    static JSONObject give(Server s, JSONObject account, JSONObject template) throws Exception {
        JSONObject c = new JSONObject(template.toString());
        c.put("id", s.nextId("c"));
        c.put("type", "unique");
        c.put("owner", account.getString("id"));
        if (!c.has("code")) c.put("code", c.getString("id").toUpperCase() + (now() % 100000));
        if (c.has("validDays")) c.put("expirationDate", now() + c.getLong("validDays") * 86400);
        c.remove("validDays");
        // The newest coupon comes first in the lists.
        JSONArray coupons = new JSONArray().put(c);
        JSONArray old = all(s);
        for (int i = 0; i < old.length(); i++) coupons.put(old.get(i));
        s.data("coupons").put("coupons", coupons);
        return c;
    }

    /** Coupons the account (null = anonymous) may see: generic ones and its own unique ones. */
    static boolean visible(JSONObject c, JSONObject account) throws Exception {
        if (account != null && contains(c.optJSONArray("deletedBy"), account.getString("id"))) return false;
        if ("generic".equals(c.optString("type"))) return true;
        return account != null && account.getString("id").equals(c.optString("owner"));
    }

    static JSONObject find(Server s, String id, JSONObject account) throws Exception {
        JSONArray a = all(s);
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            if (c.optString("id").equals(id) && visible(c, account)) return c;
        }
        throw Server.fail(404, "Coupon not found");
    }

    /** A coupon the account may see by its code, or null. */
    static JSONObject byCode(Server s, String code, JSONObject account) throws Exception {
        JSONArray a = all(s);
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            if (code != null && code.equals(c.optString("code")) && visible(c, account)) return c;
        }
        return null;
    }

    static String state(JSONObject c, JSONObject account) throws Exception {
        JSONObject usedBy = c.optJSONObject("usedBy");
        if (account != null && usedBy != null && usedBy.has(account.getString("id")) && !c.optBoolean("multiUsage"))
            return "used";
        long expiration = c.optLong("expirationDate", 0);
        if (expiration > 0 && expiration <= now()) return "expired";
        return "available";
    }

    /** The coupon as the app reads it; the code only for a logged-in account. */
    static JSONObject view(JSONObject c, JSONObject account) throws Exception {
        JSONObject v = new JSONObject();
        for (String f : FIELDS) {
            if (c.has(f)) v.put(f, c.get(f));
        }
        if (v.optString("thumb").isEmpty()) v.put("thumb", c.optString("image"));
        v.put("state", state(c, account));
        v.put("code", account == null ? "" : c.optString("code"));
        int validity = c.optInt("codeRemainingTime", 300);
        JSONObject usedBy = c.optJSONObject("usedBy");
        if (account != null && usedBy != null && usedBy.has(account.getString("id"))) {
            long elapsed = now() - usedBy.getLong(account.getString("id"));
            validity = (int) Math.max(0, validity - elapsed);
        }
        v.put("codeRemainingTime", validity);
        return v;
    }

    private static Object list(Server s, Server.Req r) throws Exception {
        JSONObject account = r.account();
        String type = r.param("type");
        int limit = r.intParam("_limit", 20);
        String after = r.param("_after");
        JSONArray a = all(s);
        JSONArray page = new JSONArray();
        boolean started = after == null || after.isEmpty();
        boolean more = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            if (!visible(c, account) || (type != null && !type.equals(c.optString("type")))) continue;
            if (!started) {
                started = c.optString("id").equals(after);
                continue;
            }
            if (page.length() >= limit) {
                more = true;
                break;
            }
            page.put(view(c, account));
        }
        JSONObject result = new JSONObject().put("coupons", page);
        result.put("_last", more ? page.getJSONObject(page.length() - 1).getString("id") : JSONObject.NULL);
        return result;
    }

    static boolean contains(JSONArray a, String value) throws Exception {
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.optString(i))) return true;
        }
        return false;
    }
}
