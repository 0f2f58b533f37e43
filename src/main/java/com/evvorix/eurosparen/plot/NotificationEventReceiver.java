package com.evvorix.eurosparen.plot;

/**
 * The receiver the manifest declares for Plot's sent/opened notification broadcasts.
 */
public class NotificationEventReceiver extends com.evvorix.fcframework.plot.NotificationEventReceiver {

}
