/*
 * Calls the shared validation, linking and Volley error helpers directly and checks their results,
 * without opening a screen. The Volley cases also check side effects on the app: a 401 ends the
 * login and a 503 starts the maintenance screen. The 401 case therefore needs the login made at
 * the start of its test.
 */
package com.evvorix.jobs.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.evvorix.jobs.JobTest;
import com.evvorix.six.SXAuth;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import org.junit.Test;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;

/** The rules of stdlib and six that every job rests on. */
public class LayersRulesTest extends JobTest {

    @Test
    public void validateTakesDutchFormsAndRefusesOthers() {
        // Postal codes are accepted with or without a space and in either letter case. A leading
        // zero or a single letter is refused.
        assertTrue(Validate.isPostalCodeNL("1234 AB"));
        assertTrue(Validate.isPostalCodeNL("1234ab"));
        assertFalse(Validate.isPostalCodeNL("0123AB"));
        assertFalse(Validate.isPostalCodeNL("1234A"));
        assertTrue(Validate.isPhoneNumberNL("06-12345678"));
        assertTrue(Validate.isPhoneNumberNL("+31612345678"));
        // A mobile number is accepted with a dash or with the country prefix, and too few digits
        // are refused.
        assertFalse(Validate.isPhoneNumberNL("0612345"));
        assertTrue(Validate.isHouseNumberOnly("12"));
        assertFalse(Validate.isHouseNumberOnly("12a"));
        assertTrue(Validate.isEmail("jan.jansen@example.nl"));
        assertFalse(Validate.isEmail("jan.jansen@example"));
        assertTrue(Validate.isIBAN("NL91ABNA0417164300"));
        // This IBAN differs from the accepted one only in its two check digits, so it tests that
        // the check digits are verified.
        assertFalse(Validate.isIBAN("NL92ABNA0417164300"));
        assertFalse(Validate.isFirstName(null));
    }

    @Test
    public void linkingFactoryTakesTheMostDerivedDeclaredClass() {
        // An intent for the loyaltyapp HomeActivity comes back pointing at the fcframework
        // HomeActivity, while NewsActivity keeps its own class. Fragment classes are mapped the
        // same way.
        Intent home = LinkingFactory.getIntent(app, new Intent(app, com.evvorix.loyaltyapp.HomeActivity.class));
        assertEquals(com.evvorix.fcframework.HomeActivity.class.getName(), home.getComponent().getClassName());
        Intent news = LinkingFactory.getIntent(app, new Intent(app, com.evvorix.loyaltyapp.news.NewsActivity.class));
        assertEquals(com.evvorix.loyaltyapp.news.NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(com.evvorix.eurosparen.EarnFragment.class,
                LinkingFactory.getFragmentClass(app, com.evvorix.loyaltyapp.EarnFragment.class));
    }

    @Test
    public void volleyErrorsMapToSessionMaintenanceOrTheServerMessage() {
        login(JAN, JAN_PASSWORD);
        assertEquals("SessionExpired", Utils.parseVolleyError(app, new ServerError(response(401, ""))));
        assertFalse(SXAuth.isLoggedIn(app));

        assertEquals("Down for maintenance", Utils.parseVolleyError(app, new ServerError(response(503, "{\"message\":\"Down for maintenance\"}"))));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(com.evvorix.fcframework.MaintenanceActivity.class.getName(), started.getComponent().getClassName());

        // A body that is not JSON gives the generic "Unknown Error", and no connection at all
        // gives "Connection Error".
        assertEquals("Unknown Error", Utils.parseVolleyError(app, new ServerError(response(500, "not json"))));
        assertEquals("Connection Error", Utils.parseVolleyError(app, new NoConnectionError()));
    }

    /**
     * Builds a Volley response with the given status and UTF-8 body, not-modified set to false,
     * zero network time and no headers.
     */
    private static NetworkResponse response(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, java.util.Collections.emptyList());
    }
}
