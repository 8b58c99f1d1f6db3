package com.pelrovo.agent.android.ruem.agent;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;

/**
 * A handle for reporting data into one action. Most calls return an int whose meaning is defined
 * by the implementing class.
 */
public interface Action {
    /**
     * Set the name associated with this action
     *
     * @param action Action name to use for this action
     */
    int setActionName(String action);

    /**
     * Add a String attribute to the action.
     *
     * @param key   Key for attribute
     * @param value String value for attribute
     */
    int setStringAttribute(String key, String value);

    /**
     * Add a double attribute to the action.
     *
     * @param key   Key for attribute
     * @param value double value for attribute
     */
    int setDoubleAttribute(String key, double value);

    /**
     * Add an integer attribute to the action.
     *
     * @param key   Key for attribute
     * @param value int value for attribute
     */
    int setIntAttribute(String key, int value);

    /**
     * Report an error with the action.
     *
     * @param name       Name of the error
     * @param errorCode  Error code associated with error
     */
    int reportError(String name, int errorCode);

    /**
     * Report an error with the action.
     *
     * @param name  Name of the error
     * @param cause Execption that was thrown and caused the error
     */
    int reportError(String name, Throwable cause);

    /**
     * Associate a request with the action
     *
     * @param request HttpRequest that was made within the action
     */
    int tagRequest(HttpRequest request);

    /**
     * Associate a request with the action
     *
     * @param connection HttpUrlConnection that was made within the action
     */
    int tagRequest(HttpURLConnection connection);

    /**
     * Obtain the value of Action request tag header for use by third party libs/frameworks.
     *    Please call this method to fetch the value of action specific request tag header and inject into
     * the http request for this action
     *
     * @return String The request tag header for an action
     */
    String getRequestTagHeader();

    /**
     * Obtain the value of Action request tag for use by third party libs/frameworks.
     *    Please call this method to fetch the value of action specific request tag and inject into
     * the http request for this action
     *
     * @return String The request tag for an action
     */
    String getRequestTag();

    /**
     * Has no contract stated here, unlike leaveAction below.
     */
    int endVisit();

    /**
     * Leave the action: it ends and is reported with what was reported in it.
     */
    int leaveAction();

    /**
     * Report an event within the action.
     *
     * @param eventName Name of the event
     */
    int reportEvent(String eventName);

    /**
     * Report a value within the action.
     *
     * @param valueName Name of the value
     * @param value     the value
     */
    int reportValue(String valueName, int value);

    /**
     * Same as the int overload, but for a double. The three reportValue overloads differ only in
     * value type.
     */
    int reportValue(String valueName, double value);

    int reportValue(String valueName, String value);

    int getActionId();
}
