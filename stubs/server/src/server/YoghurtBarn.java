package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The yoghurt barn calls (fcframework API /yoghurtbarn): the venue list and the redemption of a
 * coupon at a venue. A redemption starts pending; each status request counts a poll, and after the
 * venue's pendingPolls it answers the venue's outcome (accepted, rejected, declined or timeout). A
 * coupon's redemptionCost (hundredths of points) must be covered by the balance (else 412) and is
 * taken when the venue accepts. Data: yoghurtbarn.json {venues: [{venueId, name, ..., redemption?:
 * {pendingPolls, outcome}}]}; the redemptions are kept in its state.
 */
final class YoghurtBarn {

    private static final String[] VENUE_FIELDS = {"venueId", "name", "address", "latitude", "longitude",
            "temporarilyUnavailable", "isDemo", "geoRegionRadius", "distanceFromCustomer"};

    private YoghurtBarn() {
    }

    static void register(Server s) {
        s.get(Server.FC + "/yoghurtbarn/venue", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject v : Server.list(venues(s))) {
                JSONObject item = new JSONObject();
                for (String f : VENUE_FIELDS) {
                    if (v.has(f)) item.put(f, v.get(f));
                }
                out.put(item);
            }
            return Server.obj("venues", out);
        });
        s.post(Server.FC + "/yoghurtbarn/redemption", r -> redeem(s, r));
        s.get(Server.FC + "/yoghurtbarn/redemption/{id}", r -> status(s, r));
    }

    private static JSONArray venues(Server s) throws Exception {
        JSONObject d = s.data("yoghurtbarn");
        if (!d.has("venues")) d.put("venues", new JSONArray());
        return d.getJSONArray("venues");
    }

    private static JSONObject redemptions(Server s) throws Exception {
        JSONObject d = s.data("yoghurtbarn");
        if (!d.has("redemptions")) d.put("redemptions", new JSONObject());
        return d.getJSONObject("redemptions");
    }

    private static Object redeem(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject venue = null;
        for (JSONObject v : Server.list(venues(s))) {
            if (v.optString("venueId").equals(r.param("venueId"))) venue = v;
        }
        if (venue == null) throw Server.fail(404, "Venue not found");
        if (venue.optBoolean("temporarilyUnavailable")) throw Server.fail(409, "Venue temporarily unavailable");
        JSONObject coupon = Coupons.byCode(s, r.param("couponCode"), account);
        if (coupon == null) throw Server.fail(404, "Coupon not found");
        String state = Coupons.state(coupon, account);
        if (!state.equals("available")) throw Server.fail(409, "Coupon " + state);
        int cost = coupon.optInt("redemptionCost", 0);
        if (s.balance(account) < cost) throw Server.fail(412, "Insufficient funds");
        JSONObject rule = venue.optJSONObject("redemption");
        String id = s.nextId("r");
        redemptions(s).put(id, Server.obj("account", account.getString("id"), "couponId", coupon.getString("id"),
                "cost", cost, "polls", 0,
                "pendingPolls", rule == null ? 1 : rule.optInt("pendingPolls", 1),
                "outcome", rule == null ? "accepted" : rule.optString("outcome", "accepted")));
        return Server.obj("redemptionId", id);
    }

    private static Object status(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject red = redemptions(s).optJSONObject(r.path("id"));
        if (red == null || !red.getString("account").equals(account.getString("id")))
            throw Server.fail(404, "Redemption not found");
        int polls = red.getInt("polls") + 1;
        red.put("polls", polls);
        String status = polls <= red.getInt("pendingPolls") ? "pending" : red.getString("outcome");
        if (status.equals("accepted") && !red.optBoolean("charged")) {
            red.put("charged", true);
            s.addBalance(account, -red.getInt("cost"));
        }
        return Server.obj("status", status);
    }
}
