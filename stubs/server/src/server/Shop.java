package server;

/*
 * Replacement backend, shop area (shop API): categories, products by category with paging and
 * search, a product as its parent and variants, order counts, partners, carts (anonymous or of
 * an account) with their costs worked out per partner, orders made from a cart's partner group
 * (the points come off the balance; the euro part is paid on the server's payment page, which
 * marks the order paid and sends the browser back to the app's <urlScheme>://payment), the
 * delivery address history, the Dutch address lookup and product reviews with ratings.
 * Seeded from data/shop.json; money in cents, points in hundredths, dates in epoch seconds.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Shop {

    private static final String[] LIST_FIELDS = {"id", "name", "shortName", "shortDescription", "images", "msrp",
            "maxOrders", "brand", "specs"};
    private static final String[] DETAIL_FIELDS = {"description", "artCode", "shareUrl", "externalPriceEuro",
            "maxQuantity", "isVoucher"};
    private static final String[] ADDRESS_FIELDS = {"firstName", "infix", "lastName", "street", "houseNumber",
            "houseNumberAddition", "postalCode", "city", "countryISO", "phoneNumber", "overRuledAddress"};

    private Shop() {
    }

    static void register(Server s) {
        String S = Server.SHOP;
        s.get(S + "/category", r -> Server.obj("category", shop(s).getJSONArray("categories")));
        s.get(S + "/product", r -> {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : Server.list(shop(s).getJSONArray("products"))) {
                if (Coupons.contains(p.optJSONArray("categories"), r.param("categories", ""))) found.add(p);
            }
            return page(found, r);
        });
        s.get(S + "/product/search", r -> {
            String q = r.param("query", "").trim().toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : Server.list(shop(s).getJSONArray("products"))) {
                String text = (p.optString("name") + " " + p.optString("shortName") + " " + p.optString("shortDescription")
                        + " " + (p.optJSONObject("brand") == null ? "" : p.getJSONObject("brand").optString("name"))).toLowerCase();
                if (!q.isEmpty() && text.contains(q)) found.add(p);
            }
            return page(found, r);
        });
        s.get(S + "/product/{id}", r -> {
            JSONObject p = parentOf(s, r.path("id"));
            JSONArray out = new JSONArray().put(detail(s, p, null));
            for (JSONObject v : Server.list(p.optJSONArray("variants"))) out.put(detail(s, p, v));
            if (!p.has("variants")) out.put(detail(s, p, p));
            return Server.obj("product", out);
        });
        s.get(S + "/product/{id}/ordercount", r -> Server.obj("ordercount", orderCount(s, r.requireAccount(), parentOf(s, r.path("id")))));
        s.get(S + "/partner/{id}", r -> {
            JSONObject p = partner(s, r.path("id"));
            return Server.obj("partner", Server.obj("id", p.getString("id"), "name", p.getString("name"),
                    "description", p.optString("description"), "terms", p.optString("terms")));
        });

        s.post(S + "/cart", r -> {
            JSONObject account = r.account();
            if (account != null) {
                for (JSONObject c : Server.list(carts(s))) {
                    if (account.getString("id").equals(c.optString("owner"))) return Server.obj("cart", cartView(s, c));
                }
            }
            JSONObject cart = Server.obj("id", s.nextId("cart"), "owner", account == null ? null : account.getString("id"),
                    "lines", new JSONArray());
            carts(s).put(cart);
            return Server.obj("cart", cartView(s, cart));
        });
        s.get(S + "/cart", r -> {
            JSONObject account = r.requireAccount();
            JSONArray out = new JSONArray();
            for (JSONObject c : Server.list(carts(s))) {
                if (account.getString("id").equals(c.optString("owner"))) out.put(cartView(s, c));
            }
            return Server.obj("cart", out);
        });
        s.get(S + "/cart/{cartId}", r -> Server.obj("cart", cartView(s, cart(s, r))));
        s.put(S + "/cart/{cartId}", r -> bind(s, r));
        s.post(S + "/cart/{cartId}/{productId}", r -> addToCart(s, r));
        s.put(S + "/cart/{cartId}/{lineId}/{partnerId}", r -> {
            JSONObject line = line(s, r);
            int quantity = r.intParam("quantity", 0);
            if (quantity < 1) throw Server.fail(400, "Invalid \"quantity\" parameter");
            line.put("quantity", Math.min(quantity, maxQuantity(s, line.getString("product"))));
            return null;
        });
        s.delete(S + "/cart/{cartId}/{lineId}/{partnerId}", r -> {
            JSONObject cart = cart(s, r);
            JSONObject line = line(s, r);
            JSONArray kept = new JSONArray();
            for (JSONObject l : Server.list(cart.getJSONArray("lines"))) {
                if (l != line) kept.put(l);
            }
            cart.put("lines", kept);
            return null;
        });

        s.post(S + "/order", r -> createOrder(s, r));
        s.get(S + "/order", r -> {
            JSONObject account = r.requireAccount();
            String voucher = r.param("orderProduct:isVoucher");
            JSONArray out = new JSONArray();
            for (JSONObject o : Server.list(orders(s))) {
                if (!o.getString("account").equals(account.getString("id")) || o.optString("state").equals("cancelled")) continue;
                JSONObject v = orderView(s, o, voucher == null ? null : Boolean.valueOf(voucher));
                if (v.getJSONArray("products").length() > 0) out.put(v);
            }
            return Server.obj("orders", out);
        });
        s.get(S + "/order/pending", r -> {
            JSONObject o = pending(s, r.requireAccount());
            return o == null ? null : Server.obj("order", orderView(s, o, null));
        });
        s.get(S + "/order/delivery", r -> {
            JSONObject account = r.requireAccount();
            JSONArray out = new JSONArray();
            List<String> seen = new ArrayList<>();
            for (int i = orders(s).length() - 1; i >= 0; i--) {
                JSONObject o = orders(s).getJSONObject(i);
                JSONObject a = o.getJSONObject("deliveryAddress");
                if (!o.getString("account").equals(account.getString("id")) || !a.has("street")) continue;
                JSONObject item = new JSONObject();
                for (String f : ADDRESS_FIELDS) {
                    if (a.has(f)) item.put(f, a.get(f));
                }
                if (!seen.contains(item.toString())) {
                    seen.add(item.toString());
                    out.put(item);
                }
            }
            return Server.obj("deliveryAddress", out);
        });
        s.get(S + "/order/lookupaddressnl", r -> {
            String postalCode = r.param("postalCode", "").replace(" ", "").toUpperCase();
            if (!postalCode.matches("[1-9][0-9]{3}[A-Z]{2}")) throw Server.fail(400, "Invalid \"postalCode\" parameter");
            int houseNumber = r.intParam("houseNumber", 0);
            if (houseNumber < 1) throw Server.fail(400, "Invalid \"houseNumber\" parameter");
            for (JSONObject a : Server.list(shop(s).getJSONArray("addresses"))) {
                if (a.getString("postalCode").equals(postalCode) && houseNumber >= a.optInt("from", 1)
                        && houseNumber <= a.optInt("to", Integer.MAX_VALUE))
                    return Server.obj("street", a.getString("street"), "city", a.getString("city"));
            }
            throw Server.fail(404, "Not found");
        });
        s.delete(S + "/order/{id}", r -> {
            JSONObject o = order(s, r.path("id"), r.requireAccount());
            if (!o.getString("state").equals("pending")) throw Server.fail(409, "Order can not be cancelled");
            cancel(s, o, r.requireAccount());
            return null;
        });
        s.get(S + "/order/{id}/payment", r -> {
            JSONObject o = order(s, r.path("id"), r.requireAccount());
            return Server.obj("method", Server.obj("currencyId", "EUR", "requestedAmount", String.valueOf(o.getInt("amount")),
                    "state", paymentState(o), "options", shop(s).getJSONArray("paymentOptions")));
        });
        s.get(S + "/order/{id}/payment/{option}", r -> {
            JSONObject o = order(s, r.path("id"), r.requireAccount());
            if (!Coupons.contains(shop(s).getJSONArray("paymentOptions"), r.path("option")))
                throw Server.fail(404, "Payment option not found");
            JSONObject redirect = Server.obj("url", s.base() + Server.SHOP + "/payment/" + o.getString("id") + "/" + r.path("option"),
                    "method", "get", "params", "key=" + o.getString("paymentKey"));
            return Server.obj("method", Server.obj("currencyId", "EUR", "requestedAmount", String.valueOf(o.getInt("amount")),
                    "state", paymentState(o), "payment", Server.obj("type", r.path("option"), "isInteractive", true,
                            "redirect", redirect)));
        });
        // The payment page: opening it pays the order and sends the browser back to the app.
        s.get(S + "/payment/{id}/{option}", r -> {
            JSONObject o = null;
            for (JSONObject x : Server.list(orders(s))) {
                if (x.getString("id").equals(r.path("id")) && x.getString("paymentKey").equals(r.param("key", ""))) o = x;
            }
            if (o == null) return Server.Res.html(html("Betaling onbekend", "Deze betaling bestaat niet."));
            if (o.getString("state").equals("cancelled"))
                return Server.Res.html(html("Bestelling geannuleerd", "Deze bestelling is geannuleerd en kan niet meer betaald worden."));
            if (o.getString("state").equals("pending")) {
                o.put("state", "paid");
                o.put("paymentOption", r.path("option"));
            }
            return Server.Res.redirect(shop(s).optString("urlScheme", "eurosparen") + "://payment");
        });
        s.get(S + "/order/{id}/voucher", r -> {
            JSONObject o = null;
            for (JSONObject x : Server.list(orders(s))) {
                if (x.getString("id").equals(r.path("id"))) o = x;
            }
            if (o == null || !o.getString("state").equals("paid")) return Server.Res.html(html("Voucher", "Deze voucher is niet beschikbaar."));
            StringBuilder b = new StringBuilder();
            for (JSONObject l : Server.list(o.getJSONArray("lines"))) {
                JSONObject p = parentOf(s, l.getString("product"));
                if (p.optBoolean("isVoucher")) {
                    b.append("<p>").append(escape(variant(p, l.getString("product")).optString("name"))).append(" &times; ")
                            .append(l.getInt("quantity")).append("<br><b>").append(o.getString("id").toUpperCase()).append('-')
                            .append(l.getString("id").toUpperCase()).append("</b></p>");
                }
            }
            return Server.Res.html(html("Voucher", b.toString()));
        });

        s.get(S + "/review/product/{id}", r -> {
            JSONObject p = parentOf(s, r.path("id"));
            JSONArray out = new JSONArray();
            for (JSONObject rv : Server.list(shop(s).getJSONArray("reviews"))) {
                if (rv.getString("product").equals(p.getString("id"))) out.put(reviewView(rv));
            }
            return Server.obj("review", out);
        });
        s.post(S + "/review/product/{id}", r -> {
            JSONObject account = r.requireAccount();
            JSONObject p = parentOf(s, r.path("id"));
            JSONObject given = r.json("review");
            if (given == null || given.optString("title").trim().isEmpty()) throw Server.fail(400, "Invalid \"title\" parameter");
            if (given.optString("content").trim().isEmpty()) throw Server.fail(400, "Invalid \"content\" parameter");
            JSONObject person = account.optJSONObject("person");
            String name = person == null ? "" : (person.optString("firstName") + " " + person.optString("lastName")).trim();
            JSONObject rv = Server.obj("id", s.nextId("rv"), "product", p.getString("id"), "account", account.getString("id"),
                    "title", given.getString("title").trim(), "content", given.getString("content").trim(),
                    "date", System.currentTimeMillis() / 1000, "person", Server.obj("name", name.isEmpty() ? "Anoniem" : name,
                            "avatarUrl", person == null ? "" : person.optString("avatar")), "childs", new JSONArray());
            shop(s).getJSONArray("reviews").put(rv);
            return Server.obj("review", reviewView(rv));
        });
        s.post(S + "/rating/product/{id}", r -> {
            JSONObject account = r.requireAccount();
            JSONObject p = parentOf(s, r.path("id"));
            int percentage;
            try {
                percentage = Integer.parseInt(r.param("percentage", ""));
            } catch (NumberFormatException e) {
                percentage = -1;
            }
            if (percentage < 0 || percentage > 5) throw Server.fail(400, "Invalid \"percentage\" parameter");
            JSONObject rating = Server.obj("id", s.nextId("rt"), "product", p.getString("id"), "account", account.getString("id"),
                    "reviewId", r.param("reviewId"), "percentage", percentage);
            shop(s).getJSONArray("ratings").put(rating);
            return Server.obj("rating", Server.obj("id", rating.getString("id"), "percentage", percentage));
        });
    }

    private static JSONObject shop(Server s) throws Exception {
        JSONObject d = s.data("shop");
        for (String key : new String[]{"categories", "products", "partners", "carts", "orders", "reviews", "ratings",
                "addresses", "paymentOptions"}) {
            if (!d.has(key)) d.put(key, new JSONArray());
        }
        return d;
    }

    private static JSONArray carts(Server s) throws Exception {
        return shop(s).getJSONArray("carts");
    }

    private static JSONArray orders(Server s) throws Exception {
        return shop(s).getJSONArray("orders");
    }

    // ---- products

    /** The product (parent) that has this id or a variant with it. */
    private static JSONObject parentOf(Server s, String id) throws Exception {
        for (JSONObject p : Server.list(shop(s).getJSONArray("products"))) {
            if (p.getString("id").equals(id)) return p;
            for (JSONObject v : Server.list(p.optJSONArray("variants"))) {
                if (v.getString("id").equals(id)) return p;
            }
        }
        throw Server.fail(404, "Product not found");
    }

    /** A variant of the product; a product without variants is its own single variant. */
    private static JSONObject variant(JSONObject p, String id) throws Exception {
        for (JSONObject v : Server.list(p.optJSONArray("variants"))) {
            if (v.getString("id").equals(id)) return v;
        }
        if (!p.has("variants") && p.getString("id").equals(id)) return p;
        throw Server.fail(404, "Product not found");
    }

    private static List<JSONObject> variants(JSONObject p) throws Exception {
        List<JSONObject> l = Server.list(p.optJSONArray("variants"));
        if (!p.has("variants")) l.add(p);
        return l;
    }

    private static JSONObject partner(Server s, String id) throws Exception {
        for (JSONObject p : Server.list(shop(s).getJSONArray("partners"))) {
            if (p.getString("id").equals(id)) return p;
        }
        throw Server.fail(404, "Partner not found");
    }

    /**
     * The list form of a product, or of one variant (v): prices are the range over the variants,
     * stock their sum (-1 = not counted) and a product without stock is sold out.
     */
    private static JSONObject listView(JSONObject p, JSONObject v) throws Exception {
        JSONObject out = new JSONObject();
        for (String f : LIST_FIELDS) {
            if (p.has(f)) out.put(f, p.get(f));
        }
        List<JSONObject> vs = v == null ? variants(p) : Server.list(Server.arr(v));
        int minEuro = Integer.MAX_VALUE, maxEuro = 0, minPoints = Integer.MAX_VALUE, maxPoints = 0, stock = 0, msrp = 0;
        for (JSONObject x : vs) {
            minEuro = Math.min(minEuro, x.optInt("priceEuro"));
            maxEuro = Math.max(maxEuro, x.optInt("priceEuro"));
            minPoints = Math.min(minPoints, x.optInt("pricePoints"));
            maxPoints = Math.max(maxPoints, x.optInt("pricePoints"));
            msrp = Math.max(msrp, x.optInt("msrp", p.optInt("msrp")));
            int st = x.optInt("stock", -1);
            stock = stock < 0 || st < 0 ? -1 : stock + st;
        }
        if (v != null) {
            for (String f : new String[]{"id", "name", "shortName", "images", "artCode"}) {
                if (v.has(f)) out.put(f, v.get(f));
            }
            if (!v.has("shortName") && v.has("name")) out.put("shortName", v.get("name"));
        }
        out.put("msrp", msrp);
        out.put("minPriceEuro", minEuro);
        out.put("maxPriceEuro", maxEuro);
        out.put("minPricePoints", minPoints);
        out.put("maxPricePoints", maxPoints);
        out.put("stock", stock);
        out.put("variantCount", vs.size());
        JSONObject label = Server.copy(p.optJSONObject("label") == null ? new JSONObject() : p.getJSONObject("label"));
        if (v != null && v.optJSONObject("label") != null) {
            JSONArray names = v.getJSONObject("label").names();
            for (int i = 0; names != null && i < names.length(); i++) label.put(names.getString(i), v.getJSONObject("label").get(names.getString(i)));
        }
        if (stock == 0) label.put("soldout", "Uitverkocht");
        out.put("label", label);
        out.put("available", p.optBoolean("available", true) && stock != 0);
        return out;
    }

    private static JSONObject detail(Server s, JSONObject p, JSONObject v) throws Exception {
        JSONObject out = listView(p, v == p ? null : v);
        if (v == p) out.put("variantCount", 1);
        for (String f : DETAIL_FIELDS) {
            if (p.has(f)) out.put(f, p.get(f));
        }
        if (!out.has("isVoucher")) out.put("isVoucher", false);
        if (v != null && v.has("artCode")) out.put("artCode", v.get("artCode"));
        JSONObject partner = partner(s, p.getString("partner"));
        out.put("partner", Server.obj("id", partner.getString("id"), "name", partner.getString("name")));
        return out;
    }

    /** One page of products: limit, from the product fromId on; nextId starts the next page. */
    private static JSONObject page(List<JSONObject> found, Server.Req r) throws Exception {
        int limit = Math.max(1, r.intParam("limit", 10));
        String fromId = r.param("fromId", "");
        int start = 0;
        for (int i = 0; i < found.size() && !fromId.isEmpty(); i++) {
            if (found.get(i).getString("id").equals(fromId)) start = i;
        }
        JSONArray out = new JSONArray();
        for (int i = start; i < Math.min(found.size(), start + limit); i++) out.put(listView(found.get(i), null));
        String next = start + limit < found.size() ? found.get(start + limit).getString("id") : "";
        return Server.obj("products", out, "nextId", next);
    }

    private static int maxQuantity(Server s, String variantId) throws Exception {
        JSONObject p = parentOf(s, variantId);
        int max = p.optInt("maxQuantity", 1);
        int stock = variant(p, variantId).optInt("stock", -1);
        return stock < 0 ? max : Math.max(1, Math.min(max, stock));
    }

    /** How many of the product (all its variants) the account has ordered. */
    private static int orderCount(Server s, JSONObject account, JSONObject p) throws Exception {
        int n = 0;
        for (JSONObject o : Server.list(orders(s))) {
            if (!o.getString("account").equals(account.getString("id")) || o.getString("state").equals("cancelled")) continue;
            for (JSONObject l : Server.list(o.getJSONArray("lines"))) {
                if (parentOf(s, l.getString("product")) == p) n += l.getInt("quantity");
            }
        }
        return n;
    }

    // ---- carts

    /** The cart of the path; a cart of an account only with that account's token. */
    private static JSONObject cart(Server s, Server.Req r) throws Exception {
        JSONObject account = r.account();
        for (JSONObject c : Server.list(carts(s))) {
            if (!c.getString("id").equals(r.path("cartId"))) continue;
            if (!c.has("owner") || (account != null && account.getString("id").equals(c.getString("owner")))) return c;
        }
        throw Server.fail(404, "Shopping cart not found");
    }

    /** The cart line of /cart/{cartId}/{lineId}/{partnerId}. */
    private static JSONObject line(Server s, Server.Req r) throws Exception {
        JSONObject cart = cart(s, r);
        for (JSONObject l : Server.list(cart.getJSONArray("lines"))) {
            String partner = parentOf(s, l.getString("product")).getString("partner");
            if (l.getString("id").equals(r.path("lineId")) && partner.equals(r.path("partnerId"))) return l;
        }
        throw Server.fail(404, "Product not found");
    }

    /** Binds an anonymous cart to the account at login; the account's older cart lines join it. */
    private static Object bind(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject cart = cart(s, r);
        cart.put("owner", account.getString("id"));
        JSONArray kept = new JSONArray();
        for (JSONObject c : Server.list(carts(s))) {
            if (c != cart && account.getString("id").equals(c.optString("owner"))) {
                for (JSONObject l : Server.list(c.getJSONArray("lines"))) addLine(s, cart, l.getString("product"), l.getInt("quantity"));
            } else {
                kept.put(c);
            }
        }
        shop(s).put("carts", kept);
        return null;
    }

    private static void addLine(Server s, JSONObject cart, String variantId, int quantity) throws Exception {
        for (JSONObject l : Server.list(cart.getJSONArray("lines"))) {
            if (l.getString("product").equals(variantId)) {
                l.put("quantity", Math.min(l.getInt("quantity") + quantity, maxQuantity(s, variantId)));
                return;
            }
        }
        cart.getJSONArray("lines").put(Server.obj("id", s.nextId("line"), "product", variantId,
                "quantity", Math.min(quantity, maxQuantity(s, variantId))));
    }

    private static Object addToCart(Server s, Server.Req r) throws Exception {
        JSONObject cart = cart(s, r);
        JSONObject p = parentOf(s, r.path("productId"));
        List<JSONObject> vs = variants(p);
        if (p.getString("id").equals(r.path("productId")) && vs.size() > 1) throw Server.fail(400, "Choose a variant");
        JSONObject v = p.getString("id").equals(r.path("productId")) ? vs.get(0) : variant(p, r.path("productId"));
        if (!p.optBoolean("available", true) || v.optInt("stock", -1) == 0) throw Server.fail(409, "Product is sold out");
        addLine(s, cart, v.getString("id"), Math.max(1, r.intParam("quantity", 1)));
        return null;
    }

    /** The products of a cart's partner group and their costs. */
    private static JSONObject group(Server s, JSONObject partner, List<JSONObject> lines) throws Exception {
        int euro = 0;
        boolean allVouchers = true;
        JSONArray products = new JSONArray();
        for (JSONObject l : lines) {
            JSONObject p = parentOf(s, l.getString("product"));
            JSONObject v = variant(p, l.getString("product"));
            euro += v.optInt("priceEuro") * l.getInt("quantity");
            allVouchers &= p.optBoolean("isVoucher");
            products.put(Server.obj("id", l.getString("id"), "quantity", l.getInt("quantity"),
                    "product", detail(s, p, v)));
        }
        boolean external = partner.optBoolean("externalPayment");
        int shipping = allVouchers || (partner.has("freeShippingFrom") && euro >= partner.getInt("freeShippingFrom"))
                ? 0 : partner.optInt("shippingCosts");
        return Server.obj("shippingCosts", Server.obj("price", shipping, "hasExternalPayment", external),
                "reservationCosts", Server.obj("price", partner.optInt("reservationCosts"), "hasExternalPayment", external),
                "administrationCosts", Server.obj("price", partner.optInt("administrationCosts"), "hasExternalPayment", external),
                "phoneNumberRequired", partner.optBoolean("phoneNumberRequired"),
                "partner", Server.obj("id", partner.getString("id"), "name", partner.getString("name"),
                        "description", partner.optString("description"), "terms", partner.optString("terms")),
                "products", products);
    }

    private static List<JSONObject> linesOf(Server s, JSONObject cart, String partnerId) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject line : Server.list(cart.getJSONArray("lines"))) {
            if (parentOf(s, line.getString("product")).getString("partner").equals(partnerId)) l.add(line);
        }
        return l;
    }

    private static JSONObject cartView(Server s, JSONObject cart) throws Exception {
        List<String> partners = new ArrayList<>();
        for (JSONObject l : Server.list(cart.getJSONArray("lines"))) {
            String partner = parentOf(s, l.getString("product")).getString("partner");
            if (!partners.contains(partner)) partners.add(partner);
        }
        JSONArray groups = new JSONArray();
        for (String partner : partners) groups.put(group(s, partner(s, partner), linesOf(s, cart, partner)));
        return Server.obj("id", cart.getString("id"), "products", groups);
    }

    // ---- orders

    private static JSONObject order(Server s, String id, JSONObject account) throws Exception {
        for (JSONObject o : Server.list(orders(s))) {
            if (o.getString("id").equals(id) && o.getString("account").equals(account.getString("id"))) return o;
        }
        throw Server.fail(404, "Order not found");
    }

    private static JSONObject pending(Server s, JSONObject account) throws Exception {
        for (JSONObject o : Server.list(orders(s))) {
            if (o.getString("account").equals(account.getString("id")) && o.getString("state").equals("pending")) return o;
        }
        return null;
    }

    private static String paymentState(JSONObject o) throws Exception {
        return o.getString("state").equals("pending") ? "open" : o.getString("state");
    }

    /**
     * Orders the products of one partner group of the cart: checks the address, stock and max
     * orders, takes the points from the balance ("Person has not enough points" when it is too
     * low) and leaves the euro part (products and the costs not paid at the partner) to pay.
     */
    private static Object createOrder(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        String cartId = r.param("shoppingCartId", "");
        String partnerId = r.param("shoppingCartPartnerId", "");
        JSONObject cart = null;
        for (JSONObject c : Server.list(carts(s))) {
            if (c.getString("id").equals(cartId) && account.getString("id").equals(c.optString("owner"))) cart = c;
        }
        if (cart == null) throw Server.fail(404, "Shopping cart not found");
        List<JSONObject> lines = linesOf(s, cart, partnerId);
        if (lines.isEmpty()) {
            // The app may send the same order twice (a retry): the order just made is the answer.
            for (JSONObject o : Server.list(orders(s))) {
                if (o.getString("cart").equals(cartId) && o.getString("partner").equals(partnerId)
                        && o.getString("account").equals(account.getString("id"))
                        && System.currentTimeMillis() / 1000 - o.getLong("date") < 60)
                    return Server.obj("order", Server.obj("id", o.getString("id")));
            }
            throw Server.fail(404, "Partner not found");
        }
        JSONObject partner = partner(s, partnerId);
        JSONObject address = r.json("deliveryAddress");
        if (address == null) throw Server.fail(400, "Invalid \"deliveryAddress\" parameter");
        JSONObject group = group(s, partner, lines);
        boolean allVouchers = true;
        int points = 0;
        int euro = 0;
        for (JSONObject l : lines) {
            JSONObject p = parentOf(s, l.getString("product"));
            JSONObject v = variant(p, l.getString("product"));
            allVouchers &= p.optBoolean("isVoucher");
            points += v.optInt("pricePoints") * l.getInt("quantity");
            euro += v.optInt("priceEuro") * l.getInt("quantity");
            int stock = v.optInt("stock", -1);
            if (stock >= 0 && stock < l.getInt("quantity")) throw Server.fail(409, "Product is sold out");
            if (p.optInt("maxOrders") > 0 && orderCount(s, account, p) + l.getInt("quantity") > p.getInt("maxOrders"))
                throw Server.fail(409, "Max orders reached");
        }
        if (allVouchers) {
            if (!address.optString("email").contains("@")) throw Server.fail(400, "Invalid \"email\" parameter");
        } else {
            for (String f : new String[]{"lastName", "street", "postalCode", "city"}) {
                if (address.optString(f).trim().isEmpty()) throw Server.fail(400, "Invalid \"" + f + "\" parameter");
            }
            if (address.optInt("houseNumber") < 1) throw Server.fail(400, "Invalid \"houseNumber\" parameter");
            if (partner.optBoolean("phoneNumberRequired") && address.optString("phoneNumber").trim().isEmpty())
                throw Server.fail(400, "Invalid \"phoneNumber\" parameter");
        }
        for (String cost : new String[]{"shippingCosts", "reservationCosts", "administrationCosts"}) {
            JSONObject c = group.getJSONObject(cost);
            if (!c.getBoolean("hasExternalPayment")) euro += c.getInt("price");
        }
        if (s.balance(account) < points) throw Server.fail(400, "Person has not enough points");
        if (r.boolParam("_validateOnly")) return Server.obj("order", Server.obj("id", ""));

        s.addBalance(account, -points);
        for (JSONObject l : lines) {
            JSONObject v = variant(parentOf(s, l.getString("product")), l.getString("product"));
            if (v.optInt("stock", -1) >= 0) v.put("stock", v.getInt("stock") - l.getInt("quantity"));
        }
        if (!address.has("email") && !allVouchers) {
            JSONObject person = account.optJSONObject("person");
            JSONArray mails = person == null ? null : person.optJSONArray("emailAddresses");
            if (mails != null && mails.length() > 0) address.put("email", mails.getJSONObject(0).optString("email"));
        }
        JSONObject order = Server.obj("id", s.nextId("o"), "account", account.getString("id"), "cart", cartId,
                "partner", partnerId, "state", euro > 0 ? "pending" : "paid", "points", points, "amount", euro,
                "date", System.currentTimeMillis() / 1000, "deliveryAddress", address,
                "paymentKey", Long.toHexString(Double.doubleToLongBits(Math.random())), "lines", new JSONArray());
        for (JSONObject l : lines) order.getJSONArray("lines").put(Server.copy(l));
        orders(s).put(order);
        JSONArray kept = new JSONArray();
        for (JSONObject l : Server.list(cart.getJSONArray("lines"))) {
            if (!lines.contains(l)) kept.put(l);
        }
        cart.put("lines", kept);
        return Server.obj("order", Server.obj("id", order.getString("id")));
    }

    /** Cancels a pending order: the points go back to the balance and the products to the stock. */
    private static void cancel(Server s, JSONObject o, JSONObject account) throws Exception {
        o.put("state", "cancelled");
        s.addBalance(account, o.getInt("points"));
        for (JSONObject l : Server.list(o.getJSONArray("lines"))) {
            JSONObject v = variant(parentOf(s, l.getString("product")), l.getString("product"));
            if (v.optInt("stock", -1) >= 0) v.put("stock", v.getInt("stock") + l.getInt("quantity"));
        }
    }

    /** The order as the app reads it; voucher filters the products (null = all). */
    private static JSONObject orderView(Server s, JSONObject o, Boolean voucher) throws Exception {
        JSONArray products = new JSONArray();
        boolean hasVoucher = false;
        for (JSONObject l : Server.list(o.getJSONArray("lines"))) {
            JSONObject p = parentOf(s, l.getString("product"));
            JSONObject v = variant(p, l.getString("product"));
            hasVoucher |= p.optBoolean("isVoucher");
            if (voucher == null || voucher == p.optBoolean("isVoucher")) products.put(detail(s, p, v));
        }
        return Server.obj("id", o.getString("id"), "state", o.getString("state"), "date", o.getLong("date"),
                "products", products, "deliveryAddress", o.getJSONObject("deliveryAddress"),
                "voucherPDF", hasVoucher ? s.base() + Server.SHOP + "/order/" + o.getString("id") + "/voucher" : "");
    }

    // ---- reviews

    private static JSONObject reviewView(JSONObject rv) throws Exception {
        JSONArray childs = new JSONArray();
        for (JSONObject c : Server.list(rv.optJSONArray("childs"))) childs.put(reviewView(c));
        return Server.obj("id", rv.optString("id"), "title", rv.optString("title"), "content", rv.optString("content"),
                "date", rv.optLong("date"), "person", rv.optJSONObject("person") == null ? new JSONObject() : rv.getJSONObject("person"),
                "childs", childs);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
