/*
 * Holds the numeric event type codes and the enum of application and activity lifecycle callbacks.
 * The database manager switches on codes 6 and 30 to route stored segment JSON into its action or
 * request list.
 */
package com.pelrovo.agent.android.ruem.agent.session;

/**
 * Defines event codes
 */
public class EventCodes {

	/**
	 * Lifecycle callbacks of the application and its activities
	 */
	public enum LifecycleEvent {
		onApplicationCreate, onApplicationPostCreate, onActivityCreate, onActivityPostCreate, onActivityStart, onActivityRestart, onActivityResume, onActivityPostResume, onActivityPause, onActivityStop, onActivityDestroy
	}

	public static final int EVENT_CODE_1= 1;
	public static final int EVENT_CODE_3= 3;
	public static final int EVENT_CODE_5= 5;
	
	public static final int EVENT_CODE_6= 6;//action event
	public static final int EVENT_CODE_10_ALT = 10;
	/**
	 * Equal to EVENT_CODE_10_ALT, so a switch can use only one of the two as a case label.
	 */
	public static final int EVENT_CODE_10 = 10;
	public static final int EVENT_CODE_11= 11;
	public static final int EVENT_CODE_12= 12;
	public static final int EVENT_CODE_25 = 25;
	public static final int EVENT_CODE_26 = 26;
	public static final int EVENT_CODE_27 = 27;
	public static final int EVENT_CODE_28 = 28;
	/**
	 * Segments of this type go to the request list when segments are grouped.
	 */
	public static final int EVENT_CODE_30 = 30;
}
