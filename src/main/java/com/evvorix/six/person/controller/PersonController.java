/*
 * Keeps the signed-in user's person profile and talks to the loyalty service about it. Fetched or
 * edited profiles are parsed by parsePersonResult, kept in the static msPerson and written as one
 * row to a local SQLite table through SqlPersonModel, so later reads can skip the network. Each
 * public request method stores its caller's listener in a field, queues a Volley request tagged
 * with this controller and returns at once. The matching inner response listener reports back
 * through that field, passing failures through the ErrorLocalizer. Push registration, push filters
 * and opt-in changes use the same request pattern, but only the opt-in reply touches the cached
 * person.
 */
package com.evvorix.six.person.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.six.ErrorLocalizer;
import com.evvorix.six.SXAuth;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonController {
    private static final String TAG = "PersonController";

    /**
     * Static, so every PersonController instance sees the same cached person; loadFromDatabase and
     * the response listeners assign it, and clearData resets it to null.
     */
    protected static PersonModel msPerson = null;
    /**
     * Each controller builds its own SqlPersonModel, but all of them open the same database file,
     * so a row written by one is visible to the others.
     */
    protected SqlPersonModel mSqlPersonModel = null;

    /**
     * These listener fields are read only when a reply arrives, so a reply reaches whichever
     * listener the most recent call of that kind stored, not the one set when its request was
     * sent.
     */
    private PersonControllerListener mPersonListener;
    private EditPersonControllerListener mEditPersonControllerListener;
    private EditPersonOptinControllerListener mEditPersonOptinControllerListener;
    private AddPushMessageControllerListener mAddPushMessageControllerListener;
    private RemovePushMessageControllerListener mRemovePushMessageControllerListener;
    private PutPushMessageControllerListener mPutPushMessageControllerListener;
    private ErrorLocalizer mErrorLocalizer;
    private Context mContext;

    /**
     * No database is opened here; SqlPersonModel opens the file lazily in getDatabase the first
     * time a query needs it.
     */
    public PersonController(Context context, ErrorLocalizer errorLocalizer) {
        mContext = context;
        mErrorLocalizer = errorLocalizer;

        mSqlPersonModel = new SqlPersonModel();
    }

    /**
     * Both the memory copy and the stored row are dropped, so the next loadPerson finds nothing
     * locally and goes to the network.
     */
    public void clearData() {
        msPerson = null;
        mSqlPersonModel.clear();
    }

    public void loadPerson(PersonControllerListener listener) {
        loadPerson(listener, false);
    }

    /**
     * Either answers right away from memory or the local table, or starts a network fetch whose
     * result arrives later through PersonResponseListener; the listener is stored first so both
     * paths can use it.
     */
    public void loadPerson(PersonControllerListener listener, boolean forceUpdate) {
        mPersonListener = listener;
        // && binds tighter than ||, so this reads (msPerson == null && !loadFromDatabase()) ||
        // forceUpdate. loadFromDatabase runs only when nothing is in memory, and it fills msPerson
        // as a side effect. Example: msPerson null and one stored row gives loadFromDatabase true,
        // so the condition is false and completion is reported at once. With forceUpdate true the
        // fetch always happens, though the database may still be read first.
        if (msPerson == null && !mSqlPersonModel.loadFromDatabase() || forceUpdate) {
            loadFromRemote();
        } else {
            mPersonListener.onLoadingCompleted();
        }
    }

    /**
     * May return null: the login check only logs, and when both memory and the table are empty the
     * null is passed on to the caller.
     */
    public PersonModel getLoadedPerson() {

        if (!SXAuth.isLoggedIn(mContext))
            Log.e(TAG, "Trying to get a person object while the user is not logged in");

        // Reading the table also fills msPerson, which is why the return below can be non-null
        // after a successful read.
        if (msPerson == null)
            if (!mSqlPersonModel.loadFromDatabase())
                Log.e(TAG, "Trying to get a person from local database, but person is not loaded");

        return msPerson;
    }

    protected void loadFromRemote() {

        // LOYALTY_URL is used as a format pattern that takes LOYALTY_VERSION as its one argument;
        // every request method in this class builds its base URL this way.
        String loyaltyUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION());
        String path = "/person/";
        String requestURL = loyaltyUrl + path;

        // The token is read once here and captured by the anonymous request, so a token that
        // changes before the request is sent is not picked up.
        final String authToken = SXAuth.getAuthToken(mContext);

        PersonResponseListener responseListener = new PersonResponseListener();
        // A GET with no body; the same PersonResponseListener object handles both success and
        // Volley errors.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, requestURL, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Auth-Token", authToken);
                return headers;
            }
        };

        // The tag lets stop() cancel this request together with every other request this
        // controller has queued.
        request.setTag(this);
        // Fully expiring any cached entry for this URL makes Volley go to the network instead of
        // returning an earlier cached profile.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(request.getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(request);
    }


    /**
     * Turns the person into the JSON shape the service expects and sends it as a PUT to
     * person/{id}. A successful reply carries the stored person back, and
     * EditPersonResponseListener caches that reply rather than the person passed in here.
     */
    public void updatePerson(EditPersonControllerListener listener, final PersonModel person) {
        mEditPersonControllerListener = listener;

        String loyaltyUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION());
        // appendPath percent-encodes each segment, so an id containing a slash or a space stays
        // one path segment.
        Uri.Builder builder = Uri.parse(loyaltyUrl).buildUpon()
                .appendPath("person")
                .appendPath(person.getId());

        final JSONObject personObject = new JSONObject();
        try {
            // putOpt skips the key entirely when the value is null, so an empty id or first name
            // is left out of the JSON instead of being sent as an empty string.
            personObject.putOpt("id", person.getId().length() == 0 ? null : person.getId());
            personObject.putOpt("firstName", person.getFirstName() == null || person.getFirstName().length() == 0 ? null : person.getFirstName());
            // No empty check here, so a null infix is left out but an empty one is sent as "".
            personObject.putOpt("infix", person.getInfix());
            personObject.putOpt("lastName", person.getLastName() == null ? null : person.getLastName());

            if (person.getDateOfBirth() != null) {
                // Locale.US keeps the digits ASCII whatever the device locale is; this is the same
                // yyyy-MM-dd pattern that parsePersonResult reads back.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                personObject.putOpt("dateOfBirth", sdf.format(person.getDateOfBirth()));
            }

            // Gender is written only when a last name is present; a person with a null last name
            // sends no gender key at all.
            if (person.getLastName() != null) {
                int gender = person.getGender();
                // 0 = male, 1 = female, 2 = unknown
                switch (gender) {
                    case 0:
                        personObject.putOpt("gender", "male");
                        break;

                    case 1:
                        personObject.putOpt("gender", "female");
                        break;

                    case 2:
                        // Code 2 goes out as an empty string, while parsePersonResult maps any
                        // value other than male or female, empty included, back to 2.
                        personObject.putOpt("gender", "");
                        break;
                }
            }

            // A parsed person has "" rather than null when the address is missing, so for persons
            // from parsePersonResult this block always runs and sends one home address.
            if (person.getStreet() != null) {
                JSONArray addressArray = new JSONArray();
                JSONObject addressObject = new JSONObject();

                // The address id is sent only when non-empty, which leaves the service without an
                // id to match.
                if (!TextUtils.isEmpty(person.getAddressId())) {
                    addressObject.putOpt("id", person.getAddressId());
                }

                addressObject.put("street", person.getStreet());
                addressObject.put("houseNumber", person.getHouseNumber());
                // A missing addition is always sent as an empty string, never left out.
                addressObject.putOpt("houseNumberAddition", person.getHouseNumberAddition() == null || person.getHouseNumberAddition().length() == 0 ? "" : person.getHouseNumberAddition());
                addressObject.putOpt("postalCode", person.getPostalCode());
                addressObject.putOpt("city", person.getCity());
                // A null country falls back to NL; an empty string from parsePersonResult is not
                // null and goes out as "".
                addressObject.putOpt("countryISO", person.getCountryISO() == null ? "NL" : person.getCountryISO());
                addressObject.putOpt("type", "home");
                addressObject.putOpt("overruledAddress", person.isAddressOverruled());
                addressArray.put(addressObject);
                personObject.putOpt("addresses", addressArray);
            }

            // The service takes an array of email entries, but only the single email kept on the
            // person is sent.
            if (person.getEmail() != null) {

                JSONArray emailObjectArray = new JSONArray();
                JSONObject emailObject = new JSONObject();
                emailObject.putOpt("email", person.getEmail());
                emailObjectArray.put(emailObject);

                personObject.putOpt("emailAddresses", emailObjectArray);
            }

            if (person.getPhoneNumber() != null) {
                JSONObject phoneNumberObject = new JSONObject();

                // As with the address, the phone id is sent only when non-empty.
                if (person.getPhoneNumberId() != null && person.getPhoneNumberId().length() != 0) {
                    phoneNumberObject.putOpt("id", person.getPhoneNumberId());
                }

                phoneNumberObject.putOpt("number", person.getPhoneNumber());
                phoneNumberObject.putOpt("type", "home");

                JSONArray phoneNumberArray = new JSONArray();
                phoneNumberArray.put(phoneNumberObject);
                personObject.putOpt("phoneNumbers", phoneNumberArray);
            }

            Map<String, Map<String, Object>> misc = person.getMisc();
            // Misc goes out only when both the private and public maps exist and the private map
            // has at least one entry. Example: private {} and public {a:1} sends no misc key;
            // private {x:true} and public {} sends {"private":{"x":true},"public":{}}.
            if (misc != null && misc.containsKey("private") && misc.containsKey("public")) {
                Map<String, Object> privateMap = misc.get("private");
                Map<String, Object> publicMap = misc.get("public");

                if (privateMap.size() != 0) {
                    JSONObject miscObject = new JSONObject();
                    JSONObject keyObjectPrivate = new JSONObject();
                    JSONObject keyObjectPublic = new JSONObject();
                    for (Map.Entry<String, Object> entry : privateMap.entrySet()) {
                        keyObjectPrivate.put(entry.getKey(), entry.getValue());
                    }
                    for (Map.Entry<String, Object> entry : publicMap.entrySet()) {
                        keyObjectPublic.put(entry.getKey(), entry.getValue());
                    }

                    miscObject.put("private", keyObjectPrivate);
                    miscObject.put("public", keyObjectPublic);
                    personObject.put("misc", miscObject);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Failed to create deliveryAddress JSON Object");
            // Reached when a put rejects a value, such as a non-finite number in the misc maps;
            // the listener hears of the failure and no request is queued.
            mEditPersonControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
            return;
        }


        String requestURL = builder.build().toString();

        EditPersonResponseListener responseListener = new EditPersonResponseListener();
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, requestURL, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("person", String.valueOf(personObject));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Unlike loadFromRemote, the token is read when Volley asks for headers and is
                // left out when nobody is logged in.
                if (SXAuth.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Sets one opt-in flag with a PUT to person/{personId}/optin/{OPTIN}, where the last segment
     * comes from Config. The chosen value travels with the response listener so it can be handed
     * back on success.
     */
    public void updateOptin(EditPersonOptinControllerListener listener, final String personId, final boolean optinValue){

        // setMisc is always sent as the string true alongside the value.
        final String setMisc = "true";

        mEditPersonOptinControllerListener = listener;

        String loyaltyUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION());
        Uri.Builder builder = Uri.parse(loyaltyUrl).buildUpon()
                .appendPath("person")
                .appendPath(personId)
                .appendPath("optin")
                .appendPath(Config.getInstance(mContext).OPTIN());

        String requestURL = builder.build().toString();

        // The listener keeps optinValue because the string reply is not read for it; a status of
        // 200 is taken to mean the value was stored.
        EditPersonOptinResponseListener responseListener = new EditPersonOptinResponseListener(optinValue);
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, requestURL, responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // Booleans go out as the strings true or false.
                params.put("value", String.valueOf(optinValue));
                params.put("setMisc", setMisc);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if(SXAuth.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Registers this device for push messages with a POST to pushmessage; the reply is checked
     * only for status 200, and nothing about it is cached.
     */
    public void addPushMessage(final String deviceToken, final AddPushMessageControllerListener listener) {
        this.mAddPushMessageControllerListener = listener;
        Uri.Builder builder = Uri.parse(
                String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())
        ).buildUpon().appendPath("pushmessage");
        String requestURL = builder.build().toString();

        PersonAddPushMessageResponeListener responeListener = new PersonAddPushMessageResponeListener();
        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, requestURL, responeListener, responeListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("deviceToken", deviceToken);
                // The device type is fixed to android for every registration.
                params.put("deviceType", "android");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (SXAuth.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Deletes the push registration with the given id; the request has no body, only the auth
     * header.
     */
    public void removePushMessage(final String pushMessageId, final RemovePushMessageControllerListener listener) {
        this.mRemovePushMessageControllerListener = listener;

        Uri.Builder builder = Uri.parse(
                String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())
        ).buildUpon().appendPath("pushmessage").appendPath(pushMessageId);
        String requestURL = builder.build().toString();

        PersonRemovePushMessageResponeListener responeListener = new PersonRemovePushMessageResponeListener();
        CustomStringRequest request = new CustomStringRequest(Request.Method.DELETE, requestURL, responeListener, responeListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (SXAuth.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Replaces the opt-out list of one push registration with a PUT of a single comma-separated
     * optOuts parameter.
     */
    public void updatePushFilters(final String pushID, final ArrayList<String> optOuts, final PutPushMessageControllerListener listener) {
        this.mPutPushMessageControllerListener = listener;
        Uri.Builder builder = Uri.parse(
                String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())
        ).buildUpon().appendPath("pushmessage").appendPath(pushID);
        String requestURL = builder.build().toString();

        // turn "[a, b, c]" into "a,b,c"
        String optOutsString = optOuts.toString();
        // An empty list prints as "[]", so the substring is empty and optOuts is sent as an empty
        // string. Each element's own toString is used, so a null element becomes the text null.
        optOutsString = optOutsString.substring(1, optOutsString.length() - 1);
        optOutsString = optOutsString.replace(", ", ",");

        // Copied into a final local so the anonymous request class can capture it.
        final String finalFilterString = optOutsString;
        PersonUpdatePushFiltersResponseListener responeListener = new PersonUpdatePushFiltersResponseListener();
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, requestURL, responeListener, responeListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                if (SXAuth.isLoggedIn(mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("optOuts", finalFilterString);
                return params;
            }
        };

        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }


    /**
     * Cancels every queued request tagged with this controller, whichever method queued it; Volley
     * then delivers no callback for a cancelled request.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    // STATIC PARSER METHODS

    public static PersonModel parsePersonResult(JSONObject jsonObject) throws JSONException {

        // Missing text fields become "" rather than null, which matters because
        // SqlPersonModel.upsert binds most of them with bindString. Only the phone number and
        // email can come out null.
        String id = jsonObject.optString("id", "");
        String accountId = jsonObject.optString("accountId", "");
        String firstName = jsonObject.optString("firstName", "");
        String infix = jsonObject.optString("infix", "");
        String lastName = jsonObject.optString("lastName", "");

        Date dateOfBirth;
        try {
            Locale NL = new Locale("nl_NL");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", NL);
            // A missing date falls back to the string 1970-01-01; unparseable text ends in the
            // catch and becomes the epoch Date(0).
            dateOfBirth = sdf.parse(jsonObject.optString("dateOfBirth", "1970-01-01"));
        } catch (ParseException e) {
            dateOfBirth = new Date(0);
        }

        String genderPre = jsonObject.optString("gender", "unknown");
        // Example: male gives 0, female gives 1, and a missing key (default unknown), an empty
        // string or any other text gives 2.
        int gender = genderPre.equals("male") ? 0 : (genderPre.equals("female") ? 1 : 2);

        JSONArray addresses = jsonObject.optJSONArray("addresses");
        String addressId = "";
        String street = "";
        int houseNumber = 0;
        String houseNumberAddition = "";
        String postalCode = "";
        String city = "";
        boolean addressOverruled = false;
        String countryISO = "";

        // Only the first address is read; any further entries are ignored, and a non-object first
        // entry throws JSONException out to the caller.
        if (addresses != null && addresses.length() != 0) {
            JSONObject addressObject = addresses.getJSONObject(0);
            addressId = addressObject.optString("id", "");
            street = addressObject.optString("street", "");
            houseNumber = addressObject.optInt("houseNumber", 0);
            houseNumberAddition = addressObject.optString("houseNumberAddition", "");
            postalCode = addressObject.optString("postalCode", "");
            city = addressObject.optString("city", "");
            countryISO = addressObject.optString("countryISO", "");
            addressOverruled = addressObject.optBoolean("overruledAddress", false);
        }

        JSONArray phoneNumbers = jsonObject.optJSONArray("phoneNumbers");
        String phoneNumber = null;
        String phoneNumberId = "";
        if (phoneNumbers != null) {
            // try to find home number, otherwise set it to what we find
            for (int i = 0; i < phoneNumbers.length(); i++) {
                JSONObject numberObject = phoneNumbers.optJSONObject(i);
                String type = numberObject.optString("type", "unknown");
                // The first entry is always taken, and every later entry of type home replaces it.
                // Example: [work A, home B, home C] gives C with C's id; [work A, mobile B] gives
                // A.
                if (phoneNumber == null || type.equals("home")) {
                    phoneNumber = numberObject.optString("number", "");
                    phoneNumberId = numberObject.optString("id", "");
                }
            }
        }

        JSONArray emailAddress = jsonObject.optJSONArray("emailAddresses");
        String email = null;
        if (emailAddress != null) {

            // take the first verified address, unless a preferred verified one follows
            for (int i = 0; i < emailAddress.length(); i++) {
                JSONObject emailObject = emailAddress.optJSONObject(i);
                boolean preferred = emailObject.optBoolean("preferred", false);
                boolean verified = emailObject.optBoolean("verified", false);
                // Unverified addresses are never chosen. Example: [verified a, unverified
                // preferred b, verified preferred c] gives c; with no verified entry the email
                // stays null and updatePerson later sends no emailAddresses.
                if (verified && (email == null || preferred)) {
                    email = emailObject.optString("email", "");
                }
            }
        }

        // Without a fallback optString returns "" for a missing key, so the avatar URL is never
        // null.
        String avatarURL = jsonObject.optString("avatar");
        boolean hasFacebook = jsonObject.optBoolean("hasFacebook", false);

        // Nested JSON objects and arrays under misc come back as plain maps and lists.
        Map<String, Map<String, Object>> misc = getMisc(jsonObject.optJSONObject("misc"));

        return new PersonModel(id, accountId, avatarURL, firstName, infix, lastName, dateOfBirth,
                gender, email,
                addressId, street, houseNumber, houseNumberAddition, postalCode, city, countryISO,
                phoneNumberId, phoneNumber, addressOverruled, hasFacebook, misc);
    }

    /**
     * Gives an empty map with no keys when misc is absent; when misc is present it always holds
     * both a public and a private entry, each possibly empty. After one trip through SQLite misc
     * is stored at least as "{}", so a person read back always has both keys.
     */
    private static Map<String, Map<String, Object>> getMisc(JSONObject miscJSON) throws JSONException {
        Map<String, Map<String, Object>> misc = new HashMap<>();
        if (miscJSON != null) {
            Map<String, Object> publicMisc = jsonToMap(miscJSON.optJSONObject("public"));
            Map<String, Object> privateMisc = jsonToMap(miscJSON.optJSONObject("private"));
            misc.put("public", publicMisc);
            misc.put("private", privateMisc);
        }
        return misc;
    }

    private static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        // Guards against both a Java null and the JSONObject.NULL marker, so either gives an empty
        // map.
        if (json != null && json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recursively turns a JSONObject into a HashMap, converting nested objects to maps and arrays
     * to lists. Other values, including JSONObject.NULL, are stored as they are.
     */
    protected static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Counterpart of toMap for arrays, with the same recursion, so nesting of any depth becomes
     * maps and lists.
     */
    protected static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


    // CALLBACKS / LISTENERS

    public interface PersonControllerListener {
        /**
         * Called straight from loadPerson when a cached person is available, or from
         * PersonResponseListener after a fetched person has been parsed and stored.
         */
        void onLoadingCompleted();

        void onNoConnection();

        /**
         * The reason is already localized through the ErrorLocalizer.
         */
        void onLoadingFailed(String reason);
    }

    /**
     * Success needs status 200 plus result.person as an object; anything else ends in
     * onLoadingFailed on the listener stored by the last loadPerson call.
     */
    protected class PersonResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mPersonListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                // A missing status key or a non-numeric one throws and falls into the catch below.
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONObject personObject = result.getJSONObject("person");

                    // The cache is set before the row is written, so a listener that calls
                    // getLoadedPerson sees the new person.
                    msPerson = parsePersonResult(personObject);
                    mSqlPersonModel.upsert(msPerson);

                    mPersonListener.onLoadingCompleted();
                } else {
                    // If the reply has no message key, getString throws and control moves to the
                    // catch, which reports a connection error instead.
                    Log.e(TAG, response.getString("message"));
                    mPersonListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {

                // the server returns "person": false when the session is no longer valid, so log out
                if (e.getMessage().equals("Value false at person of type java.lang.Boolean cannot be converted to JSONObject")) {
                    SXAuth.logout(mContext);
                }

                // Every JSON failure, the logout case included, reaches the listener as a
                // localized connection error.
                mPersonListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, "Connection Error"));
            }
        }
    }

    /**
     * Listener for updatePerson; completion means the server's copy of the person is now cached
     * and stored.
     */
    public interface EditPersonControllerListener {
        void onLoadingCompleted();

        void onLoadingFailed(String reason);
    }

    /**
     * Parses the raw string reply itself, since the PUT is sent as a string request.
     */
    private class EditPersonResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mEditPersonControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                if (statusCode == 200) {
                    JSONObject resultObject = jsonObject.getJSONObject("result");
                    JSONObject personObject = resultObject.getJSONObject("person");

                    // The person returned by the server replaces both the cache and the table row,
                    // so any server-side normalisation of the sent fields is kept.
                    msPerson = parsePersonResult(personObject);
                    mSqlPersonModel.upsert(msPerson);

                    mEditPersonControllerListener.onLoadingCompleted();
                } else {
                    mEditPersonControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {
                mEditPersonControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * onLoadingCompleted receives the same boolean that was passed to updateOptin.
     */
    public interface EditPersonOptinControllerListener {
        void onLoadingCompleted(boolean optinValue);

        void onLoadingFailed(String reason);
    }

    /**
     * mOptin is the value requested, used both to update the cached misc and to report back.
     */
    private class EditPersonOptinResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private boolean mOptin;

        EditPersonOptinResponseListener(boolean optin){
            this.mOptin = optin;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mEditPersonOptinControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                if (statusCode == 200) {
                    // With no cached person or no misc map, nothing is recorded locally, but
                    // success is still reported.
                    if(msPerson != null && msPerson.getMisc() != null) {
                        if (!msPerson.getMisc().containsKey("private")) {
                            msPerson.getMisc().put("private", new HashMap<String, Object>());
                        }
                        // The flag is stored under the private entry, keyed by the same OPTIN
                        // config value used in the URL. Only the in-memory person is touched here;
                        // the table row is not rewritten.
                        msPerson.getMisc().get("private").put(Config.getInstance(mContext).OPTIN(), this.mOptin);
                    }

                    mEditPersonOptinControllerListener.onLoadingCompleted(mOptin);
                } else {
                    mEditPersonOptinControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {
                mEditPersonOptinControllerListener.onLoadingFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * Listener for addPushMessage.
     */
    public interface AddPushMessageControllerListener {
        void onCompleted();

        void onFailed(String reason);
    }

    /**
     * Success means only that the reply parsed and had status 200; no field of the reply is read.
     */
    private class PersonAddPushMessageResponeListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mAddPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                if (statusCode == 200) {
                    mAddPushMessageControllerListener.onCompleted();
                } else {
                    mAddPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {
                mAddPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * Listener for removePushMessage.
     */
    public interface RemovePushMessageControllerListener {
        void onCompleted();

        void onFailed(String reason);
    }

    /**
     * Same status-only check as the add listener, reported to the remove listener.
     */
    private class PersonRemovePushMessageResponeListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mRemovePushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                if (statusCode == 200) {
                    mRemovePushMessageControllerListener.onCompleted();
                } else {
                    mRemovePushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {
                mRemovePushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    /**
     * Listener for updatePushFilters.
     */
    public interface PutPushMessageControllerListener {
        void onCompleted();

        void onFailed(String reason);
    }

    /**
     * Same status-only check, reported to the filters listener.
     */
    private class PersonUpdatePushFiltersResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mPutPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("status");
                if (statusCode == 200) {
                    mPutPushMessageControllerListener.onCompleted();
                } else {
                    mPutPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
                }
            } catch (JSONException e) {
                mPutPushMessageControllerListener.onFailed(mErrorLocalizer.localizeError(mContext, null));
            }
        }
    }

    // STORAGE

    private class SqlPersonModel {

        /**
         * All SqlPersonModel instances share this one file and its single table.
         */
        private static final String DATABASE_NAME = "person.db";
        /**
         * Raising this number makes DatabaseHelper drop and rebuild the table, which deletes the
         * stored person and forces a network fetch.
         */
        private static final int DATABASE_VERSION = 7;

        private static final String TABLE_NAME = "person";

        private static final String ID = "id";
        private static final String ACCOUNT_ID = "accountId";
        private static final String AVATAR_URL = "avatarUrl";
        private static final String FIRST_NAME = "firstName";
        private static final String INFIX = "infix";
        private static final String LAST_NAME = "lastName";
        private static final String DATE_OF_BIRTH = "dateOfBirth";
        private static final String OVERRULED_ADDRESS = "overruledAddress";
        private static final String GENDER = "gender";

        private static final String ADDRESSID = "addressId";
        private static final String STREET = "street";
        private static final String HOUSE_NUMBER = "houseNumber";
        private static final String HOUSE_NUMBER_ADDITION = "houseNumberAddition";
        private static final String POSTAL_CODE = "postalCode";
        private static final String CITY = "city";
        private static final String COUNTRY_ISO = "countryISO";

        private static final String PHONE_NUMBER_ID = "phoneNumberId";
        private static final String PHONE_NUMBER = "phoneNumber";
        private static final String EMAIL = "email";
        private static final String HAS_FACEBOOK = "hasFacebook";
        private static final String MISC = "misc";

        /**
         * id is the primary key, so the table holds at most one row per person id; dates are
         * stored as epoch milliseconds and booleans as 0 or 1.
         */
        private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + ID + " TEXT NOT NULL PRIMARY KEY, "
                        + ACCOUNT_ID + " TEXT, "
                        + FIRST_NAME + " TEXT, "
                        + INFIX + " TEXT, "
                        + LAST_NAME + " TEXT, "
                        + DATE_OF_BIRTH + " INTEGER, "
                        + GENDER + " INTEGER, "
                        + ADDRESSID + " TEXT,"
                        + STREET + " TEXT, "
                        + HOUSE_NUMBER + " INTEGER, "
                        + HOUSE_NUMBER_ADDITION + " TEXT, "
                        + POSTAL_CODE + " TEXT, "
                        + CITY + " TEXT, "
                        + COUNTRY_ISO + " TEXT, "
                        + OVERRULED_ADDRESS + " INTEGER, "
                        + PHONE_NUMBER + " TEXT, "
                        + PHONE_NUMBER_ID + " TEXT, "
                        + EMAIL + " TEXT, "
                        + AVATAR_URL + " TEXT, "
                        + HAS_FACEBOOK + " INTEGER, "
                        + MISC + " TEXT " // string form of the misc map
                        + " );";

        /**
         * Cached handle, replaced by getDatabase whenever it has been closed; each public method
         * below closes it again when done.
         */
        private SQLiteDatabase mDatabase = null;

        protected void clear() {
            SQLiteDatabase database = getDatabase(mContext);
            // Deletes every row, so any person id is forgotten, not just the current one.
            database.execSQL("DELETE FROM " + TABLE_NAME);
            database.close();
        }

        /**
         * Writes the person as the single row for its id. Apart from the phone number and email,
         * each text field is bound with bindString, which throws on null, so callers must pass
         * objects like those from parsePersonResult, whose other text fields are never null.
         */
        void upsert(PersonModel main) {

            // REPLACE INTO deletes any row with the same id and then inserts, so calling this
            // twice for one person leaves one row. The 21 placeholders must match the column order
            // here and the bind positions below.
            final String INSERT_PERSON = "REPLACE INTO " + TABLE_NAME + " (" + ID + ", " + ACCOUNT_ID + ", " + FIRST_NAME + ", " + INFIX + ", " + LAST_NAME + ", " + DATE_OF_BIRTH + ", " + GENDER + ", " + ADDRESSID + ", " + STREET + ", " + HOUSE_NUMBER + ", " + HOUSE_NUMBER_ADDITION + ", " + POSTAL_CODE + ", " + CITY + ", " + COUNTRY_ISO + ", " + OVERRULED_ADDRESS + ", " + PHONE_NUMBER + ", " + PHONE_NUMBER_ID + ", " + EMAIL + ", " + AVATAR_URL + ", " + HAS_FACEBOOK + ", " + MISC + " ) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            SQLiteDatabase database = getDatabase(mContext);

            SQLiteStatement statement = database.compileStatement(INSERT_PERSON);
            // The insert runs inside a transaction that commits only when setTransactionSuccessful
            // is reached; an exception rolls it back in endTransaction.
            database.beginTransaction();

            try {
                statement.bindString(1, main.getId());
                statement.bindString(2, main.getAccountId());
                statement.bindString(3, main.getFirstName());
                statement.bindString(4, main.getInfix());
                statement.bindString(5, main.getLastName());
                // Stored as milliseconds since the epoch; loadFromDatabase rebuilds the Date from
                // this number.
                statement.bindLong(6, main.getDateOfBirth().getTime());
                statement.bindLong(7, main.getGender());
                statement.bindString(8, main.getAddressId());
                statement.bindString(9, main.getStreet());
                statement.bindLong(10, main.getHouseNumber());
                statement.bindString(11, main.getHouseNumberAddition());
                statement.bindString(12, main.getPostalCode());
                statement.bindString(13, main.getCity());
                statement.bindString(14, main.getCountryISO());
                statement.bindLong(15, main.isAddressOverruled() ? 1 : 0);
                // Phone number and email can be null after parsing, so they get an explicit NULL
                // instead of bindString.
                if (main.getPhoneNumber() != null) {
                    statement.bindString(16, main.getPhoneNumber());
                } else {
                    statement.bindNull(16);
                }
                statement.bindString(17, main.getPhoneNumberId());
                if (main.getEmail() != null) {
                    statement.bindString(18, main.getEmail());
                } else {
                    statement.bindNull(18);
                }
                statement.bindString(19, main.getAvatarUrl());
                statement.bindLong(20, main.isConnectedToFacebook() ? 1 : 0);
                // store the misc map as JSON, which loadFromDatabase parses back
                statement.bindString(21, new JSONObject(main.getMisc()).toString());

                statement.executeInsert();
                // Clearing bindings is needed only if the statement is reused; it is closed in the
                // finally block either way.
                statement.clearBindings();

                database.setTransactionSuccessful();
            } finally {
                // endTransaction has to run before the statement and database are closed, which is
                // why the closes come after it.
                database.endTransaction();
                statement.close();
                database.close();
            }

        }

        /**
         * Fills msPerson from the table and returns true when at least one row exists; returns
         * false and leaves msPerson untouched when the table is empty or the query gave no cursor.
         */
        boolean loadFromDatabase() {

            SQLiteDatabase database = getDatabase(mContext);
            Cursor cursor = database.query(TABLE_NAME, new String[]{ID, ACCOUNT_ID, FIRST_NAME, INFIX, LAST_NAME, DATE_OF_BIRTH, GENDER, ADDRESSID, STREET, HOUSE_NUMBER, HOUSE_NUMBER_ADDITION, POSTAL_CODE, CITY, COUNTRY_ISO, OVERRULED_ADDRESS, PHONE_NUMBER, PHONE_NUMBER_ID, EMAIL, AVATAR_URL, HAS_FACEBOOK, MISC}, null, null, null, null, null);

            if (cursor == null) {
                database.close();
                return false;

            } else {
                if (cursor.getCount() == 0) {
                    cleanQuery(cursor, database);
                    return false;
                }

                // Set before the row loop, so even if moveToFirst fails msPerson is non-null and
                // the method still returns true.
                msPerson = new PersonModel();

                // With more than one row the loop below overwrites msPerson for each one, so the
                // last row the cursor returns wins.
                if (cursor.getCount() > 1)
                    Log.e(TAG, "Multiple persons found in local database?!");

                int id = cursor.getColumnIndex(ID);
                int accountId = cursor.getColumnIndex(ACCOUNT_ID);
                int firstName = cursor.getColumnIndex(FIRST_NAME);
                int infix = cursor.getColumnIndex(INFIX);
                int lastName = cursor.getColumnIndex(LAST_NAME);
                int dateOfBirth = cursor.getColumnIndex(DATE_OF_BIRTH);
                int gender = cursor.getColumnIndex(GENDER);

                int addressId = cursor.getColumnIndex(ADDRESSID);
                int street = cursor.getColumnIndex(STREET);
                int houseNumber = cursor.getColumnIndex(HOUSE_NUMBER);
                int houseNumberAddition = cursor.getColumnIndex(HOUSE_NUMBER_ADDITION);
                int postalCode = cursor.getColumnIndex(POSTAL_CODE);
                int city = cursor.getColumnIndex(CITY);
                int overruledAddress = cursor.getColumnIndex(OVERRULED_ADDRESS);

                int phoneNumber = cursor.getColumnIndex(PHONE_NUMBER);
                int phoneNumberId = cursor.getColumnIndex(PHONE_NUMBER_ID);
                int email = cursor.getColumnIndex(EMAIL);
                int avatarUrl = cursor.getColumnIndex(AVATAR_URL);
                int hasFacebook = cursor.getColumnIndex(HAS_FACEBOOK);
                int misc = cursor.getColumnIndex(MISC);


                if (cursor.moveToFirst()) {
                    do {
                        // PERSON
                        msPerson = new PersonModel();

                        msPerson.setId(cursor.getString(id));
                        msPerson.setAccountId(cursor.getString(accountId));
                        msPerson.setName(cursor.getString(firstName), cursor.getString(infix), cursor.getString(lastName));
                        // The stored millis become a Date again; a person parsed with a missing
                        // date comes back as the midnight that the fallback string was parsed to.
                        msPerson.setDateOfBirth(new Date(cursor.getLong(dateOfBirth)));
                        msPerson.setGender(cursor.getInt(gender));

                        // overruledAddress was stored as 1 or 0, so only exactly 1 counts as true.
                        msPerson.setAddress(cursor.getString(addressId), cursor.getString(street), cursor.getInt(houseNumber), cursor.getString(houseNumberAddition), cursor.getString(postalCode), cursor.getString(city), cursor.getInt(overruledAddress) == 1);
                        // The country column index is looked up here instead of with the others,
                        // but gives the same column.
                        msPerson.setCountryISO(cursor.getString(cursor.getColumnIndex(COUNTRY_ISO)));
                        String number = cursor.getString(phoneNumber);
                        String numberId = cursor.getString(phoneNumberId);
                        msPerson.setPhoneNumber(numberId, number);

                        msPerson.setEmail(cursor.getString(email));
                        msPerson.setAvatarUrl(cursor.getString(avatarUrl));
                        msPerson.setHasFacebook(cursor.getInt(hasFacebook) == 1);

                        // A stored misc that is not valid JSON is only printed; the person is
                        // still returned without setMisc being called.
                        try {
                            msPerson.setMisc(getMisc(new JSONObject(cursor.getString(misc))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }

                // Cursor and database are both closed on this path and on the empty-table path, so
                // getDatabase opens a new handle next time.
                cleanQuery(cursor, database);
                return true;
            }
        }

        private void cleanQuery(Cursor cursor, SQLiteDatabase database) {
            cursor.close();
            database.close();
        }

        /**
         * Synchronized so that two threads cannot both see a closed handle and each open a new
         * one. A closed handle is detected with isOpen and replaced, which is what lets the other
         * methods close the database after each use.
         */
        synchronized SQLiteDatabase getDatabase(Context context) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
                mDatabase = databaseHelper.getWritableDatabase();
                // enable locking
                if (mDatabase != null)
                    mDatabase.setLockingEnabled(true);
            }
            return mDatabase;
        }

        /**
         * Opened with DATABASE_VERSION; getWritableDatabase calls onCreate on first use and
         * onUpgrade or onDowngrade when the version on disk differs.
         */
        class DatabaseHelper extends SQLiteOpenHelper {
            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration is attempted; the table is dropped and recreated empty, so the
                // cached person is lost and reloaded from the server.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Going back to a lower version also wipes and rebuilds the table, which avoids
                // the exception SQLiteOpenHelper throws by default on a downgrade.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }
    }
}
