/*
 * Records one intercepted network request, either an HTTP call from one of several client stacks
 * or a raw socket session, and turns it into a reported segment. The caller feeds each phase event
 * (pre-execution, success, error, finalize) to onRequestEvent, which fills the shared start and
 * end times, headers, error data and per-operation socket timings held in the fields.
 * setWebRequestTag reconciles the request's tag with its owning action, and finishRequest builds a
 * web-request or socket segment from the stored state, hands it to AgentCore, then closes or
 * cancels the action. socketMode should be set before events arrive, since it decides which fields
 * each event updates.
 */
package com.pelrovo.agent.android.ruem.callback;

import android.text.TextUtils;

import com.pelrovo.agent.android.ruem.agent.BaseAction;
import com.pelrovo.agent.android.ruem.agent.AgentCore;
import com.pelrovo.agent.android.ruem.agent.Constants;
import com.pelrovo.agent.android.ruem.agent.EventSegment;
import com.pelrovo.agent.android.ruem.agent.ExceptionInfo;
import com.pelrovo.agent.android.ruem.agent.RequestTag;
import com.pelrovo.agent.android.ruem.agent.SocketBean;
import com.pelrovo.agent.android.ruem.agent.TimingInfo;
import com.pelrovo.agent.android.ruem.agent.WebRequestSegment;
import com.pelrovo.agent.android.ruem.agent.session.Session;
import com.pelrovo.agent.android.ruem.agent.util.Utility;
import com.pelrovo.agent.android.ruem.callback.AgentConstants.NetworkOperation;
import com.pelrovo.agent.android.ruem.util.AgentUtils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Mutable per-request state with no synchronization of its own; the static helpers beside it build
 * display names from Apache HttpClient requests.
 */
final class WebRequestCallback
{

	private static final String LOG_TAG = Constants.LOG_PREFIX + WebRequestCallback.class.getSimpleName();

	/**
	 * Result of describeUri: the bare host name plus a trimmed description of the whole target, or
	 * "-" parts when they cannot be derived.
	 */
	static class CallbackUriDesc
	{
		String host;
		String desc;
	}

	/**
	 * Display name for a non-user action, set from the first known server, e.g.
	 * "WebRequest(example.com)"; finishRequest renames the action to it.
	 */
	String						requestName;
	/**
	 * Set by an error, finalize or completion event; POST_EXEC_ERR reads it to decide whether an
	 * end time may be cleared again.
	 */
	boolean						reqFinished;
	private boolean				isSecure;

	/**
	 * Session time of the first pre-execution event; a value of zero or less means the request has
	 * not started yet.
	 */
	long						startTime;
	private long						endTime;
	private String						server;
	private String						requestId;
	private long						responseTime;
	private JSONObject					requestHeaders;
	private String						domain;
	private String						remoteAddress;
	private String						remotePort;
	private JSONObject					responseHeaders;
	private EventSegment				lastEvent;
	/**
	 * Not read or written by the methods of this class.
	 */
	BaseRequestState					lastParam;
	BaseAction								action;
	RequestTag							webRequestTag;
	private String						reason;
	private int                         errorCode;
	private String						errorResponse;
	private String						browserTtGuid;
	private String						transactionName;
	private String						applicationId;
	private String						licenseKey;
	private Float						applicationTime;
	private String						agentType;
	private boolean                     socketMode = false;
	private TimingInfo                  connectTiming = new TimingInfo();
	private TimingInfo                  dnsTiming = new TimingInfo();
	/**
	 * Socket mode only: one entry per read or write, opened on PRE_EXEC and closed by the matching
	 * success or error event, which always edits the last entry.
	 */
	public List<TimingInfo>             readTimings = new ArrayList<TimingInfo>();
	public List<TimingInfo>             writeTimings = new ArrayList<TimingInfo>();
	private List<ExceptionInfo>         exceptions = new ArrayList<ExceptionInfo>();
	/**
	 * Wall-clock time of the most recent read or readLine PRE_EXEC; it becomes the start of the
	 * read entry closed next.
	 */
	public long lastReadTime;
	/**
	 * Byte count used for a readLine that ends with an error, instead of the event's own count.
	 */
	long                                lastReadLine=0;

	public boolean isSocketMode() {
		return socketMode;
	}

	public void setSocketMode(boolean socketMode) {
		this.socketMode = socketMode;
	}

	private static String buildAuthority(HttpRequest httpReq, HttpHost host)
	{
		if (host != null)
		{
			return host.toString();
		}
		else if (httpReq instanceof HttpUriRequest)
		{
			URI uri = ((HttpUriRequest) httpReq).getURI();
			if (uri == null || uri.getAuthority() == null)
			{
				return null;
			}
			else
			{
				String scheme = uri.getScheme();
				if (scheme == null)
				{
					scheme = "http";
				}
				return scheme + ":" + "/" + "/" + uri.getAuthority();
			}
		}
		else
		{
			return null;
		}
	}

	private static String extractPath(HttpRequest httpReq)
	{
		if (httpReq instanceof HttpUriRequest)
		{
			URI uri = ((HttpUriRequest) httpReq).getURI();
			if (uri == null)
			{
				return null;
			}
			else if (uri.getPath() == null)
			{
				// A URI with an authority but no path is treated as the root.
				return (uri.getAuthority() != null) ? "/" : null;
			}
			else if (! uri.getPath().startsWith("/"))
			{
				return (uri.getPath().length() == 0) ? "/" : null;
			}
			else
			{
				String uriStr = uri.getPath();
				if (uri.getQuery() != null)
				{
					uriStr += "?" + uri.getQuery();
				}
				if (uri.getFragment() != null)
				{
					uriStr += "#" + uri.getFragment();
				}
				return uriStr;
			}
		}
		else if (httpReq instanceof HttpEntityEnclosingRequest)
		{
			RequestLine reqLine = httpReq.getRequestLine();
			if (reqLine == null)
			{
				return null;
			}
			else
			{
				String uriStr = reqLine.getUri();
				if (uriStr == null)
				{
					return null;
				}
				else if (uriStr.startsWith("/"))
				{
					return uriStr;
				}
				else
				{
					int index = uriStr.indexOf("://");
					if (index < 0)
					{
						return null;
					}
					else
					{
						int indexSlash = uriStr.indexOf("/", index + 3);
						if (indexSlash < 0)
						{
							return null;
						}
						else
						{
							return uriStr.substring(indexSlash);
						}
					}
				}
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Combines authority and path, and marks the request invalid when either is null or the two do
	 * not form a parseable URI.
	 */
	static CallbackUriDesc describeUri(HttpRequest httpReq, HttpHost host)
	{
		String authority = buildAuthority(httpReq, host);
		String path = extractPath(httpReq);

		boolean invalidRequest = (authority == null || path == null);
		if (! invalidRequest)
		{
			try
			{
				// Constructed only to test the syntax; the parsed value is not used.
				URI uri = new URI(authority + path);
			}
			catch (URISyntaxException uriExc)
			{
				invalidRequest = true;
			}
		}

		CallbackUriDesc cbURIDesc = new CallbackUriDesc();
		if (authority == null)
		{
			cbURIDesc.host = "-";
		}
		else
		{
			int indexStart = authority.indexOf("@");
			if (indexStart >= 0)
			{
				indexStart += 1;
			}
			else
			{
				indexStart = authority.indexOf("://");
				if (indexStart >= 0)
				{
					indexStart += 3;
				}
				else
				{
					indexStart = 0;
				}
			}

			int indexEnd = authority.indexOf(":", indexStart);
			if (indexEnd < 0)
			{
				indexEnd = authority.length();
			}

			cbURIDesc.host = authority.substring(indexStart, indexEnd);
		}

		if (! invalidRequest)
		{
			cbURIDesc.desc = Utility.trimWebRequest(authority + path);
		}
		else
		{
			if (authority == null)
			{
				authority = "-";
			}
			if (path == null)
			{
				path = "-";
			}
			// Invalid requests keep both parts, separated by a space, with "-" for a missing one,
			// e.g. "- /a" when only the path is known.
			cbURIDesc.desc = Utility.trimWebRequest(authority + " " + path);
		}

		return cbURIDesc;
	}

	/**
	 * finishRequest and reportFailure compare action names against this format, so the two must
	 * stay in step.
	 */
	static String buildRequestName(String serverStr)
	{
		return "WebRequest(" + serverStr + ")";
	}

	/**
	 * Called once per phase event of the request. It first copies details carried by the event
	 * into the fields, then updates timing according to the phase. Later events overwrite headers,
	 * reason and error data, except where the event carries the sentinel -1 response time or 0
	 * error code.
	 */
	void onRequestEvent(BaseRequestState param)
	{
		if (! socketMode)
		{
			// The server and secure flag are taken from the first event that supplies a server;
			// user actions keep their own name.
			if (server == null)
			{
				server = param.getServer();
				isSecure = param.isSecure();
				if (server != null && action != null && ! action.isUserAction())
				{
					requestName = buildRequestName(server);
				}
			}

			if (Constants.DEBUG)
			{
				String tag = param.getRequestMethod() + "/" + param.operation + "/" + String.valueOf(param.phase);
				Utility.zlogD(LOG_TAG, tag);
			}

			// Headers and error body are kept only while the matching AgentCore switch is on at
			// the time of the event.
			if (param.requestJson != null)
			{
				boolean requestHeaderSwitch = AgentCore.httpHeaderSwitch.get();
				if (requestHeaderSwitch)
				{
					requestHeaders = param.requestJson;
				}

			}

			if (param.responseJson!=null)
			{
				boolean responseHeaderSwitch = AgentCore.httpResponseHeaderSwitch.get();
				if (responseHeaderSwitch)
				{
					responseHeaders = param.responseJson;
				}
			}

			if (param.responseTime!=-1)
			{
				responseTime = param.responseTime;
			}
			if (param.reason!=null){
				reason = param.reason;
			}
			if (param.responseData!=null)
			{
				boolean errorResponseSwitch = AgentCore.httpErrorResponseSwitch.get();
				if (errorResponseSwitch)
				{
					errorResponse = param.responseData;
				}
			}
			if (param.errorCode!=0){
				errorCode = param.errorCode;
			}

			// read the agent data carried in the response cookie
			parseResponseCookie(param.responseJson);
		}
		else
		{
			if (param instanceof SocketRequestState)
			{
				// Socket mode records the peer of the connected socket; InetAddress.getHostName
				// may perform a reverse lookup.
				Socket socket = ((SocketRequestState) param).socket;
				InetAddress inetAddress = socket.getInetAddress();
				if (inetAddress != null)
				{
					remoteAddress = inetAddress.getHostAddress();
					domain = inetAddress.getHostName();
					remotePort = socket.getPort() + "";
				}
			}
		}

		switch (param.phase)
		{
			case PRE_EXEC:
				if(socketMode)
				{
					// The first socket event of any kind fixes the start time; reads and writes
					// each open a new timing entry.
					if (startTime <= 0L)
					{
						startTime = Session.getSession().getCurrentTime();

					}
					if (param.operation.equals(NetworkOperation.write))
					{
						TimingInfo bean =new TimingInfo();
						bean.setStartTime(System.currentTimeMillis());
						writeTimings.add(bean);
					}
					else if(param.operation.equals(NetworkOperation.read)|| param.operation.equals(NetworkOperation.readLine))
					{
						TimingInfo bean =new TimingInfo();
						// Read start is also kept in lastReadTime, because the closing event
						// resets the entry's start from it.
						lastReadTime=System.currentTimeMillis();
						bean.setStartTime(System.currentTimeMillis());
						readTimings.add(bean);

					}
					else if(param.operation.equals(NetworkOperation.connect))
					{
						// on the first connect, derive connect and DNS timings from the recorded durations
						if(SocketBean.enabled)
						{
							// SocketBean holds static, one-shot values: the flag is cleared so
							// only the first connect seen uses them. With sessionEndTime 10000 and
							// timeoutMillis 300 the connect span is 9700 to 10001, and the DNS
							// span starts at 10000 minus sessionStartTime and ends at 10000.
							SocketBean.enabled = false;
							if(SocketBean.sessionEndTime <=0)
								SocketBean.sessionEndTime = System.currentTimeMillis();
							if(connectTiming != null)
							{
								connectTiming.setStartTime(SocketBean.sessionEndTime - SocketBean.timeoutMillis);
								connectTiming.setEndTime(SocketBean.sessionEndTime + 1);
							}
							if(dnsTiming != null)
							{
								dnsTiming.setStartTime(SocketBean.sessionEndTime - SocketBean.sessionStartTime);
								dnsTiming.setEndTime(SocketBean.sessionEndTime);
							}

						}
					}


				}
				else
				{
					// Only the first pre-execution event starts the request and assigns a random
					// request id; its headers are read from whichever client type produced the
					// event and replace any copied above.
					if (startTime <= 0L)
					{

						startTime = Session.getSession().getCurrentTime();
						requestId = UUID.randomUUID().toString();
						if(param instanceof HttpRequestState)
						{
							requestHeaders = AgentUtils.requestHeadersToJson(((HttpRequestState)param).getRequest());
						}
						if(param instanceof OkHttpRequestState)
						{
							requestHeaders=OkHttpInterceptor2.collectHttpRequestHeader(param);
						}
						if(param instanceof OkHttp3RequestState)
						{
							requestHeaders=OkCallback.collectHttpRequestHeader(param);
						}
						if(param instanceof HttpUrlConnectionState)
						{
							// For secure URL connections headers are read only at the
							// getOutputStream step; plain connections read them on the first
							// event.
							if(param.isSecure())
							{
								if(param.operation.equals(NetworkOperation.getOutputStream) )
								{
									requestHeaders=AgentUtils.connectionRequestHeadersToJson(((HttpUrlConnectionState)param).connection);
								}
							}
							else {
								requestHeaders=AgentUtils.connectionRequestHeadersToJson(((HttpUrlConnectionState)param).connection);

							}
						}

					}
				}

				break;
			case POST_EXEC_ERR:
				if(socketMode)
				{
					// Every socket error is kept in the exception list, then the open read or
					// write entry is closed as on success.
					ExceptionInfo exception =new ExceptionInfo();
					exception.setExceptionName(param.exceptionName);
					exception.setStackTrace(param.stackTrace);
					exception.setType(param.type);
					exceptions.add(exception);
					if (param.operation.equals(NetworkOperation.write))
					{
						// With no open entry, a write still gets an entry that has an end time and
						// byte count but no start time.
						if(writeTimings.size() > 0)
							{
							TimingInfo bean = writeTimings.get(writeTimings.size() - 1);
							bean.setEndTime(System.currentTimeMillis());
							bean.setBytesSent(param.sentBytes);
							writeTimings.set(writeTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();
							bean.setBytesSent(param.sentBytes);
							bean.setEndTime(System.currentTimeMillis());
							writeTimings.add(bean);
						}

					}
					else if(param.operation.equals(NetworkOperation.read))
					{


						if(readTimings.size() > 0)
						{
							TimingInfo bean = readTimings.get(readTimings.size() - 1);
							// The entry's start is reset from lastReadTime; with a positive byte
							// count, an entry whose start is still zero or less is dropped, and
							// otherwise it is written back. The entry is edited in place either
							// way.
							bean.setStartTime(lastReadTime);

							bean.setEndTime(System.currentTimeMillis());
							bean.setBytesReceived(param.sentBytes);
							if(bean.getBytesReceived() > 0)
								if(readTimings.get(readTimings.size()-1).getStartTime()<=0)
									readTimings.remove(readTimings.size()-1);
								else
									readTimings.set(readTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();

							bean.setStartTime(lastReadTime);
							bean.setBytesReceived(param.sentBytes);
							bean.setEndTime(System.currentTimeMillis());
							// A new entry is added only when both a start time and a positive byte
							// count are known.
							if(bean.getStartTime()>0 && bean.getBytesReceived()>0)
							readTimings.add(bean);
						}
					}
					else if(param.operation.equals(NetworkOperation.readLine))
					{
						if(readTimings.size() > 0)
						{
							TimingInfo bean = readTimings.get(readTimings.size() - 1);
							bean.setStartTime(lastReadTime);
							bean.setEndTime(System.currentTimeMillis());
							// The error case of readLine uses lastReadLine as the byte count.
							bean.setBytesReceived(lastReadLine);
							if(bean.getBytesReceived() > 0)
								if(readTimings.get(readTimings.size()-1).getStartTime()<=0)
									readTimings.remove(readTimings.size()-1);
								else
									readTimings.set(readTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();
							bean.setStartTime(lastReadTime);
							bean.setBytesReceived(lastReadLine);
							bean.setEndTime(System.currentTimeMillis());
							if(bean.getStartTime()>0 && bean.getBytesReceived()>0)
								readTimings.add(bean);
						}
					}
					else if(param.operation.equals(NetworkOperation.dns))
					{
						// A DNS error closes the DNS span at the current wall-clock time.
						dnsTiming.setEndTime(System.currentTimeMillis());
					}
					endTime = Session.getSession().getCurrentTime();


				}
				else
				{
					// For a failing getOutputStream after an end time was already set, the end
					// time is cleared to zero; if the request had already been marked finished by
					// an earlier event, the following check sets it again. Any other error
					// finishes the request and stamps the end time.
					if(param.operation==NetworkOperation.getOutputStream && endTime>0 )
					{
						endTime=0;
					}
					else
					{
						reqFinished = true;
						endTime = Session.getSession().getCurrentTime();
					}
					if(reqFinished)
					    endTime = Session.getSession().getCurrentTime();
				}
				break;

			case POST_EXEC_OK:
				if(socketMode)
				{
					//socket read and write
					if (param.operation.equals(NetworkOperation.write))
					{
						// Success closes the last open write or read entry the same way the error
						// path does, and then moves the session end time forward.
						if(writeTimings.size() > 0)
						{
							TimingInfo bean = writeTimings.get(writeTimings.size() - 1);
							bean.setEndTime(System.currentTimeMillis());
							bean.setBytesSent(param.sentBytes);
							writeTimings.set(writeTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();
							bean.setBytesSent(param.sentBytes);
							bean.setEndTime(System.currentTimeMillis());
							writeTimings.add(bean);
						}

					}
					else if(param.operation.equals(NetworkOperation.read))
					{
						if(readTimings.size() > 0)
						{
							TimingInfo bean = readTimings.get(readTimings.size() - 1);
							bean.setStartTime(lastReadTime);
							bean.setEndTime(System.currentTimeMillis());
							bean.setBytesReceived(param.sentBytes);
							if(bean.getBytesReceived() > 0)
								if(readTimings.get(readTimings.size()-1).getStartTime()<=0)
									readTimings.remove(readTimings.size()-1);
								else
									readTimings.set(readTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();
							bean.setBytesReceived(param.sentBytes);
							bean.setStartTime(lastReadTime);
							bean.setEndTime(System.currentTimeMillis());
							if(bean.getStartTime()>0 && bean.getBytesReceived()>0)
								readTimings.add(bean);

						}
					}
					else if(param.operation.equals(NetworkOperation.readLine))
					{
						if(readTimings.size() > 0)
						{
							TimingInfo bean = readTimings.get(readTimings.size() - 1);
							bean.setStartTime(lastReadTime);
							bean.setEndTime(System.currentTimeMillis());
							bean.setBytesReceived(param.sentBytes);
							if(bean.getBytesReceived() > 0)
								if(readTimings.get(readTimings.size()-1).getStartTime()<=0)
									readTimings.remove(readTimings.size()-1);
								else
									readTimings.set(readTimings.size() - 1, bean);
						}
						else
						{
							TimingInfo bean = new TimingInfo();
							bean.setStartTime(lastReadTime);
							bean.setBytesReceived(param.sentBytes);
							bean.setEndTime(System.currentTimeMillis());
							if(bean.getStartTime()>0 && bean.getBytesReceived()>0)
								readTimings.add(bean);
						}
					}
					endTime = Session.getSession().getCurrentTime();
				}
				else
				{
					// A successful getOutputStream always refreshes the end time; other successes
					// copy the finalize permission into reqFinished and set the end time only
					// once, so the first completion time is kept.
					if (param.operation==NetworkOperation.getOutputStream){
						endTime = Session.getSession().getCurrentTime();
					}else {
						reqFinished = param.canFinalize;

						if (endTime <= 0L)
						{
							endTime = Session.getSession().getCurrentTime();
						}
					}
				}
				break;

			// Finalization marks the event and the request as finished. An existing end time is
			// kept for HTTP but refreshed for sockets.
			case POST_EXEC_FINALIZE:
				param.canFinalize = true;
				reqFinished = true;
				if (endTime <= 0L){
					endTime = Session.getSession().getCurrentTime();
				}else
				{
					if(socketMode)
					{
						endTime = Session.getSession().getCurrentTime();
					}
				}
				break;

			default:
				break;
		}
	}
	/**
	 * Expects Set-Cookie entries joined by "&&"; within the entry holding the agent cookie, ";"
	 * separates attributes, and the cookie value holds "key:value" pairs joined by "||". Only the
	 * part after the first colon of each pair is kept, e.g. "applicationTime:12.5" gives 12.5.
	 */
	private void parseResponseCookie(JSONObject response){
		//has init,do not parse the cookie
		if(AgentCore.started.get())
		{
			return;
		}
		if (response==null){
			return;
		}
		String set_cookie = response.optString("Set-Cookie");
		if(!TextUtils.isEmpty(set_cookie))
		{
	 			if (set_cookie.contains("PELROVO_AI")){
					String[] split = set_cookie.split("&&");

					if (split!=null)
					{
						for(String cookieItem:split)
						{
						if (cookieItem.contains("PELROVO_AI"))
						{
							String[] valueItems = cookieItem.split(";");
							if (valueItems!=null)
							{
								for(String valueItem:valueItems)
								{
									if(valueItem.contains("PELROVO_AI"))
									{
									    // The value is taken as the text that follows the length
									    // of the cookie name plus "=".
									    String substring = valueItem.substring("PELROVO_AI=".length(), valueItem.length());
									    if(!TextUtils.isEmpty(substring))
									    {
											String[] pairs = substring.split("\\|\\|");
											if(pairs!=null){
												for(String pair:pairs)
												{
													// Pairs without a colon are skipped; a key name is
													// matched by substring, so one pair can set more
													// than one field.
													if (pair.split(":").length < 2)
														continue;
													if (pair.contains("ttGuid"))
													{
														browserTtGuid = pair.split(":")[1];
													}
													if (pair.contains("applicationID"))
													{
														applicationId = pair.split(":")[1];
													}
													if (pair.contains("licenseKey"))
													{
														String browserKeyInCookie = pair.split(":")[1];
														// A trailing double quote is removed from the
														// license key.
														if(!TextUtils.isEmpty(browserKeyInCookie)&&browserKeyInCookie.endsWith("\"")){
														     licenseKey = browserKeyInCookie.substring(0, browserKeyInCookie.length()-1);
														}else
														{

															licenseKey = browserKeyInCookie;
														}
													}
													if (pair.contains("transactionName"))
													{
														transactionName = pair.split(":")[1];
													}
													if (pair.contains("applicationTime"))
													{
														try
														{
															applicationTime = Float.parseFloat(pair.split(":")[1]);
														}
														catch (NumberFormatException e)
														{
															e.printStackTrace();
															Utility.zlogE(LOG_TAG, "time float parse failed");
														}
													}
													// The language marker is set for every pair that has
													// a colon, whichever keys are present.
													agentType="java";
												}
											}
									    }
									}
								}
							}
						}
					}
				}



	 			}
	 			else
	 			{
					Utility.zlogD(LOG_TAG, "response header doesn't contain PELROVO_AI field");
	 			}

		}else
		{
			Utility.zlogD(LOG_TAG, "response header doesn't contain set-cookie field");
		}
	}
	/**
	 * Status codes above zero are errors when not 200, so 204 is reported as "ResponseCode" 204;
	 * zero or less reports "NoResponseCode" with the reason as extra info. The action must not be
	 * null.
	 */
	private void reportResponseCode(BaseRequestState param){
		if (param.statusCode > 0)
		{
			if (param.statusCode != HttpURLConnection.HTTP_OK)
			{
				action.reportError("ResponseCode", param.statusCode);
			}
		}
		else
		{
			action.reportError("NoResponseCode", 0);
			if (param.reason != null)
			{
				action.reportInfo(param.reason);
			}
		}
	}
	/**
	 * For an action still named "WebRequest(NA)" the request's URI is added as info; a state that
	 * is not an HttpRequestState makes the cast fail, which is only logged. The error carries the
	 * status code, then the reason if any.
	 */
	private void reportFailure(BaseRequestState param){
		if (action.getName().equals(buildRequestName("NA")))
		{
			try
			{
				HttpRequestState p = (HttpRequestState) param;
				action.reportInfo("URI: " + p.getDescription());
			}
			catch (Exception e)
			{
				Utility.zlogD(LOG_TAG, "Failed to report info for the failed web request", e);
			}
		}
		action.reportError("WebReqExecFailed", param.statusCode);
		if (param.reason != null)
		{
			action.reportInfo(param.reason);
		}

	}
	/**
	 * A null on either side replaces the tag outright; an identical tag changes nothing. A
	 * differing tag replaces the old one, but first the old tag is recorded as a reference on the
	 * action; if the action is automatic and the parent ids differ, the action is cancelled,
	 * detached and recorded on its parent.
	 */
	void setWebRequestTag(RequestTag reqTag)
	{
		if (webRequestTag == null || reqTag == null)
		{
			webRequestTag = reqTag;
		}
		else if (! webRequestTag.isSameTag(reqTag))
		{
			if (Constants.DEBUG)
			{
				Utility.zlogD(
						LOG_TAG,
						String.format("AutoTag %s != ManualTag %s", webRequestTag.toString(), reqTag.toString()));
			}

			if (action == null)
			{
				webRequestTag = reqTag;
			}
			else
			{
				action.addReference(webRequestTag.toString());

				if (action.isUserAction() || webRequestTag.getParentTagId().equals(reqTag.getParentTagId()))
				{
					webRequestTag = reqTag;
				}
				else
				{
					BaseAction parent = action.getParentAction();
					if (parent != null)
					{
						parent.addReference(action.getName());
					}

					action.cancel();
					action = null;
					webRequestTag = reqTag;
				}
			}
		}
	}

	/**
	 * Without a tag the segment gets an empty parent id and sequence 0. Cookie-derived fields are
	 * copied only when set, so the segment keeps its own defaults otherwise.
	 */
	private WebRequestSegment createWebRequestEvent(BaseRequestState param, String desc)
	{
		String parentUUID = "";
		int sequenceNum = 0;

		if (webRequestTag != null)
		{
			parentUUID = webRequestTag.getParentTagId();
			sequenceNum = webRequestTag.getSeqNum();
		}

		WebRequestSegment wre = new WebRequestSegment(
				parentUUID, sequenceNum, startTime, endTime, server, param.statusCode, param.reason,
				desc, param.sentBytes, param.receivedBytes);

		wre.httpMethod=param.getRequestMethod();
		wre.firstByteTime=this.responseTime;
		wre.requestHeaders=this.requestHeaders;
        wre.responseHeaders=this.responseHeaders;
        wre.requestId=this.requestId;
        wre.response=this.errorResponse;
        wre.errorCode=this.errorCode;
		if (WebRequestHooks.verboseLogging)
		{
			// Only with verbose logging is the event kept for toString.
			lastEvent = wre;
		}

		if (applicationTime!=null)
		{
			wre.serverTime = applicationTime;
		}

		if(!TextUtils.isEmpty(browserTtGuid))
		{
			wre.guid = browserTtGuid;
		}

		if (!TextUtils.isEmpty(transactionName))
		{
			wre.transactionName = transactionName;
		}

		if (!TextUtils.isEmpty(applicationId))
		{
			wre.applicationId = applicationId;
		}

		if (!TextUtils.isEmpty(licenseKey))
		{
			wre.browserKey = licenseKey;
		}

		if (!TextUtils.isEmpty(agentType))
		{
			wre.language = agentType;
		}
		return wre;
	}
	/**
	 * Builds the socket segment from the same tag rule and from the peer address and the DNS,
	 * connect, read, write and exception lists collected in socket mode.
	 */
	private SocketBean createSocketEvent(SocketRequestState param,String desc)
	{
		String parentUUID = "";
		int sequenceNum = 0;

		if (webRequestTag != null)
		{
			parentUUID = webRequestTag.getParentTagId();
			sequenceNum = webRequestTag.getSeqNum();
		}

		SocketBean wre = new SocketBean(
				server,parentUUID,sequenceNum,startTime,endTime);

		if (WebRequestHooks.verboseLogging)
		{
			lastEvent = wre;
		}
		if (!TextUtils.isEmpty(remoteAddress))
		{
			wre.setIp(remoteAddress);
		}

		if(!TextUtils.isEmpty(domain))
		{
			wre.setDomain(domain);
		}

		if (!TextUtils.isEmpty(remotePort))
		{
			wre.setPort(remotePort);
		}
		if(connectTiming != null)
			wre.setConnectTiming(connectTiming);
		if(dnsTiming != null)
			wre.setDnsTiming(dnsTiming);
		if(readTimings != null)
			wre.setReadTimings(readTimings);
		if(writeTimings != null)
			wre.setWriteTimings(writeTimings);
		if(exceptions != null)
			wre.setSocketExceptions(exceptions);
		return wre;
	}
	/**
	 * Emits the segment and then settles the action. A null description means no segment is
	 * emitted, and an automatic action is cancelled and detached instead of left.
	 */
	void finishRequest(BaseRequestState param)
	{	
		
		if (Constants.DEBUG)
		{
			String tag = "none!";
			if (webRequestTag != null)
			{
				tag = webRequestTag.toString();
			}
			Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(),
					"WRE: sT=%d eT=%d server=%s tag=%s",
					startTime, endTime, server, tag));
			Utility.zlogD(LOG_TAG, String.format(Locale.getDefault(),
					"WRE: desc=%s rc=%d msg=%s",
					param.getDescription(), param.statusCode, param.reason));
		}

		String reqDesc = null;
		// With URL filters the description is passed through the filter; a null URL or any
		// exception falls back to the raw description.
		if(AgentCore.hasUrlFilters()){
			try {
				URL url = param.getUrl();
				if(url != null) {
					reqDesc = AgentCore.filterRequestDesc(param.getDescription(), url);
				} else {
					reqDesc = param.getDescription();
				}
					
			} catch (Exception e) {
				Utility.zlogE(LOG_TAG, e.toString());
				reqDesc = param.getDescription();
			}
		} else {
			reqDesc = param.getDescription();
		}

		if (reqDesc != null)
		{
			if(param instanceof SocketRequestState)
				AgentCore.addSegment(createSocketEvent((SocketRequestState)param,reqDesc));
			else
				AgentCore.addSegment(createWebRequestEvent(param, reqDesc));

		}

		if (action != null)
		{
			// A user action takes the tag's parent id as its tag id; an automatic action uses its
			// own uuid, takes requestName when set, and is then left.
			if (action.isUserAction())
			{
				if (webRequestTag != null)
				{
					String guid = webRequestTag.getParentTagId();
					action.setTagId(guid);
				}
			}
			else
			{
				if (reqDesc != null)
				{
					String uuid = action.getUuid();
					action.setTagId(uuid);
					if (requestName != null)
					{
						action.setName(requestName);
					}
					action.leave();
				}
				else
				{
					action.cancel();
					action = null;
				}
			}
		}

	}

	/**
	 * Joins the fields with "&&" for logging. A fresh instance gives
	 * "null&&false&&false&&0&&0&&null&&NA&&NA&&NA&&NA", since a missing action contributes two
	 * "NA" parts.
	 */
	@Override
	public String toString()
	{
		final String delimiter = "&&";
		StringBuilder sb = new StringBuilder();
		sb.append(requestName).append(delimiter);
		sb.append(String.valueOf(reqFinished)).append(delimiter);
		sb.append(String.valueOf(isSecure)).append(delimiter);
		sb.append(String.valueOf(startTime)).append(delimiter);
		sb.append(String.valueOf(endTime)).append(delimiter);
		sb.append(String.valueOf(server)).append(delimiter);

		if (webRequestTag != null)
		{
			sb.append(webRequestTag.toString()).append(delimiter);
		}
		else
		{
			sb.append("NA").append(delimiter);
		}

		if (action != null)
		{
			sb.append(action.toJSON().toString()).append(delimiter).append(action.isUserAction())
					.append(delimiter);
		}
		else
		{
			sb.append("NA").append(delimiter).append("NA").append(delimiter);
		}

		if (lastEvent != null)
		{
			sb.append(lastEvent.toJSON().toString());
		}
		else
		{
			sb.append("NA");
		}

		return sb.toString();
	}
}
