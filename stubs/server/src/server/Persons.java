package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The person of an account (GET, partial PUT, opt-ins) and the opt-in texts and brand lists.
 * The person is kept in the account (accounts.json) in the shape the app reads: id, accountId,
 * firstName, infix, lastName, dateOfBirth, gender, addresses, phoneNumbers, emailAddresses,
 * avatar, hasFacebook, misc {public, private}. Opt-in texts and brands: content.json.
 */
final class Persons {

    private Persons() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/person", r -> Server.obj("person", r.requireAccount().getJSONObject("person")));

        // A partial PUT: only the parts sent change.
        s.put(Server.LOY + "/person/{id}", r -> {
            JSONObject person = own(r);
            JSONObject in = r.json("person");
            if (in == null) throw Server.fail(400, "Invalid or missing input parameters");
            JSONObject errors = validate(in);
            if (errors.length() > 0) {
                String field = errors.names().optString(0);
                if ("addresses".equals(field)) field = errors.getJSONArray("addresses").getJSONObject(0).names().optString(0);
                throw Server.fail(400, "Invalid \"" + field + "\" parameter");
            }
            for (String key : new String[]{"firstName", "infix", "lastName", "dateOfBirth"}) {
                if (in.has(key)) person.put(key, in.getString(key));
            }
            if (in.has("gender")) {
                String g = in.optString("gender");
                if (g.equals("male") || g.equals("female")) person.put("gender", g);
                else person.remove("gender");
            }
            JSONObject address = first(in.optJSONArray("addresses"));
            if (address != null) {
                JSONObject old = first(person.optJSONArray("addresses"));
                JSONObject merged = old == null ? Server.obj("id", s.nextId("AD")) : old;
                JSONArray names = address.names();
                for (int i = 0; i < names.length(); i++) {
                    if (!names.optString(i).equals("id")) merged.put(names.optString(i), address.get(names.optString(i)));
                }
                person.put("addresses", Server.arr(merged));
            }
            JSONObject email = first(in.optJSONArray("emailAddresses"));
            if (email != null && !email.optString("email").isEmpty()) {
                JSONObject old = first(person.optJSONArray("emailAddresses"));
                if (old == null || !old.optString("email").equalsIgnoreCase(email.optString("email"))) {
                    person.put("emailAddresses", Server.arr(Server.obj("email", email.optString("email"), "type", "home",
                            "preferred", true, "verified", true)));
                }
            }
            JSONObject phone = first(in.optJSONArray("phoneNumbers"));
            if (phone != null) {
                JSONObject old = first(person.optJSONArray("phoneNumbers"));
                person.put("phoneNumbers", Server.arr(Server.obj("id", old != null ? old.optString("id") : s.nextId("PH"),
                        "number", phone.optString("number"), "type", phone.optString("type", "home"))));
            }
            JSONObject misc = in.optJSONObject("misc");
            if (misc != null) {
                JSONObject mine = misc(person);
                if (misc.optJSONObject("public") != null) mine.put("public", misc.getJSONObject("public"));
                if (misc.optJSONObject("private") != null) mine.put("private", misc.getJSONObject("private"));
            }
            return Server.obj("person", person);
        });

        // The newsletter opt-in: value, stored in misc.private under its key.
        s.put(Server.LOY + "/person/{id}/optin/{optin}", r -> {
            JSONObject person = own(r);
            String value = r.param("value");
            if (value == null) throw Server.fail(400, "Invalid or missing input parameters");
            misc(person).getJSONObject("private").put(r.path("optin"), Boolean.parseBoolean(value));
            return null;
        });

        s.get(Server.LOY + "/optin/{optin}/text", r -> {
            String text = s.data("content").optJSONObject("optinText").optString(r.path("optin"), null);
            if (text == null) throw Server.fail(404, "Not found");
            return Server.obj("optin", text);
        });

        // fcframework OptinController: the brand opt-ins {key: name}, and setting one.
        s.get(Server.FC + "/person/optin", r -> s.data("content").optJSONObject("brandOptins"));
        s.put(Server.FC + "/person/{id}/optin/prefered", r -> {
            JSONObject person = own(r);
            String optin = r.param("optin", "");
            if (!s.data("content").optJSONObject("brandOptins").has(optin) || r.param("status") == null) {
                throw Server.fail(400, "Invalid or missing input parameters");
            }
            misc(person).getJSONObject("private").put(optin, r.boolParam("status"));
            return null;
        });
    }

    /** The person of the token's account, which must be the one in the path. */
    private static JSONObject own(Server.Req r) throws Exception {
        JSONObject person = r.requireAccount().getJSONObject("person");
        if (!person.optString("id").equals(r.path("id"))) throw Server.fail(404, "Not found");
        return person;
    }

    private static JSONObject first(JSONArray a) {
        return a == null || a.length() == 0 ? null : a.optJSONObject(0);
    }

    static JSONObject misc(JSONObject person) throws Exception {
        if (person.optJSONObject("misc") == null) person.put("misc", new JSONObject());
        JSONObject misc = person.getJSONObject("misc");
        if (misc.optJSONObject("public") == null) misc.put("public", new JSONObject());
        if (misc.optJSONObject("private") == null) misc.put("private", new JSONObject());
        return misc;
    }

    /** The fields that don't pass, as a person-shaped object holding the error texts. */
    static JSONObject validate(JSONObject person) throws Exception {
        JSONObject errors = new JSONObject();
        String name = "[\\p{L}][\\p{L} '\\-.]*";
        if (person.has("firstName") && !person.optString("firstName").matches(name)) errors.put("firstName", "Invalid");
        if (person.has("infix") && !person.optString("infix").isEmpty() && !person.optString("infix").matches("[\\p{L} ']+")) {
            errors.put("infix", "Invalid");
        }
        if (person.has("lastName") && !person.optString("lastName").matches(name)) errors.put("lastName", "Invalid");
        if (person.has("dateOfBirth") && !person.optString("dateOfBirth").matches("\\d{4}-\\d{2}-\\d{2}")) {
            errors.put("dateOfBirth", "Invalid");
        }
        JSONObject address = first(person.optJSONArray("addresses"));
        if (address != null) {
            JSONObject a = new JSONObject();
            boolean nl = address.optString("countryISO", "NL").equals("NL");
            if (address.has("postalCode") && nl && !address.optString("postalCode").matches("[1-9]\\d{3} ?[A-Za-z]{2}")) {
                a.put("postalCode", "Invalid");
            }
            if (address.has("houseNumber") && address.optInt("houseNumber", 0) <= 0) a.put("houseNumber", "Invalid");
            if (a.length() > 0) errors.put("addresses", Server.arr(a));
        }
        return errors;
    }

    /** A stored copy of a new person, with its ids. */
    static JSONObject fresh(Server s, JSONObject in, String accountId) throws Exception {
        JSONObject p = Server.copy(in);
        p.put("id", s.nextId("P"));
        p.put("accountId", accountId);
        for (JSONObject a : Server.list(p.optJSONArray("addresses"))) a.put("id", s.nextId("AD"));
        for (JSONObject ph : Server.list(p.optJSONArray("phoneNumbers"))) ph.put("id", s.nextId("PH"));
        if (!p.has("hasFacebook")) p.put("hasFacebook", false);
        misc(p);
        return p;
    }
}
