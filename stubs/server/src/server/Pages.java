package server;

import org.json.JSONObject;

/**
 * The web pages the app opens in its in-app browser (terms, contact, info pages), from
 * pages.json {name: {title, body}}. page() wraps a page for the other areas too.
 */
final class Pages {

    private Pages() {
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + body + "</p></body></html>";
    }

    static void register(Server s) {
        s.get("/pages/{name}", r -> {
            JSONObject p = s.data("pages").optJSONObject(r.path("name"));
            if (p == null) return Server.Res.json(404, Server.obj("status", 404, "message", "Not found"));
            return Server.Res.html(page(p.optString("title"), p.optString("body")));
        });
    }
}
