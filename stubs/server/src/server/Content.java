package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Content calls: news, FAQ, assortment brands and categories, the notification list, and the
 * customer card. Data: content.json (news, faq, brands, assortment, notifications),
 * accounts.json (each account's own notifications and card), cards.json (issued cards).
 */
final class Content {

    private Content() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/news", r -> Server.obj("news", s.data("content").optJSONArray("news")));
        s.get(Server.LOY + "/news/{id}", r -> {
            JSONObject item = find(s.data("content").optJSONArray("news"), r.path("id"));
            if (item == null) throw Server.fail(404, "NewsItemNotFound");
            return Server.obj("news", Server.arr(item));
        });

        // FAQ: the root topics, and one node with its children; a node below the asked one shows
        // "childs" (empty) only to say it is a topic, not an answer.
        s.get(Server.SHOP + "/faq/root", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject node : Server.list(s.data("content").optJSONArray("faq"))) out.put(shallow(node, 1));
            return Server.obj("faq", out);
        });
        s.get(Server.SHOP + "/faq/{id}", r -> {
            JSONObject node = faqNode(s.data("content").optJSONArray("faq"), r.path("id"));
            if (node == null) throw Server.fail(404, "Not found");
            return Server.obj("faq", Server.arr(shallow(node, 1)));
        });

        s.get(Server.ASSORTMENT + "/brand", r -> Server.obj("brands", s.data("content").optJSONArray("brands")));
        s.get(Server.ASSORTMENT + "/assortment", r -> Server.obj("assortment", s.data("content").optJSONArray("assortment")));

        // Notifications: the general ones and the account's own, newest first, paged by cursor
        // (_after or _last: the id of the last one seen; _limit per page). _last is "" at the end.
        s.get(Server.LOY + "/notification", r -> {
            List<JSONObject> all = notifications(s, r.account());
            String cursor = r.param("_after", r.param("_last"));
            int limit = r.intParam("_limit", 10);
            int from = 0;
            if (cursor != null && !cursor.isEmpty()) {
                from = all.size();
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).optString("id").equals(cursor)) from = i + 1;
                }
            }
            int to = Math.min(all.size(), from + Math.max(1, limit));
            JSONArray page = new JSONArray();
            for (int i = from; i < to; i++) page.put(all.get(i));
            return Server.obj("notifications", page, "_last", to < all.size() ? all.get(to - 1).optString("id") : "");
        });
        s.get(Server.LOY + "/notification/{id}", r -> {
            for (JSONObject n : notifications(s, r.account())) {
                if (n.optString("id").equals(r.path("id"))) return Server.obj("notification", n);
            }
            throw Server.fail(404, "Notification not found");
        });

        // Customer card: the account's card (issued on first ask); a new anonymous card; binding a card to the account.
        s.get(Server.LOY + "/customercard", r -> {
            JSONObject account = r.requireAccount();
            if (account.optJSONObject("customerCard") == null) {
                // An account without a card gets one issued.
                String barcode = ean13(s);
                cards(s).put(barcode, Server.obj("barcodeType", "barcode13", "accountId", account.optString("id")));
                account.put("customerCard", Server.obj("barcode", barcode, "barcodeType", "barcode13"));
            }
            return account.getJSONObject("customerCard");
        });
        s.post(Server.LOY + "/customercard", r -> {
            JSONObject card = Server.obj("barcode", ean13(s), "barcodeType", "barcode13");
            cards(s).put(card.optString("barcode"), Server.obj("barcodeType", "barcode13"));
            return card;
        });
        s.put(Server.LOY + "/customercard", r -> {
            JSONObject account = r.requireAccount();
            String barcode = r.param("barcode", "");
            JSONObject issued = cards(s).optJSONObject(barcode);
            if (issued == null) throw Server.fail(404, "Not found");
            String owner = issued.optString("accountId", null);
            if (owner != null && !owner.equals(account.optString("id"))) throw Server.fail(409, "Card already bound");
            issued.put("accountId", account.optString("id"));
            JSONObject card = Server.obj("barcode", barcode, "barcodeType", issued.optString("barcodeType"));
            account.put("customerCard", card);
            return card;
        });
    }

    static JSONObject find(JSONArray items, String id) {
        for (JSONObject o : Server.list(items)) {
            if (o.optString("id").equals(id)) return o;
        }
        return null;
    }

    private static JSONObject faqNode(JSONArray nodes, String id) {
        for (JSONObject n : Server.list(nodes)) {
            if (n.optString("id").equals(id)) return n;
            JSONObject inner = faqNode(n.optJSONArray("childs"), id);
            if (inner != null) return inner;
        }
        return null;
    }

    private static JSONObject shallow(JSONObject node, int depth) throws Exception {
        JSONObject out = Server.obj("id", node.optString("id"), "question", node.optString("question"),
                "answer", node.optString("answer"));
        if (node.has("childs")) {
            JSONArray childs = new JSONArray();
            if (depth > 0) {
                for (JSONObject c : Server.list(node.optJSONArray("childs"))) childs.put(shallow(c, depth - 1));
            }
            out.put("childs", childs);
        }
        return out;
    }

    /** The general notifications and the account's own, newest first. */
    static List<JSONObject> notifications(Server s, JSONObject account) {
        List<JSONObject> all = new ArrayList<>(Server.list(s.data("content").optJSONArray("notifications")));
        if (account != null) all.addAll(Server.list(account.optJSONArray("notifications")));
        all.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
        return all;
    }

    private static JSONObject cards(Server s) {
        JSONObject d = s.data("cards");
        if (d.optJSONObject("cards") == null) Server.put(d, "cards", new JSONObject());
        return d.optJSONObject("cards");
    }

    /** A new EAN-13 number in the in-store range 2..., with its check digit. */
    private static String ean13(Server s) {
        String id = s.nextId("");
        String digits = "2" + "0000000000".substring(0, 11 - Math.min(11, id.length())) + id;
        digits = digits.substring(0, 12);
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return digits + (10 - sum % 10) % 10;
    }
}
