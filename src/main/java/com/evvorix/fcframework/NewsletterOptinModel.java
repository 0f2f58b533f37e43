package com.evvorix.fcframework;

/**
 * Represents an Optin model
 */

public class NewsletterOptinModel {
    /**
     * Display label taken from the "result" object's value; optin holds its key, which
     * setBrandOptin sends back.
     */
    public String name;
    public String optin;
}
