package server;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The savings account: the balance (hundredths of points, kept in the account) and paying in a
 * code. Data: savings.json {codes: {CODE: {points, message?, misc?}}}; a code is worth its points
 * once, whoever uses it.
 */
final class Savings {

    private Savings() {
    }

    static JSONObject account(Server s, JSONObject account) {
        return Server.obj("id", account.optString("savingsAccountId", "S" + account.optString("id")),
                "balance", s.balance(account));
    }

    static void register(Server s) {
        s.get(Server.LOY + "/savingsaccount", r -> Server.obj("savingsAccount", account(s, r.requireAccount())));

        s.put(Server.LOY + "/savingsaccount/uppcdeposit", r -> {
            JSONObject account = r.requireAccount();
            String code = r.param("code", "").trim().toUpperCase(Locale.ROOT);
            JSONObject data = s.data("savings");
            JSONObject entry = data.optJSONObject("codes") == null ? null : data.getJSONObject("codes").optJSONObject(code);
            if (data.optJSONObject("used") == null) data.put("used", new JSONObject());
            JSONObject used = data.getJSONObject("used");
            JSONObject result;
            if (entry == null) {
                result = Server.obj("success", false, "message", "Deze code is onbekend. Controleer de code en probeer het opnieuw.");
            } else if (used.has(code)) {
                result = Server.obj("success", false, "message", "Deze code is al gebruikt.");
            } else {
                int points = entry.optInt("points");
                used.put(code, account.optString("id"));
                s.addBalance(account, points);
                result = Server.obj("success", true,
                        "message", entry.optString("message", "Je hebt " + (points / 100) + " punten gespaard."),
                        "misc", entry.optJSONObject("misc"));
            }
            return Server.obj("savingsAccount", account(s, account), "UPPCResult", result);
        });
    }
}
