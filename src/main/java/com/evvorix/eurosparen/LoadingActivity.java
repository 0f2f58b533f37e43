/*
 * Uses the framework loading screen unchanged under this app's package.
 */
package com.evvorix.eurosparen;

public class LoadingActivity extends com.evvorix.fcframework.LoadingActivity {
}
