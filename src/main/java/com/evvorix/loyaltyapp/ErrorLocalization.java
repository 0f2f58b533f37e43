/*
 * Turns error strings from the server into text shown to the user, looked up in Android string
 * resources. The match is on the exact, case-sensitive message, and several server spellings can
 * share one resource. Null, empty or unmatched input gives the generic unknown-error string, and
 * unmatched input is also logged. localizeError is the ErrorLocalizer entry point and passes
 * straight to the static localize, so both routes give the same result.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.util.Log;

import com.evvorix.six.ErrorLocalizer;

public class ErrorLocalization implements ErrorLocalizer {

    protected static final String TAG = "ErrorLocalization";

    /**
     * Its text equals one of the case labels below, which leads to the generic unknown-error
     * resource.
     */
    public static final String LOCALIZE_UNKNOWN_ERROR = "An unknown error occured";

    @Override
    public String localizeError(Context aContext, String description) {
        // The static form is also callable without an instance. This override only forwards to it.
        return localize(aContext, description);
    }

    public static String localize(Context context, String message) {
        // This check must come before the switch, because a switch on a null String throws
        // NullPointerException.
        if (message == null || message.length() == 0) {
            return context.getResources().getString(R.string.la_error_an_unknown_error_occured);
        }

        // String switch labels compare with equals. For example, "ConnectionError" and "Connection
        // Error" both reach the offline text, but "connection error" falls to the default.
        switch (message) {
            case "NoValidEmail":
            case "Je e-mailadres is nog niet bevestigd":
                return context.getString(R.string.la_error_no_valid_email);

            case "Invalid Credentials":
                return context.getString(R.string.la_error_invalid_credentials_message);

            case "SessionExpired":
                return context.getString(R.string.la_error_login_session_expired);

            case "Credentials not found":
            case "Username not found":
                return context.getString(R.string.la_error_username_not_found);

            case "Unable to create the credentials":
                return context.getString(R.string.la_error_gebruikersnaam_kan_niet_aangemaakt_worden);

            case "":
                return context.getString(R.string.la_error_unable_to_create_the_credentials);

            case "UserName already used":
            case "Username already linked to other account":
                return context.getString(R.string.la_error_username_already_linked_to_other_account);

            case "Duplicate \"facebookId\" parameter":
            case "Facebook credentials linked to other account":
                return context.getString(R.string.la_error_facebook_credentials_linked_to_other_account);

            case "Inactive Account":
                return context.getString(R.string.la_error_inactive_account);

            case "An unknown error occured":
            case "Unknown Error":
                return context.getString(R.string.la_error_an_unknown_error_occured);

            // The labels use Unicode escapes for curly quotation marks, so a message written with
            // straight quotes does not match and goes to the default.
            case "Invalid or missing \u201cApi-Key\u201d or \u201cAuth-Token\u201d headers":
                return context.getString(R.string.la_error_invalid_or_missing_apikey_or_authtoken_headers);

            case "Invalid or missing \u201cAuth-Token\u201d headers":
                return context.getString(R.string.la_error_invalid_or_missing_authtoken_headers);

            case "NewsItemNotFound":
                return context.getString(R.string.la_error_news_item_not_found);

            case "Notification not found":
                return context.getString(R.string.la_error_notification_item_not_found);

            case "Shopping cart not found":
                return context.getString(R.string.la_error_shopping_cart_not_found);

            case "Connection Error":
            case "ConnectionError":
                return context.getString(R.string.la_error_the_internet_connection_appears_to_be_offline);

            case "Fatal Error":
                return context.getString(R.string.la_error_fatal_error);

            case "Partner not found":
                return context.getString(R.string.la_error_partner_not_found);

            case "Product not found":
                return context.getString(R.string.la_error_product_not_found);

            case "Failed to create order":
                return context.getString(R.string.la_error_failed_to_create_order);

            case "Blocked Account":
                return context.getString(R.string.la_error_blocked_account);

            case "Too many requests":
                return context.getString(R.string.la_error_too_many_requests);

            case "Unknown server error: 101":
                return context.getString(R.string.la_error_unknown_server_error_101);

            case "Unknown server error: 102":
                return context.getString(R.string.la_error_unknown_server_error_102);

            case "Unknown server error: 103":
                return context.getString(R.string.la_error_unknown_server_error_103);

            case "Unknown server error: 104":
                return context.getString(R.string.la_error_unknown_server_error_104);

            case "Unknown server error: 109":
                return context.getString(R.string.la_error_unknown_server_error_109);

            case "Unknown server error: 110":
                return context.getString(R.string.la_error_unknown_server_error_110);

            case "Invalid \"percentage\" parameter":
                return context.getString(R.string.la_error_review_no_rating);

            case "Account already has facebook credentials":
                return context.getString(R.string.la_error_account_already_has_facebook_credentials);

            case "Inactive Facebook Account":
                return context.getString(R.string.la_error_inactive_facebook_account);

            case "Invalid or missing input parameters":
                return context.getString(R.string.la_error_invalid_or_missing_input_parameters);

            case "Mail already sent":
                return context.getString(R.string.la_error_mail_already_sent);

            case "Not found":
                return context.getString(R.string.la_error_not_found);

            case "Could not connect to the server.":
                return context.getString(R.string.la_error_could_not_connect_to_the_server);

            case "AccountCreated":
                return context.getString(R.string.la_create_account_dialog_created_message);

            case "Invalid \"firstName\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_voornaam_ingevuld);

            case "Invalid \"lastName\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_achternaam_ingevuld);

            case "Invalid \"postalCode\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_postcode_ingevuld);

            case "Invalid \"houseNumber\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldig_huisnummer_ingevuld);

            case "Invalid \"street\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_straat_ingevuld);

            case "Invalid \"city\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_stad_ingevuld);

            case "Invalid \"infix\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldige_infix_ingevuld);

            case "Invalid \"houseNumberAddition\" parameter":
                return context.getString(R.string.la_error_er_is_geen_geldig_huisnummer_toevoeging_ingevuld);

            // Two different server texts share one resource.
            case "Je hebt niet genoeg punten":
            case "Person has not enough points":
                return context.getString(R.string.la_error_person_has_not_enough_points);

            case "Invalid IP address or not enough permissions":
                return context.getString(R.string.la_error_invalid_ip_address_or_not_enough_permissions);

            case "Only Campina and Boer en Land codes are allowed":
                // This text is returned directly rather than from a resource, so it does not
                // change with the app's language resources.
                return "De code die je hebt ingevuld, geldt helaas niet voor de Voorbeeld spaaractie. Alleen codes van Merk A en Merk B doen mee.";

            default:
                // Only unmatched messages are logged, with the raw text, which shows which server
                // strings still need a mapping.
                Log.e(ErrorLocalization.TAG, "Unknown localization : " + message);
        }
        // The default case and the generic fallback share this return, so unmatched input never
        // passes the raw server text to the user.
        return context.getResources().getString(R.string.la_error_an_unknown_error_occured);
    }

}
