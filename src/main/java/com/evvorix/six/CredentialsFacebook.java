package com.evvorix.six;

/**
 * Facebook details of a Credentials entry, as handed back by the Facebook login.
 */
public class CredentialsFacebook {
    private final String mFacebookId;
    private final String mAccessToken;
    private final String mTokenForBusiness;

    public CredentialsFacebook(String facebookId, String accessToken, String tokenForBusiness) {
        mFacebookId = facebookId;
        mAccessToken = accessToken;
        mTokenForBusiness = tokenForBusiness;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenForBusiness() {
        return mTokenForBusiness;
    }
}
