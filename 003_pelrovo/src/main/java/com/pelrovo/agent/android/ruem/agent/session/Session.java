package com.pelrovo.agent.android.ruem.agent.session;

/**
 * Holds the current session and its time synchronization state.
 */
public class Session {
	public long startTime;
	public long timeOffset;
	public long previousTimeOffset;
	public long sessionId;
	public boolean timeOffsetSet;
	public boolean useTransmissionTime;
	public boolean previousUseTransmissionTime;

	private volatile static Session instance;

	/**
	 * Constructs a new instance of this class with a given start time.
	 * 
	 * @param sessionStartTime The session start time in unix time.
	 */
	private Session(long sessionStartTime) {
		this.startTime = sessionStartTime;
		this.timeOffsetSet = false;
		this.useTransmissionTime = false;
		// True for a first session, so its old time-sync text includes the transmission marker. It
		// is replaced only when createSession supersedes an existing session.
		this.previousUseTransmissionTime = true;
	}

	/**
	 * Request for current time. It will return a unix timestamp for the current time
	 * 
	 * @return System.currentTimeMillis();
	 */
	public synchronized long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Creates a session if none exists yet.
	 */
	public static synchronized void ensureSession() {

		// getSession calls this while already holding the same class lock, which Java monitors
		// allow re-entrantly.
		if (instance == null) {
			createSession();
		}

	}

	/**
	 * Starts a new session, carrying over the time offset and transmission flag of the previous session.
	 */
	public static synchronized void createSession() {

		// The previous offset and flag are carried over because
		// DatabaseManager.updateTimeSyncInformation rebuilds the old parameter text from them.
		Session old = instance;
		instance = new Session(System.currentTimeMillis());

		if (old != null) {
			instance.previousTimeOffset = old.timeOffset;
			instance.previousUseTransmissionTime = old.useTransmissionTime;
		}

	}

	/**
	 * Returns current session instance to handle data tracked through it.
	 * 
	 * @return current session instance.
	 */
	public static synchronized Session getSession() {
		ensureSession();
		return instance;
	}

	/**
	 * Update the timeOffset parameter.
	 * 
	 * @param serverTimeOffset The new offset value.
	 * @param useTransmissionTimeFallback whether the transmission time is used
	 */
	public synchronized void updateTimeOffset(long serverTimeOffset, boolean useTransmissionTimeFallback) {
		// startTime is left as it is, and consumers add the offset themselves. timeOffsetSet stays
		// true until nextSessionId clears it.
		timeOffset = serverTimeOffset;
		timeOffsetSet = true;
		useTransmissionTime = useTransmissionTimeFallback;
	}
}
