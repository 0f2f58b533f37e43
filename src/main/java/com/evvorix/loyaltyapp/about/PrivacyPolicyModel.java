/*
 * Holds the privacy policy text as a mutable string, set by the constructor or setContent.
 */
package com.evvorix.loyaltyapp.about;

public class PrivacyPolicyModel
{
    private String mContent;

    public PrivacyPolicyModel(String privacyPolicyText)
    {
        setContent(privacyPolicyText);
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }
}
