package server;

/*
 * Replacement backend, saver book area (loyalty API /saverbook): the saver books of an account,
 * or of an anonymous customer card (?barcode=), the enabled ones, one book, the banner, stamps
 * earned with a stamp code (uppcdeposit), claiming a full book (it becomes a coupon) and
 * removing a book. data/saverbooks.json holds the books, the stamp codes and each owner's
 * progress; a book with autoReward turns itself into a coupon as soon as it is full.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SaverBooks {

    private static final String[] FIELDS = {"id", "title", "description", "stampImageUrl",
            "finalStampImageUrl", "expiration", "claimExpirationDate", "stampsNeeded", "thumbImageUrl", "imageUrl"};

    private SaverBooks() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/saverbook", r -> {
            JSONObject account = r.account();
            String owner = owner(s, account, r.param("barcode"));
            JSONArray out = new JSONArray();
            for (JSONObject b : Server.list(books(s))) {
                if (removed(s, owner, b)) continue;
                if (b.optBoolean("enabled") || progress(s, owner, b, false) != null) out.put(view(s, owner, b));
            }
            return Server.obj("saverbook", out);
        });
        s.get(Server.LOY + "/saverbook/enabled", r -> {
            String owner = owner(s, r.account(), r.param("barcode"));
            JSONArray out = new JSONArray();
            for (JSONObject b : Server.list(books(s))) {
                if (b.optBoolean("enabled") && !expired(b, "expiration") && !removed(s, owner, b)) out.put(view(s, owner, b));
            }
            return Server.obj("saverbook", out);
        });
        s.get(Server.LOY + "/saverbook/banner", r -> {
            for (JSONObject b : Server.list(books(s))) {
                if (b.optBoolean("banner") && b.optBoolean("enabled") && !expired(b, "expiration"))
                    return Server.obj("saverbook", view(s, null, b));
            }
            return Server.obj("saverbook", new JSONObject());
        });
        s.get(Server.LOY + "/saverbook/{id}", r -> {
            String owner = owner(s, r.account(), r.param("barcode"));
            return Server.obj("saverbook", view(s, owner, find(s, r.path("id"))));
        });
        s.delete(Server.LOY + "/saverbook/{id}", r -> {
            String owner = owner(s, r.requireAccount(), null);
            progress(s, owner, find(s, r.path("id")), true).put("removed", true);
            return null;
        });
        s.post(Server.LOY + "/saverbook/{id}/reward", r -> {
            JSONObject account = r.requireAccount();
            JSONObject book = find(s, r.path("id"));
            JSONObject p = progress(s, owner(s, account, null), book, true);
            if (p.optBoolean("removed")) throw Server.fail(404, "Saverbook not found");
            if (p.optInt("rewardedStamps") < book.optInt("stampsNeeded")) throw Server.fail(409, "Saverbook not completed");
            if (expired(book, "claimExpirationDate")) throw Server.fail(409, "Saverbook expired");
            JSONObject coupon = reward(s, account, book, p);
            return Server.obj("reward", Server.obj("type", "coupon", "id", coupon.getString("id")));
        });
        s.put(Server.LOY + "/saverbook/{id}/uppcdeposit", r -> deposit(s, r));
    }

    private static JSONArray books(Server s) throws Exception {
        JSONObject d = s.data("saverbooks");
        if (!d.has("saverbooks")) d.put("saverbooks", new JSONArray());
        return d.getJSONArray("saverbooks");
    }

    private static JSONObject find(Server s, String id) throws Exception {
        for (JSONObject b : Server.list(books(s))) {
            if (b.optString("id").equals(id)) return b;
        }
        throw Server.fail(404, "Saverbook not found");
    }

    /**
     * Whose stamps: the account, or an anonymous card. Stamps saved on a card before it was bound
     * to the account move to the account.
     */
    private static String owner(Server s, JSONObject account, String barcode) throws Exception {
        JSONObject all = s.data("saverbooks").optJSONObject("progress");
        if (all == null) s.data("saverbooks").put("progress", all = new JSONObject());
        if (account == null) return barcode == null || barcode.isEmpty() ? null : "card:" + barcode;
        String id = account.getString("id");
        String card = cardOf(account);
        if (card != null && all.has("card:" + card)) {
            JSONObject cardProgress = all.getJSONObject("card:" + card);
            JSONObject mine = all.optJSONObject(id);
            if (mine == null) all.put(id, mine = new JSONObject());
            // The card's stamps join the account's, up to a full book.
            for (JSONObject b : Server.list(books(s))) {
                JSONObject fromCard = cardProgress.optJSONObject(b.getString("id"));
                if (fromCard == null) continue;
                JSONObject p = mine.optJSONObject(b.getString("id"));
                if (p == null) mine.put(b.getString("id"), p = Server.obj("rewardedStamps", 0));
                p.put("rewardedStamps", Math.min(b.optInt("stampsNeeded"),
                        p.optInt("rewardedStamps") + fromCard.optInt("rewardedStamps")));
            }
            all.remove("card:" + card);
        }
        return id;
    }

    /** The barcode of the customer card bound to the account, or null. */
    private static String cardOf(JSONObject account) {
        Object card = account.opt("customerCard");
        if (card instanceof JSONObject) return ((JSONObject) card).optString("barcode", null);
        return card instanceof String ? (String) card : null;
    }

    /** The owner's progress on a book, made when create is set; null when there is none. */
    private static JSONObject progress(Server s, String owner, JSONObject book, boolean create) throws Exception {
        if (owner == null) {
            if (create) throw Server.fail(401, "Invalid Auth Token");
            return null;
        }
        JSONObject all = s.data("saverbooks").getJSONObject("progress");
        JSONObject mine = all.optJSONObject(owner);
        if (mine == null) {
            if (!create) return null;
            all.put(owner, mine = new JSONObject());
        }
        JSONObject p = mine.optJSONObject(book.getString("id"));
        if (p == null && create) mine.put(book.getString("id"), p = Server.obj("rewardedStamps", 0));
        return p;
    }

    private static boolean removed(Server s, String owner, JSONObject book) throws Exception {
        JSONObject p = progress(s, owner, book, false);
        return p != null && p.optBoolean("removed");
    }

    static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private static boolean expired(JSONObject book, String field) throws Exception {
        String text = book.optString(field, "");
        if (text.isEmpty()) return false;
        return format().parse(text).getTime() <= System.currentTimeMillis();
    }

    private static JSONObject view(Server s, String owner, JSONObject book) throws Exception {
        JSONObject v = new JSONObject();
        for (String f : FIELDS) {
            if (book.has(f)) v.put(f, book.get(f));
        }
        JSONObject p = progress(s, owner, book, false);
        v.put("rewardedStamps", p == null ? 0 : p.optInt("rewardedStamps"));
        if (p != null && p.has("completedDate")) v.put("completedDate", p.getString("completedDate"));
        return v;
    }

    /** The book's reward coupon for the account; the book starts again empty. */
    private static JSONObject reward(Server s, JSONObject account, JSONObject book, JSONObject p) throws Exception {
        JSONObject coupon = Coupons.give(s, account, book.getJSONObject("reward"));
        p.put("rewardedStamps", p.optInt("rewardedStamps") - book.optInt("stampsNeeded"));
        p.put("completedDate", format().format(new Date()));
        return coupon;
    }

    private static Object deposit(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject book = find(s, r.path("id"));
        if (expired(book, "expiration") || !book.optBoolean("enabled")) throw Server.fail(409, "Saverbook expired");
        JSONObject d = s.data("saverbooks");
        String code = r.param("code", "").trim().toUpperCase();
        JSONObject stampCode = null;
        for (JSONObject c : Server.list(d.optJSONArray("stampCodes"))) {
            if (c.optString("code").equalsIgnoreCase(code)) stampCode = c;
        }
        JSONObject used = d.optJSONObject("usedStampCodes");
        if (used == null) d.put("usedStampCodes", used = new JSONObject());
        if (stampCode == null) return result(false, "Code onbekend", "Deze code bestaat niet. Controleer de code en probeer het opnieuw.", 0);
        if (used.has(code)) return result(false, "Code al gebruikt", "Deze code is al eerder gebruikt.", 0);
        JSONObject p = progress(s, owner(s, account, null), book, true);
        p.remove("removed");
        int needed = book.optInt("stampsNeeded");
        int stamps = stampCode.optInt("stamps", 1);
        int before = p.optInt("rewardedStamps");
        if (book.optBoolean("autoReward")) {
            p.put("rewardedStamps", before + stamps);
            while (needed > 0 && p.getInt("rewardedStamps") >= needed) reward(s, account, book, p);
        } else {
            // A book that is claimed by hand keeps no more stamps than it needs.
            stamps = Math.max(0, Math.min(stamps, needed - before));
            if (stamps == 0) return result(false, "Spaarkaart vol", "Deze spaarkaart is al vol. Wissel hem eerst in.", 0);
            p.put("rewardedStamps", before + stamps);
        }
        used.put(code, account.getString("id"));
        String message = stamps == 1 ? "Je hebt 1 stempel gekregen." : "Je hebt " + stamps + " stempels gekregen.";
        return result(true, "Stempel gespaard", message, stamps);
    }

    private static JSONObject result(boolean success, String title, String message, int stamps) {
        return Server.obj("UPPCResult", Server.obj("success", success, "message", title,
                "misc", Server.obj("message", message, "nrStampsRewarded", stamps)));
    }
}
