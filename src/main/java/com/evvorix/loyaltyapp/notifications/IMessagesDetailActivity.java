package com.evvorix.loyaltyapp.notifications;

/**
 * The steps a message detail screen (news item, notification) goes through: look up its views,
 * hide them while loading, fill in the date and show the content once loaded.
 */
public interface IMessagesDetailActivity {
    void bindFields();

    void bindScrollView();

    void setFieldsVisibilityForLoading(int visibility);

    void bindDateMessageValue(Object object);

    void setVisibleAfterLoading();
}
