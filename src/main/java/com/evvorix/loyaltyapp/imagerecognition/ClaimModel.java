/*
 * Holds a parsed claim result: its type, subject, message and one type-specific payload kept in
 * misc. ClaimController's parse helpers set resultType and call one misc setter, and each setter
 * replaces any payload set before.
 */
package com.evvorix.loyaltyapp.imagerecognition;

public class ClaimModel {

    public enum ClaimType {
        TYPE_OPEN_INTERNAL_LINK,
        TYPE_SHOW_VIDEO_MESSAGE,
        TYPE_EARN_POINTS,
        TYPE_EARN_VOUCHER
    }

    /**
     * Public and set directly by the parser; it tells callers which MiscType subclass getMisc
     * returns.
     */
    public ClaimType resultType;

    public class OpenInternalLink extends MiscType {

        public OpenInternalLink(String _type, String _link) {
            this.internalLinkType = _type;
            this.internalLink = _link;
        }

        public String internalLinkType;
        public String internalLink;
    }

    public class EarnPoints extends MiscType {
        public EarnPoints(Boolean _successful, int _amount) {
            this.amount = _amount;
            this.successful = _successful;
        }

        public int amount;
        public Boolean successful;
    }

    private String mSubject;


    private String mMessage;

    public String getSubject() {

        return mSubject;
    }

    public void setSubject(String _subject) {

        this.mSubject = _subject;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public void setMessage(String _message) {
        this.mMessage = _message;
    }

    public void setInternalLinkMisc(String _type, String _link) {
        misc = new OpenInternalLink(_type, _link);
    }

    /**
     * Wraps a bare notification id; the parser instead passes a Gson-built instance to the other
     * overload.
     */
    public void setNotificationMisc(String _misc) {
        misc = new NotificationMiscType(_misc);
    }

    public void setNotificationMisc(NotificationMiscType _misc) {
        misc = _misc;
    }

    public void setEarnPointsMisc(Boolean _successful, int _amount) {
        misc = new EarnPoints(_successful, _amount);
    }

    /**
     * Returns null until one of the misc setters has run.
     */
    public MiscType getMisc() {

        return misc;
    }

    /**
     * Base of the payload classes; all of them are inner, non-static classes, so each instance is
     * tied to an enclosing ClaimModel.
     */
    public abstract class MiscType {
    }

    public class NotificationMiscType extends MiscType {

        public NotificationMiscType(String _notificationId) {

            this.notificationId = _notificationId;
        }

        public String notificationId;
    }

    private MiscType misc;
}
