package server;

/*
 * Replacement backend, cashback area (loyalty API /cashback and /person/iban): the cashback list
 * and detail with each account's state, checking codes (validatecode) and preparing a
 * participation (prepare: each valid code is worth its points once), the question chain of a
 * cashback (first question, next by answer, skip for optional ones, the amount check with its
 * attempts), the account's IBAN and the participation itself. Seeded from data/cashback.json;
 * the prepared codes and answers of an account live in its session there.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;

final class Cashback {

    private static final String[] FIELDS = {"id", "cashbackId", "title", "description", "isPersonal", "platform",
            "thumbImage", "numberRequiredCodes", "online", "offline", "amountOption"};
    private static final String[] DETAIL_FIELDS = {"actionImage", "actionUrl", "terms", "termsUrl", "faq", "amount"};
    private static final String[] QUESTION_FIELDS = {"id", "question", "questionType", "imageUrl", "optional"};

    private Cashback() {
    }

    static void register(Server s) {
        s.get(Server.LOY + "/cashback", r -> {
            JSONObject account = r.account();
            JSONArray out = new JSONArray();
            for (JSONObject c : Server.list(cashback(s).getJSONArray("cashbacks"))) {
                if (listed(c, account)) out.put(view(s, c, account, false));
            }
            return Server.obj("cashback", out);
        });
        s.get(Server.LOY + "/cashback/{id}", r -> Server.obj("cashback", view(s, find(s, r.path("id"), r.account()), r.account(), true)));
        s.post(Server.LOY + "/cashback/{id}/validatecode", r -> codes(s, r, false));
        s.post(Server.LOY + "/cashback/{id}/prepare", r -> codes(s, r, true));
        s.post(Server.LOY + "/cashback/{id}/participate", r -> participate(s, r));
        s.get(Server.LOY + "/cashback/{id}/question", r -> question(find(s, r.path("id"), r.account()), null));
        s.get(Server.LOY + "/cashback/{id}/question/{qid}", r -> question(find(s, r.path("id"), r.account()), r.path("qid")));
        s.post(Server.LOY + "/cashback/{id}/question/{qid}/answer/{aid}", r -> answer(s, r, false));
        s.post(Server.LOY + "/cashback/{id}/question/{qid}/skip", r -> answer(s, r, true));
        s.get(Server.LOY + "/person/iban", r -> {
            JSONObject iban = cashback(s).getJSONObject("ibans").optJSONObject(r.requireAccount().getString("id"));
            return iban == null ? null : Server.obj("iban", iban);
        });
        s.put(Server.LOY + "/person/iban", r -> updateIban(s, r));
    }

    private static JSONObject cashback(Server s) throws Exception {
        JSONObject d = s.data("cashback");
        for (String key : new String[]{"cashbacks", "codes", "participations", "blockedAccounts"}) {
            if (!d.has(key)) d.put(key, new JSONArray());
        }
        for (String key : new String[]{"usedCodes", "cashbackCodes", "sessions", "ibans", "ibanChanges"}) {
            if (!d.has(key)) d.put(key, new JSONObject());
        }
        return d;
    }

    private static long time(String text) throws Exception {
        return text == null || text.isEmpty() ? 0 : SaverBooks.format().parse(text).getTime();
    }

    private static boolean listed(JSONObject c, JSONObject account) throws Exception {
        if (time(c.optString("online")) > System.currentTimeMillis()) return false;
        if (!c.optBoolean("isPersonal")) return true;
        return account != null && Coupons.contains(c.optJSONArray("persons"), account.getString("id"));
    }

    private static JSONObject find(Server s, String id, JSONObject account) throws Exception {
        for (JSONObject c : Server.list(cashback(s).getJSONArray("cashbacks"))) {
            if (c.optString("id").equals(id) && listed(c, account)) return c;
        }
        throw Server.fail(404, "Cashback not found");
    }

    private static JSONObject participation(Server s, JSONObject c, JSONObject account) throws Exception {
        if (account == null) return null;
        for (JSONObject p : Server.list(cashback(s).getJSONArray("participations"))) {
            if (p.optString("cashback").equals(c.getString("id")) && p.optString("account").equals(account.getString("id")))
                return p;
        }
        return null;
    }

    private static boolean limitReached(Server s, JSONObject c) throws Exception {
        if (!c.has("limit")) return false;
        int n = 0;
        for (JSONObject p : Server.list(cashback(s).getJSONArray("participations"))) {
            if (p.optString("cashback").equals(c.getString("id"))) n++;
        }
        return n >= c.getInt("limit");
    }

    private static boolean expired(JSONObject c) throws Exception {
        long offline = time(c.optString("offline"));
        return offline > 0 && offline <= System.currentTimeMillis();
    }

    private static String state(Server s, JSONObject c, JSONObject account) throws Exception {
        if (participation(s, c, account) != null) return "participated";
        if (expired(c)) return "expired";
        if (limitReached(s, c)) return "outOfStock";
        return "available";
    }

    private static JSONObject view(Server s, JSONObject c, JSONObject account, boolean detail) throws Exception {
        JSONObject v = new JSONObject();
        for (String f : FIELDS) {
            if (c.has(f)) v.put(f, c.get(f));
        }
        if (detail) {
            for (String f : DETAIL_FIELDS) {
                if (c.has(f)) v.put(f, c.get(f));
            }
        }
        v.put("state", state(s, c, account));
        return v;
    }

    private static JSONObject session(Server s, JSONObject c, JSONObject account, boolean create) throws Exception {
        JSONObject sessions = cashback(s).getJSONObject("sessions");
        String key = account.getString("id") + "/" + c.getString("id");
        JSONObject session = sessions.optJSONObject(key);
        if (session == null && create) {
            sessions.put(key, session = Server.obj("codes", new JSONArray(), "answers", new JSONObject(),
                    "attempts", new JSONObject()));
        }
        return session;
    }

    /** The state of one code for this account and cashback, as the app names them. */
    private static String codeState(Server s, JSONObject code, JSONObject account) throws Exception {
        if (code == null) return "CodeInvalid";
        switch (code.optString("state")) {
            case "expired":
                return "CodeExpired";
            case "blocked":
                return "PermanentlyBlocked";
            case "temporarilyBlocked":
                return "TemporarilyBlocked";
            case "reserved":
                return "CodeReserved";
            default:
                break;
        }
        String usedBy = cashback(s).getJSONObject("usedCodes").optString(code.getString("code"), null);
        if (usedBy == null) return "Ok";
        return usedBy.equals(account.getString("id")) ? "CodeUsedBySelf" : "CodeUsedByOthers";
    }

    private static JSONObject code(Server s, String text) throws Exception {
        for (JSONObject c : Server.list(cashback(s).getJSONArray("codes"))) {
            if (c.optString("code").equalsIgnoreCase(text.trim())) return c;
        }
        return null;
    }

    /**
     * validatecode (one code) and prepare (all codes): each valid code is worth its points once;
     * after prepare with the cashback state Ok the codes are kept for the questions and the
     * participation.
     */
    private static Object codes(Server s, Server.Req r, boolean prepare) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject c = find(s, r.path("id"), account);
        JSONObject d = cashback(s);
        JSONArray uppc = new JSONArray();
        JSONArray accepted = new JSONArray();
        boolean codeError = false;
        boolean mismatch = false;
        boolean usedForCashback = false;
        for (int i = 0; r.param("cashbackCode[" + i + "]") != null; i++) {
            String text = r.param("cashbackCode[" + i + "]").trim().toUpperCase();
            JSONObject code = code(s, text);
            String state = codeState(s, code, account);
            uppc.put(Server.obj("uppcCode", text, "uppcState", state,
                    "value", code == null ? 0 : code.optInt("value"), "units", code == null ? null : code.optString("units", "punten")));
            if (!state.equals("Ok") && !state.equals("CodeUsedBySelf")) {
                codeError = true;
                continue;
            }
            if (d.getJSONObject("cashbackCodes").has(text)) usedForCashback = true;
            if (!Coupons.contains(code.optJSONArray("cashbacks"), c.getString("id"))) mismatch = true;
            accepted.put(text);
        }
        String cashbackState;
        if (Coupons.contains(d.getJSONArray("blockedAccounts"), account.getString("id"))) cashbackState = "AccountBlocked";
        else if (expired(c)) cashbackState = "CashbackExpired";
        else if (participation(s, c, account) != null) cashbackState = "Participated";
        else if (limitReached(s, c)) cashbackState = "CashbackLimitReached";
        else if (uppc.length() == 0 || (prepare && uppc.length() < c.optInt("numberRequiredCodes", 1))) cashbackState = "NoCashbackCode";
        else if (usedForCashback) cashbackState = "CodeUsed";
        else if (codeError) cashbackState = "CodeError";
        else if (mismatch) cashbackState = "CashbackMismatch";
        else cashbackState = "Ok";
        // A code checked on its own already earns its points (the app says so), so prepare then
        // finds it used by this account.
        if (!cashbackState.equals("AccountBlocked")) {
            for (JSONObject u : Server.list(uppc)) {
                if (!u.getString("uppcState").equals("Ok")) continue;
                d.getJSONObject("usedCodes").put(u.getString("uppcCode"), account.getString("id"));
                s.addBalance(account, u.getInt("value"));
            }
            if (prepare && cashbackState.equals("Ok")) session(s, c, account, true).put("codes", accepted);
        }
        return Server.obj("cashbackState", cashbackState, "uppc", uppc);
    }

    private static JSONObject findQuestion(JSONObject c, String id) throws Exception {
        for (JSONObject q : Server.list(c.optJSONArray("questions"))) {
            if (q.optString("id").equals(id)) return q;
        }
        throw Server.fail(404, "Question not found");
    }

    /** The first question (id null) or the one asked for; question false when there is none. */
    private static Object question(JSONObject c, String id) throws Exception {
        JSONArray questions = c.optJSONArray("questions");
        if (id == null && (questions == null || questions.length() == 0)) return Server.obj("question", false);
        JSONObject q = id == null ? questions.getJSONObject(0) : findQuestion(c, id);
        JSONObject v = new JSONObject();
        for (String f : QUESTION_FIELDS) {
            if (q.has(f)) v.put(f, q.get(f));
        }
        JSONArray answers = new JSONArray();
        for (JSONObject a : Server.list(q.optJSONArray("answerList"))) {
            answers.put(Server.obj("id", a.optString("id"), "answer", a.optString("answer"),
                    "hasCustomInput", a.optBoolean("hasCustomInput")));
        }
        v.put("answerList", answers);
        return Server.obj("question", v);
    }

    /**
     * An answer (or a skip) moves to the answer's next question, else the question's next one;
     * without one the chain is done and the result is empty. An amount answer is checked against
     * the question's range, with at most maxAmountAttempts wrong tries.
     */
    private static Object answer(Server s, Server.Req r, boolean skip) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject c = find(s, r.path("id"), account);
        JSONObject q = findQuestion(c, r.path("qid"));
        JSONObject session = session(s, c, account, true);
        String next = q.optString("next", "");
        if (skip) {
            if (!q.optBoolean("optional")) throw Server.fail(400, "Question is not optional");
            session.getJSONObject("answers").remove(q.getString("id"));
            return next.isEmpty() ? null : Server.obj("nextQuestionId", next);
        }
        JSONObject answer = null;
        for (JSONObject a : Server.list(q.optJSONArray("answerList"))) {
            if (a.optString("id").equals(r.path("aid"))) answer = a;
        }
        if (answer == null) throw Server.fail(404, "Answer not found");
        if (answer.has("next")) next = answer.optString("next", "");
        // Each answer of a multiple-choice question is posted on its own; all are kept.
        JSONObject answers = session.getJSONObject("answers");
        JSONArray given = answers.optJSONArray(q.getString("id"));
        if (given == null || !q.optString("questionType").equals("multipleChoice")) answers.put(q.getString("id"), given = new JSONArray());
        if (!answer.optBoolean("hasCustomInput")) {
            given.put(answer.getString("id"));
            return next.isEmpty() ? null : Server.obj("nextQuestionId", next);
        }
        String input = r.param("answerCustomInput", "").trim();
        if (input.isEmpty()) throw Server.fail(409, "No amount given");
        if (!q.has("amountMin") && !q.has("amountMax")) {
            given.put(answer.getString("id") + ":" + input);
            return next.isEmpty() ? null : Server.obj("nextQuestionId", next);
        }
        JSONObject attempts = session.getJSONObject("attempts");
        int tried = attempts.optInt(q.getString("id"), 0);
        if (tried >= c.optInt("maxAmountAttempts", 3)) throw Server.fail(429, "Too many requests");
        int amount;
        try {
            amount = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount == 0) throw Server.fail(409, "No amount given");
        if (amount < q.optInt("amountMin", 1) || amount > q.optInt("amountMax", Integer.MAX_VALUE)) {
            attempts.put(q.getString("id"), ++tried);
            return Server.obj("nextQuestionId", "", "isValidAmount", false, "amount", Math.max(amount, 0), "count", tried);
        }
        given.put(answer.getString("id") + ":" + amount);
        session.put("amount", amount);
        return Server.obj("nextQuestionId", next, "isValidAmount", true, "amount", amount, "count", tried + 1);
    }

    private static Object participate(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject c = find(s, r.path("id"), account);
        JSONObject session = session(s, c, account, false);
        String state;
        if (participation(s, c, account) != null) state = "Participated";
        else if (expired(c)) state = "CashbackExpired";
        else if (limitReached(s, c)) state = "CashbackLimitReached";
        else if (session == null || session.getJSONArray("codes").length() < c.optInt("numberRequiredCodes", 1)) state = "NoCashbackCode";
        else state = "Ok";
        if (!state.equals("Ok")) return Server.obj("cashbackState", state);
        JSONObject iban = cashback(s).getJSONObject("ibans").optJSONObject(account.getString("id"));
        if (iban == null) throw Server.fail(409, "Iban not set");
        int amount = c.optInt("amount", 0);
        if ("input".equals(c.optString("amountOption"))) amount = Math.min(session.optInt("amount", 0), c.optInt("maxAmount", Integer.MAX_VALUE));
        JSONObject d = cashback(s);
        d.getJSONArray("participations").put(Server.obj("account", account.getString("id"), "cashback", c.getString("id"),
                "codes", session.getJSONArray("codes"), "answers", session.getJSONObject("answers"), "amount", amount,
                "iban", Server.copy(iban), "date", System.currentTimeMillis() / 1000));
        for (int i = 0; i < session.getJSONArray("codes").length(); i++) {
            d.getJSONObject("cashbackCodes").put(session.getJSONArray("codes").getString(i), c.getString("id"));
        }
        d.getJSONObject("sessions").remove(account.getString("id") + "/" + c.getString("id"));
        return Server.obj("cashbackState", "Ok", "amount", amount, "iban", Server.copy(iban));
    }

    private static Object updateIban(Server s, Server.Req r) throws Exception {
        JSONObject account = r.requireAccount();
        JSONObject given = r.json("iban");
        if (given == null) given = new JSONObject();
        String name = given.optString("name", "").trim().toUpperCase();
        String iban = given.optString("iban", "").replace(" ", "").toUpperCase();
        JSONObject errors = new JSONObject();
        if (!name.matches("\\p{L}[\\p{L} .'-]+")) errors.put("name", "Invalid name");
        if (!validIban(iban)) errors.put("iban", "Invalid iban");
        if (errors.length() > 0) throw Server.fail(400, "Invalid \"iban\" parameter", Server.obj("ibanErrors", errors));
        JSONObject ibans = cashback(s).getJSONObject("ibans");
        String id = account.getString("id");
        JSONObject current = ibans.optJSONObject(id);
        if (current != null && current.optString("iban").equals(iban) && current.optString("name").equals(name))
            return Server.obj("iban", current);
        JSONArray others = ibans.names();
        for (int i = 0; others != null && i < others.length(); i++) {
            if (!others.getString(i).equals(id) && ibans.getJSONObject(others.getString(i)).optString("iban").equals(iban))
                throw Server.fail(409, "Iban used before");
        }
        // At most three changes a day.
        long now = System.currentTimeMillis() / 1000;
        JSONArray earlier = cashback(s).getJSONObject("ibanChanges").optJSONArray(id);
        JSONArray changes = new JSONArray();
        for (int i = 0; earlier != null && i < earlier.length(); i++) {
            if (now - earlier.getLong(i) < 86400) changes.put(earlier.getLong(i));
        }
        if (changes.length() >= 3) throw Server.fail(429, "Too many requests");
        cashback(s).getJSONObject("ibanChanges").put(id, changes.put(now));
        JSONObject stored = Server.obj("iban", iban, "name", name);
        ibans.put(id, stored);
        return Server.obj("iban", stored);
    }

    /** Country letters, check digits and the ISO 7064 mod-97 check; Dutch numbers have 18 characters. */
    static boolean validIban(String iban) {
        if (!iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{10,30}")) return false;
        if (iban.startsWith("NL") && iban.length() != 18) return false;
        StringBuilder digits = new StringBuilder();
        for (char ch : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
            digits.append(Character.isDigit(ch) ? String.valueOf(ch) : String.valueOf(ch - 'A' + 10));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }
}
