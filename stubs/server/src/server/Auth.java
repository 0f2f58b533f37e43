package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Accounts and sessions: the six auth calls (login handshake, password reset, logout, activation,
 * Facebook) and the loyalty user calls (create, delete, user name, password). Accounts live in
 * accounts.json: {id, username, passwordHash, hashFunctionId, legacyHashFunctionId?,
 * legacyPasswordHash?, active, facebookId?, balance, person}. A seed account may give "password"
 * instead of a hash; it is hashed on first use the way six.SXAuth hashes.
 */
final class Auth {

    /** Milliseconds the app waits between the hash-function answer and the token request. */
    private static final int DELAY = 100;

    private Auth() {
    }

    /** SXAuth.hashPassword: hex SHA-256 of password+salt (1) or salt+username+password (2). */
    static String hash(String password, String username, int functionId) throws Exception {
        String input;
        if (functionId == 1) input = password + "vendor.example";
        else if (functionId == 2) input = "vendor.example" + username + password;
        else return null;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Hashes the plain passwords of seed accounts once. */
    static void seed(Server s) throws Exception {
        for (JSONObject a : Server.list(s.accounts())) {
            if (!a.has("password")) continue;
            String pw = a.optString("password");
            a.remove("password");
            String user = a.optString("username");
            int legacy = a.optInt("legacyHashFunctionId", 0);
            if (legacy != 0) a.put("legacyPasswordHash", hash(pw, user, legacy));
            else a.put("passwordHash", hash(pw, user, a.optInt("hashFunctionId", 1)));
        }
    }

    static JSONObject byUsername(Server s, String username) throws Exception {
        seed(s);
        if (username == null) return null;
        for (JSONObject a : Server.list(s.accounts())) {
            if (a.optString("username").equalsIgnoreCase(username.trim())) return a;
        }
        return null;
    }

    /** True when the hash matches the stored one; a matching legacy hash moves the account over. */
    static boolean checkPassword(JSONObject account, String hash, String legacyHash) throws Exception {
        if (hash != null && hash.equals(account.optString("passwordHash", null))) return true;
        if (legacyHash != null && legacyHash.equals(account.optString("legacyPasswordHash", null)) && hash != null) {
            account.put("passwordHash", hash);
            account.remove("legacyPasswordHash");
            account.remove("legacyHashFunctionId");
            return true;
        }
        return false;
    }

    static void register(Server s) {
        s.get(Server.AUTH + "/auth/password/login/hashfunctionid", r -> {
            JSONObject a = byUsername(s, r.param("userName"));
            // An unknown user gets the default answer, so it can't be told from a wrong password.
            return Server.obj("delay", DELAY,
                    "hashFunctionId", a == null ? 1 : a.optInt("hashFunctionId", 1),
                    "legacyHashFunctionId", a == null ? 0 : a.optInt("legacyHashFunctionId", 0));
        });

        s.get(Server.AUTH + "/auth/password/login/directauthtoken", r -> {
            JSONObject a = byUsername(s, r.param("userName"));
            if (a == null || !checkPassword(a, r.param("passwordHash"), r.param("legacyPasswordHash"))) {
                throw Server.fail(403, "Invalid Credentials");
            }
            if (a.optBoolean("blocked", false)) throw Server.fail(403, "Blocked Account");
            if (!a.optBoolean("active", false)) throw Server.fail(403, "Inactive Account");
            return Server.obj("authToken", s.login(a));
        });

        s.post(Server.AUTH + "/auth/logout", r -> {
            if (r.token().isEmpty() || s.data("tokens").remove(r.token()) == null) throw Server.fail(404, "Not found");
            return null;
        });

        s.get(Server.AUTH + "/auth/password/reset/sendmail", r -> {
            JSONObject a = byUsername(s, r.param("userName"));
            if (a == null) throw Server.fail(404, "Username not found");
            if (a.has("resetCode")) throw Server.fail(409, "Mail already sent");
            String code = s.nextId("R");
            a.put("resetCode", code);
            String link = s.base() + Server.AUTH + "/auth/password/reset/" + code;
            s.mail(a.optString("username"), "Wachtwoord herstellen",
                    "Open deze link om een nieuw wachtwoord te kiezen: " + link, link);
            return Server.res(200, "Er is een e-mail verstuurd naar " + a.optString("username") + ".", new JSONObject());
        });

        // The reset link of the mail: a form, and its post setting the new password.
        s.get(Server.AUTH + "/auth/password/reset/{code}", r -> {
            if (resetAccount(s, r.path("code")) == null) return Server.Res.html(Pages.page("Link verlopen", "Deze link is niet meer geldig."));
            return Server.Res.html(Pages.page("Nieuw wachtwoord", "<form method=\"post\"><input type=\"password\" name=\"password\">"
                    + "<button type=\"submit\">Opslaan</button></form>"));
        });
        s.post(Server.AUTH + "/auth/password/reset/{code}", r -> {
            JSONObject a = resetAccount(s, r.path("code"));
            String pw = r.param("password", "");
            if (a == null || pw.length() < 8) throw Server.fail(400, "Invalid or missing input parameters");
            a.put("hashFunctionId", 1);
            a.put("passwordHash", hash(pw, a.optString("username"), 1));
            a.remove("legacyPasswordHash");
            a.remove("legacyHashFunctionId");
            a.remove("resetCode");
            return Server.Res.html(Pages.page("Wachtwoord gewijzigd", "Je kunt nu inloggen met je nieuwe wachtwoord."));
        });

        s.get(Server.AUTH + "/auth/account/{accountId}/isactive", r -> {
            JSONObject a = s.account(r.path("accountId"));
            if (a == null) throw Server.fail(404, "Not found");
            return Server.obj("isActive", a.optBoolean("active", false));
        });

        // The activation link of the mail that POST user sends.
        s.get(Server.AUTH + "/auth/account/{accountId}/activate", r -> {
            JSONObject a = s.account(r.path("accountId"));
            if (a == null || !r.param("code", "").equals(a.optString("activationCode"))) {
                return Server.Res.html(Pages.page("Link ongeldig", "Deze activatielink is niet geldig."));
            }
            a.put("active", true);
            a.remove("activationCode");
            for (JSONObject e : Server.list(a.getJSONObject("person").optJSONArray("emailAddresses"))) {
                e.put("verified", true);
            }
            return Server.Res.html(Pages.page("Account geactiveerd", "Je account is actief. Je kunt nu inloggen in de app."));
        });

        s.post(Server.LOY + "/user", r -> createUser(s, r));

        s.get(Server.LOY + "/user/deletereason", r -> Server.obj("reason", s.data("accounts").optJSONArray("deleteReasons")));

        s.delete(Server.LOY + "/user", r -> {
            JSONObject a = r.requireAccount();
            JSONArray accounts = s.accounts();
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i) == a) {
                    accounts.remove(i);
                    break;
                }
            }
            logoutAll(s, a);
            JSONObject d = s.data("accounts");
            if (!d.has("deletions")) d.put("deletions", new JSONArray());
            d.getJSONArray("deletions").put(Server.obj("accountId", a.optString("id"),
                    "reasonId", r.intParam("deleteReasonId", 0), "reason", r.param("deleteReasonCustom")));
            return null;
        });

        s.get(Server.LOY + "/user/gethashfunctionid", r -> {
            JSONObject a = byUsername(s, r.param("userName"));
            if (a == null) throw Server.fail(404, "Username not found");
            return Server.obj("hashFunctionId", a.optInt("hashFunctionId", 1), "delay", DELAY);
        });

        // The hash comes with the new user name; with function 1 it doesn't depend on the name and
        // is checked, with function 2 it can only be stored.
        s.put(Server.LOY + "/user/username", r -> {
            JSONObject a = r.requireAccount();
            String name = r.param("newUserName", "").trim().toLowerCase(Locale.ROOT);
            String hash = r.param("passwordHash");
            if (!name.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Server.fail(400, "Invalid or missing input parameters");
            JSONObject other = byUsername(s, name);
            if (other != null && other != a) throw Server.fail(409, "UserName already used");
            int fn = a.optInt("hashFunctionId", 1);
            if (hash == null || fn == 1 && !hash.equals(a.optString("passwordHash"))) throw Server.fail(403, "Invalid Credentials");
            a.put("username", name);
            a.put("passwordHash", hash);
            a.getJSONObject("person").put("emailAddresses", Server.arr(Server.obj("email", name, "type", "home",
                    "preferred", true, "verified", true)));
            return null;
        });

        s.put(Server.LOY + "/user/password", r -> {
            JSONObject a = r.requireAccount();
            String oldHash = r.param("oldPasswordHash");
            String newHash = r.param("newPasswordHash");
            if (oldHash == null || !oldHash.equals(a.optString("passwordHash"))) throw Server.fail(403, "Invalid Credentials");
            if (newHash == null || newHash.length() != 64) throw Server.fail(400, "Invalid or missing input parameters");
            a.put("passwordHash", newHash);
            return null;
        });

        // FacebookController: log in by Facebook id, connect, disconnect, check. Facebook's own
        // servers can't be had, so an access token is taken as given.
        s.post(Server.AUTH + "/auth/facebook/authtoken", r -> {
            JSONObject a = byFacebookId(s, r.param("facebookId"));
            if (r.param("accessToken", "").isEmpty()) throw Server.fail(400, "Invalid or missing input parameters");
            // With the Auth-Token of a logged-in account (the overview's switch) an unlinked
            // Facebook id is linked to that account, which keeps its session; an id linked to
            // another account is refused.
            JSONObject own = r.account();
            if (a == null && own != null && !r.param("facebookId", "").isEmpty()) {
                own.put("facebookId", r.param("facebookId"));
                own.getJSONObject("person").put("hasFacebook", true);
                return Server.obj("authToken", r.token());
            }
            if (a == null) throw Server.fail(404, "Not found");
            // Not 409: the app reads a 409 here as an inactive account.
            if (own != null && own != a) throw Server.fail(403, "Facebook credentials linked to other account");
            if (!a.optBoolean("active", false)) throw Server.fail(409, "Inactive Facebook Account");
            return Server.obj("authToken", s.login(a));
        });
        s.post(Server.AUTH + "/auth/facebook/connect", r -> {
            JSONObject a = r.requireAccount();
            String fbId = r.param("facebookId", "");
            if (fbId.isEmpty() || r.param("accessToken", "").isEmpty()) throw Server.fail(400, "Invalid or missing input parameters");
            JSONObject other = byFacebookId(s, fbId);
            if (other != null && other != a) throw Server.fail(409, "Facebook credentials linked to other account");
            a.put("facebookId", fbId);
            a.getJSONObject("person").put("hasFacebook", true);
            return null;
        });
        s.delete(Server.AUTH + "/auth/facebook/connect", r -> {
            JSONObject a = r.requireAccount();
            if (!a.has("facebookId")) throw Server.fail(404, "Not found");
            a.remove("facebookId");
            a.getJSONObject("person").put("hasFacebook", false);
            return null;
        });
        s.get(Server.AUTH + "/auth/facebook/check", r -> {
            if (byFacebookId(s, r.param("facebookId")) == null) throw Server.fail(404, "Not found");
            return null;
        });
    }

    private static JSONObject resetAccount(Server s, String code) throws Exception {
        seed(s);
        for (JSONObject a : Server.list(s.accounts())) {
            if (code.equals(a.optString("resetCode", null))) return a;
        }
        return null;
    }

    static JSONObject byFacebookId(Server s, String facebookId) {
        if (facebookId == null || facebookId.isEmpty()) return null;
        for (JSONObject a : Server.list(s.accounts())) {
            if (facebookId.equals(a.optString("facebookId", null))) return a;
        }
        return null;
    }

    static void logoutAll(Server s, JSONObject account) {
        JSONObject tokens = s.data("tokens");
        JSONArray names = tokens.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String t = names.optString(i);
            if (account.optString("id").equals(tokens.optString(t))) tokens.remove(t);
        }
    }

    /** POST user: a new inactive account with its person, and the activation mail. */
    private static Object createUser(Server s, Server.Req r) throws Exception {
        if (s.flag("rateLimited")) throw Server.fail(509, "Too many requests");
        JSONObject person = r.json("person");
        JSONObject credentials = r.json("credentials");
        JSONObject facebook = r.json("facebook");
        if (person == null || credentials == null) throw Server.fail(400, "Invalid or missing input parameters");
        JSONObject cred = credentials.optJSONArray("misc") == null ? null : credentials.getJSONArray("misc").optJSONObject(0);
        if (!"password".equals(credentials.optString("type")) || cred == null) throw Server.fail(400, "Unable to create the credentials");
        String username = cred.optString("username", "").trim().toLowerCase(Locale.ROOT);
        String hash = cred.optString("passwordHash", "");
        if (!username.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || hash.length() != 64) {
            throw Server.fail(400, "Unable to create the credentials");
        }
        if (byUsername(s, username) != null) throw Server.fail(409, "UserName already used");
        String fbId = null;
        if (facebook != null && facebook.optJSONArray("misc") != null && facebook.getJSONArray("misc").optJSONObject(0) != null) {
            fbId = facebook.getJSONArray("misc").getJSONObject(0).optString("facebookId", null);
            if (byFacebookId(s, fbId) != null) throw Server.fail(409, "Facebook credentials linked to other account");
        }

        JSONObject errors = Persons.validate(person);
        if (errors.length() > 0) {
            // The app reads personErrors like a person whose fields hold the error texts.
            return Server.obj("person", person, "personErrors", errors);
        }

        String accountId = s.nextId("A");
        JSONObject stored = Persons.fresh(s, person, accountId);
        for (JSONObject e : Server.list(stored.optJSONArray("emailAddresses"))) {
            e.put("email", e.optString("email").toLowerCase(Locale.ROOT));
            e.put("verified", false);
        }
        if (fbId != null) stored.put("hasFacebook", true);
        String code = s.nextId("C");
        JSONObject account = Server.obj("id", accountId, "username", username, "passwordHash", hash,
                "hashFunctionId", cred.optInt("hashFunctionId", 1), "active", false, "activationCode", code,
                "facebookId", fbId, "balance", 0, "person", stored);
        s.accounts().put(account);
        String link = s.base() + Server.AUTH + "/auth/account/" + accountId + "/activate?code=" + code;
        s.mail(username, "Activeer je account", "Open deze link om je account te activeren: " + link, link);
        return Server.obj("person", stored);
    }
}
