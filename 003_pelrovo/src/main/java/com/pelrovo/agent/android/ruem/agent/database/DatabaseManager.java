package com.pelrovo.agent.android.ruem.agent.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelrovo.agent.android.ruem.agent.AdkSettings;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.CalloutTable;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.EventBucket;
import com.pelrovo.agent.android.ruem.agent.SendDataBean;
import com.pelrovo.agent.android.ruem.agent.comm.RequestExecutor;
import com.pelrovo.agent.android.ruem.agent.session.EventCodes;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.bean.BeanWrapper;
import com.pelrovo.agent.android.ruem.util.AgentConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class act as the bridge between agent and database create by database helpers, also contains access methods to
 * database information. These method wraps all call inside try-catch block to avoid any issue with database access.
 */
public class DatabaseManager {
	protected ParamDbHelper paramHelper;
	private EventDbHelper eventHelper;
	// Holds database access object.
	private static volatile DatabaseManager instance = null;
	private static final String TAG = DatabaseManager.class.getSimpleName();
	/**
	 * Retrieves the current database manager
	 * 
	 * @param adkSettings the application settings object to use
	 * @return current DatabaseManager
	 */
	public static DatabaseManager getInstance(AdkSettings adkSettings) {

		// Double-checked locking on the volatile instance, so other threads never see a half-built
		// manager. The settings are only read on the first call, and later calls ignore them.
		if (instance == null) {
			synchronized (DatabaseManager.class) {
				if (instance == null) {
					instance = new DatabaseManager(new EventDbHelper(adkSettings.getContext()), new ParamDbHelper(
							adkSettings.getContext()));
				}
			}
		}

		return instance;
	}

	/**
	 * Return the existing database manager without creating one.
	 * 
	 * @return get databaseManager instance, or null if none was created
	 */
	public static DatabaseManager getExistingInstance() {
		return instance;
	}

	/**
	 * Constructs a manager instance using pre-initialized database helpers.
	 * 
	 * @param eventsHelper database helper to manage stored events.
	 * @param paramDbHelper database helper to manage stored parameters.
	 */
	protected DatabaseManager(EventDbHelper eventsHelper, ParamDbHelper paramDbHelper) {
		eventHelper = eventsHelper;
		paramHelper = paramDbHelper;
	}

	/**
	 * This turns false after reset() has closed and nulled the helpers.
	 */
	public boolean isInitialized() {
		return eventHelper != null && paramHelper != null;
	}

	/**
	 * Queries the event helper for its row count.
	 * 
	 * @return the count reported by the event helper, 0 on error.
	 */
	public int countEvents() {
		// An error also yields 0, so a failed query looks the same as an empty table.
		int rowCount = 0;
		try {
			rowCount = eventHelper.countRows();
		} catch (Exception e) {
			Utility.zlogD(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		Utility.zlogD(TAG, rowCount + "");
		return rowCount;
	}

	/**
	 * Delete events by date or by id
	 * 
	 * @param dateOrId the date or id to delete by
	 *            
	 * @param isByDate true if dateOrId is a date
	 * @return the number of rows affected
	 */
	public int deleteEvents(long dateOrId, boolean isByDate) {
		int deleted = 0;
		try {
			deleted = eventHelper.deleteEvents(dateOrId, isByDate);
		} catch (Exception e) {
			Utility.zlogD(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return deleted;
	}

	
	/**
	 * Persist the queued write records into the database
	 * 
	 * @param writeQueue the records to be persisted
	 */
	public void writeEvents(LinkedList<DatabaseWriteQueue.WriteRecord> writeQueue) {
		try {
			eventHelper.insertEvents(writeQueue);
		} catch (Exception e) {
			Utility.zlogD(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
	}

	/**
	 * Delete the event with the given row id
	 * 
	 * @param rowId the row id to be deleted
	 * @return if successfully deleted
	 */
	public boolean deleteEvent(long rowId) {
		boolean deleted = false;
		try {
			deleted = eventHelper.deleteEvent(rowId);
		} catch (Exception e) {
			Utility.zlogD(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return deleted;
	}

	/**
	 * clear all event records in db.
	 * 
	 * @return if all events were deleted successfully
	 */
	public boolean clearEvents() {
		boolean cleared = false;
		try {
			cleared = eventHelper.deleteAllEvents();
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogD (TAG,o.getMessage());
		}
		return cleared;
	}

	/**
	 * Retrieve a cursor on database and requires to close after used to allow release of the resource.
	 * 
	 * @return cursor pointing to stored events, or null on error
	 */
	public Cursor fetchEvents() {
		Cursor cursor=null;
		try {
			cursor = eventHelper.queryAllEvents();
		} catch (Exception e) {
			Utility.zlogE (TAG,"fetchEvents failed: ", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return cursor;
	}

	/**
	 * Append a segment content to the provided event collection based on the event type.
	 * 
	 * @param eventType type of the event
	 * @param actions collection of actions
	 * @param https collection of requests
	 * @param viewControllers collection of view controllers
	 * @param eventSegment json content of the segment
	 */
	private void appendEventSegment(int eventType, StringBuilder actions, StringBuilder https,
			StringBuilder viewControllers, String eventSegment) {
		// Segments are joined with commas, and a comma is added only once a builder already holds
		// text. For example, "a" and then "b" gives "a,b". Types other than 6, 20, 21, 22 and 30
		// are dropped without any output.
		switch (eventType) {
		case EventCodes.EVENT_CODE_6:
		case 20:
			if (actions.length() > 0) {
				actions.append(",");
			}
			actions.append(eventSegment);

			break;
		case 21:
		case 22:
			if (viewControllers.length() > 0) {
				viewControllers.append(",");
			}
			viewControllers.append(eventSegment);
			break;
		case EventCodes.EVENT_CODE_30:
			if (https.length() > 0) {
				https.append(",");
			}
			https.append(eventSegment);

			break;
		}
	}

	/**
	 * Fetch from database and package content into reports per visit and send them to the collector
	 * 
	 * @param dispatchedIds ids of events already dispatched; newly read ids are added
	 * @param adk the agent settings
	 * @param visitEventIds maps the first event id of each visit to the ids of all its events
	 * @param sessionId the session id holder
	 * @param requestExecutor executor used to send the reports
	 * @param calloutTable callout table invoked after a successful send
	 */
	public void fetchAndSend(Vector<Long> dispatchedIds, AdkSettings adk, Map<Long, ArrayList<Long>> visitEventIds,
			AtomicLong sessionId, RequestExecutor requestExecutor, CalloutTable calloutTable) throws Exception {

		// Retrieve cursor of stored events
		Cursor cursor = fetchEvents();
		if (cursor != null && cursor.getCount() > 0) {
			try {

				int segmentIndex = cursor.getColumnIndexOrThrow("Id");
				int segmentJSONStringIndex = cursor.getColumnIndexOrThrow("Oa");
				int segmentTypeIndex = cursor.getColumnIndex("EvType");
				// The result is discarded. This only requires the column to exist; if it is
				// missing, the call throws and the pass ends in the catch below.
				cursor.getColumnIndexOrThrow("Cts");
				int visitIdIndex = cursor.getColumnIndexOrThrow("VisitId");
				int visitStartTimeIndex = cursor.getColumnIndexOrThrow("VisitStartTime");

				int segmentType = -1;
				String segmentJSONString = "";
				long segmentId = 0;
				HashMap<String, EventBucket> buckets = new HashMap<String, EventBucket>();
				EventBucket bucket;

				cursor.moveToFirst();
				int count = cursor.getCount();
				// The loop is bounded by both the row count and moveToNext, so it stops at
				// whichever ends first.
				for (int i = 0; i < count; i++) {
					segmentId = cursor.getLong(segmentIndex);
					String visitId = cursor.getString(visitIdIndex);
					long visitStartTime = cursor.getLong(visitStartTimeIndex);
					segmentType = cursor.getInt(segmentTypeIndex);
					segmentJSONString = cursor.getString(segmentJSONStringIndex);

					// Rows already claimed by an earlier pass are skipped. Vector.contains is a
					// linear scan over all claimed ids.
					if (!dispatchedIds.contains(segmentId)) {
						dispatchedIds.add(segmentId);

						// There is one bucket per visit id. The first row of a visit becomes the
						// bucket id and is mapped to the bucket's own childIds list, so ids added
						// to it later also show up in visitEventIds.
						bucket = buckets.get(visitId);
						if (bucket == null) {
							bucket = new EventBucket(segmentId, new SendDataBean(visitId, visitStartTime));
							buckets.put(visitId, bucket);
							visitEventIds.put(segmentId, bucket.childIds);
						} else {
							bucket.childIds.add(segmentId);
						}
						BeanWrapper wrapper = new BeanWrapper.JsonBuilder(segmentJSONString).toWrapper();
						// A null wrapper leaves the row claimed. Only a false return from
						// dispatchEvent releases it for a later pass.
						if (wrapper != null && !bucket.bean.dispatchEvent(segmentType, wrapper)) {
							// a crash the collector did not take: its row stays for a later pass
							bucket.childIds.remove(segmentId);
							dispatchedIds.remove(segmentId);
						}
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}

				// Whether the send succeeds or fails, the ids of a sent visit stay in
				// dispatchedIds and visitEventIds here. Only the empty-bean branch deletes rows.
				for (Map.Entry<String, EventBucket> entry : buckets.entrySet()) {
					boolean ioError = false;
					if (!entry.getValue().bean.isEmpty()) {
						ioError = !requestExecutor.sendReport(RequestExecutor.SEND_TYPE_VISIT, entry.getValue().id,
								entry.getValue().bean.toJson().toString(), true);

						if (!ioError) {// remember the time of the last successful send
							AgentConstants.lastSessionTime.set(System.currentTimeMillis());
							calloutTable.runCallout(AgentCore.reportSentCallout);
						}
					} else {
						// nothing left to report of these rows (a crash is sent as it is read)
						for (Long rowId : visitEventIds.remove(entry.getValue().id)) {
							// Each row is deleted by id and unclaimed, so a failed delete lets the
							// next pass read it again.
							deleteEvent(rowId);
							dispatchedIds.remove(rowId);
						}
					}

				}
			} catch (Exception e) {
				Utility.zlogE(TAG,e.getMessage());
			}catch (OutOfMemoryError o) {
				Utility.zlogE (TAG,o.getMessage());
			} catch (NoClassDefFoundError e) {
				Utility.zlogE(getClass().getSimpleName(), e.getMessage());
			} finally {
				// Runs on every exit from the try, including the error branches.
				cursor.close();
			}

		} else {
			if (cursor != null) {
				cursor.close();
			}
			if (Constants.DEBUG) {
				Utility.zlogD(TAG,"fetchsend null cursor or cursor.getCount<=0");
			}
		}
	}

	/**
	 * Updates the session id in the database and sets the session object with the new value
	 * 
	 * @param session the session object to place the new session id in
	 * @return the next session id, -1 on a database error
	 */
	public long nextSessionId(Session session) {
		Cursor cursor = null;
		boolean moveToFirst = false;

		try {
			cursor = paramHelper.querySessionId();
			moveToFirst = cursor.moveToFirst();
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}

		// The id is only advanced when a parameter row was actually read.
		if (cursor != null && moveToFirst) {
			long sessionId = -1;

			try {
				int columnIndex = cursor.getColumnIndexOrThrow("sessionid");
				sessionId = cursor.getLong(columnIndex);
				// For example, a stored 41 is written back as 42, and 42 is returned.
				sessionId++;

				ContentValues cvArgs = new ContentValues();
				cvArgs.put("sessionid", sessionId);
				paramHelper.updateRow(cvArgs);
			} catch (Exception e) {
				// On this path the session keeps its old id, and the finally block still closes
				// the cursor.
				Utility.zlogE(TAG, "Database error.", e);
				// the session is left unchanged on a database error
				return -1;
			} catch (OutOfMemoryError o) {
				Utility.zlogE (TAG,o.getMessage());
			} finally {
				try {
					cursor.close();
				} catch (Exception e) {
					Utility.zlogE(TAG, "Database error.", e);
				}catch (OutOfMemoryError o) {
					Utility.zlogE (TAG,o.getMessage());
				}

			}

			// The flag is cleared so the new session's time offset has to be set again.
			session.sessionId = sessionId;
			session.timeOffsetSet = false;
			return sessionId;
		} else {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				Utility.zlogE(TAG, "Database error.", e);
			}catch (OutOfMemoryError o) {
				Utility.zlogE (TAG,o.getMessage());
			}
		}

		return -1;
	}

	/**
	 * Reads the visitor id from the parameter db table
	 * 
	 * @return the visitor id, or null on error
	 */
	public Long getVisitorId() {
		Long visitorId = null;
		try {
			visitorId = paramHelper.getVisitorId();
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return visitorId;
	}

	/**
	 * Gets the row idx of a newly inserted default row for parameters
	 * 
	 * @return the ID of created row
	 */
	public long getParamRowId() {
		long rowId = -1;
		try {
			rowId = paramHelper.insertDefaultRow();
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return rowId;
	}

	/**
	 * Stores the given visitor id and marks the new visitor as not yet sent
	 * 
	 * @param visitorId the visitor id to store
	 * @return if the visitor id was stored
	 */
	public boolean setVisitorId(long visitorId) {
		// The flag is cleared before the write and stays cleared even if storing fails.
		AdkSettings.getInstance().setNewVisitorSent(false);
		boolean stored = false;
		try {
			stored = paramHelper.updateVisitorId(visitorId);
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		return stored;
	}

	/**
	 * Closes access to opened database
	 */
	public void reset() {
		try {
			if (eventHelper != null) {
				eventHelper.close();
				eventHelper = null;
			}

		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}

		// paramHelper
		try {
			if (paramHelper != null) {
				paramHelper.close();
				paramHelper = null;
			}
		} catch (Exception e) {
			Utility.zlogE(TAG, "Database error.", e);
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
		}
		// The next getInstance builds fresh helpers, and until then getExistingInstance returns
		// null.
		instance = null;
	}

	public boolean updateTimeSyncInformation(Session session) {
		try {
			// The old text is rebuilt from the previous offset and flag so it matches the stored
			// rows exactly. For example, with startTime 1000 and previousTimeOffset 50 it gives
			// "&tv=1050&ts=1050...".
			String oldParams = buildTimeSyncParams(session.startTime + session.previousTimeOffset, session.previousUseTransmissionTime);
			String newParams = buildTimeSyncParams(session.startTime + session.timeOffset, session.useTransmissionTime);
			return eventHelper.updateObcv(session.sessionId, oldParams, newParams);
		} catch (Exception e) {
			Utility.zlogE(TAG, "updateTimeSyncInformations failed: ", e);
			return false;
		}catch (OutOfMemoryError o) {
			Utility.zlogE (TAG,o.getMessage());
			return false;
		}
	}

	/**
	 * return a string with tv and ts set to the session time. If useTransmission is set, "currentTime__tsNow__"
	 * is appended after the ts value.
	 * 
	 * @param sessionTime (in millis)
	 * @param useTransmission boolean
	 * @return string with ts and tv set
	 */
	private String buildTimeSyncParams(long sessionTime, boolean useTransmission) {
		// For example, 1050 with useTransmission true gives
		// "&tv=1050&ts=1050currentTime__tsNow__&". The trailing "&" ends the ts value, so a longer
		// number sharing the same prefix does not match.
		StringBuilder params = new StringBuilder();
		params.append("&tv=");
		params.append(sessionTime);
		params.append("&ts=");
		params.append(sessionTime);
		if (useTransmission) {
			params.append("currentTime");
			params.append("__tsNow__");
		}
		params.append("&");
		return params.toString();
	}

}
