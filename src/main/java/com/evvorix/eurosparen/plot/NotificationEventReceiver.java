package com.evvorix.eurosparen.plot;

/**
 * Abstract, so concrete receivers must subclass it.
 */
public abstract class NotificationEventReceiver extends com.evvorix.fcframework.plot.NotificationEventReceiver {

}
