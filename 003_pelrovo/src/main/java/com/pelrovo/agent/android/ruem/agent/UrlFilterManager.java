package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.agent.util.Utility;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * run() is called synchronously from init, not on a separate thread.
 */
public class UrlFilterManager implements Runnable {
	private static final String LOGTAG = Constants.LOG_PREFIX + UrlFilterManager.class.getSimpleName();

	// the agent hands on the properties with the first letter of each key lower-cased (UrlFilter.0.UrlName in the file)
	protected static final String URL_FILTER_PREFIX = "urlFilter.";
	protected static final String URL_NAME_KEY = "UrlName";
	protected static final String FILTER_KEY = "Filter";

	protected static UrlFilterManager instance;

	protected List<UrlFilter> filters = new ArrayList<>();
	protected volatile Properties properties = null;

	/**
	 * Initialize the singleton, this needs to be called before using the filter
	 */
	public static void init(Properties p) {
		if (null == p) { return; }

		String firstFilterExpr = p.getProperty(URL_FILTER_PREFIX
				+ "0"
				+ "."
				+ URL_NAME_KEY);

		// An instance is only built when urlFilter.0.UrlName is non-empty. Otherwise an earlier
		// instance stays, or getInstance() returns null.
		if (null != firstFilterExpr && 0 < firstFilterExpr.length()) {
			if (Constants.DEBUG) {
				Utility.zlogD(LOGTAG, String.format(
						"First filter expression is '%s', initializing",
						firstFilterExpr));
			}
			// Each successful init replaces the previous instance and its filters.
			instance = new UrlFilterManager();

			instance.properties = p;
			instance.run();
		}
	}

	/**
	 * Retrieve the singleton instance
	 */
	public static UrlFilterManager getInstance() {
		return instance;
	}

	@Override
	public void run() {
		String filterExpr = null;
		UrlFilter.FilterType filterType = UrlFilter.FilterType.UNKNOWN;
		int filterIndex = 0;

		// Indices are read consecutively from 0 and stop at the first missing or empty UrlName.
		// With indices 0, 1 and 3, index 3 is never read. fromString never returns null, so only
		// the expression ends the loop.
		do {
			// Build the property name for the next filter
			// e.g. UrlFilter.0.UrlName
			String propName = URL_FILTER_PREFIX + filterIndex + "."
					+ URL_NAME_KEY;

			if (Constants.DEBUG) {
				Utility.zlogD(LOGTAG, String.format("Getting property '%s'",
						propName));
			}

			filterExpr = this.properties.getProperty(propName);

			if (null != filterExpr && 0 < filterExpr.length()) {
				if (Constants.DEBUG) {
					Utility.zlogD(LOGTAG, String.format(Locale.getDefault(),
							"Filter expression %d is '%s'", filterIndex,
							filterExpr));
				}

				filterType = UrlFilter.FilterType.fromString(this.properties
						.getProperty(URL_FILTER_PREFIX + filterIndex + "."
								+ FILTER_KEY));
				if (Constants.DEBUG) {
					Utility.zlogD(LOGTAG, "Filter type is "
							+ filterType);
				}

				try {
					// An invalid or unknown type makes the constructor throw. The filter is
					// skipped, but the index still advances, so later filters still load.
					this.filters.add(new UrlFilter(filterExpr, filterType));
				} catch (Exception e) {
					Utility.zlogE(LOGTAG, String.format(
							"Can't add '%s' filter: %s", filterExpr,
							e.toString()));
				}

				filterIndex++;
			}
		} while (null != filterExpr && null != filterType
				&& 0 < filterExpr.length());

		// Now that we've got all the filter expressions let's compile them
		for (UrlFilter filter : this.filters) {
			try {
				if (Constants.DEBUG) {
					Utility.zlogD(
							LOGTAG,
							String.format(
									"Compiling/Setting filter pattern using '%s'",
									filter.getExpression()));
				}

				filter.setPattern(Pattern.compile(filter.getExpression()));
			} catch (PatternSyntaxException pse) {
				Utility.zlogE(LOGTAG, String.format(
						"Can't compile regex pattern from '%s'",
						filter.getExpression()));
			}
		}
	}

	/**
	 * Return the number of filters configured
	 */
	public int getFilterCount() {
		return this.filters.size();
	}

	/**
	 * Return the rightmost part of the url after the last "/", for example
	 * a file part /forward/slash would return slash as the file portion.
	 */
	protected String getUrlFileName(URL u) {
		String filePart = Utility.trimWebRequest(u.getFile());

		if (null != filePart && filePart.contains("/")) {
			// For example, "/forward/slash" gives "slash", and a trailing "/" gives "".
			filePart = filePart.substring(filePart.lastIndexOf("/") + 1);
		} else if (null == filePart) {
			filePart = "";
		}

		return filePart;
	}

	/**
	 * Run the provided request string and url through the filter collection and
	 * take the action defined for the first matching filter.
	 */
	public String filterUrl(String reqDesc, URL u) {
		// Filters are tried in index order and the first match wins. find() accepts a partial
		// match. With no filters, reqDesc is returned unchanged.
		String reqDescOut = reqDesc;
		UrlFilter webReqUrlFilter = null;
		Matcher matcher = null;
		boolean matchFound = false;

		if (0 < filters.size()) {
			try {
				if (Constants.DEBUG) {
					Utility.zlogD(LOGTAG, String.format(
							"Looking for matching filter using '%s'",
							reqDesc));
				}
				for (int i = 0; i < filters.size(); i++) {					
					webReqUrlFilter = filters.get(i);

					// If we have a pattern, add it to the matcher
					// 	try and match requestDesc to find a matching filter
					matcher = webReqUrlFilter.getPattern().matcher(reqDesc);
					if (matcher.find()) {

						matchFound = true;
						if (Constants.DEBUG) {
							Utility.zlogD(LOGTAG, String.format("Matched reqDesc " +
									"'%s' against filter expression '%s'",
									reqDesc,
									webReqUrlFilter.getExpression()));
						}
						
						// Once we find a match, we assign the filtered result
						
						if (webReqUrlFilter.getType() == UrlFilter.FilterType.ALL) {
							// everything has already been set
						} else if (webReqUrlFilter.getType() == UrlFilter.FilterType.SERVER) {
							// If u is null this throws before assigning, and the catch returns
							// reqDesc unchanged.
							reqDescOut = u.getHost();
						} else if (webReqUrlFilter.getType() == UrlFilter.FilterType.FILE) {
							reqDescOut = getUrlFileName(u);
						} else if (webReqUrlFilter.getType() == UrlFilter.FilterType.SERVER_PLUS_FILE) {
							// For example, host example.com with file name y.js gives
							// "example.com/y.js".
							reqDescOut = u.getHost() + "/" + getUrlFileName(u);
						} else if (webReqUrlFilter.getType() == UrlFilter.FilterType.NONE) {
							// NONE returns null, so callers must accept a null description.
							reqDescOut = null;
						}

						break;
					}
				}

				if (Constants.DEBUG) {
					if (null == matcher) {
						Utility.zlogD(LOGTAG, "Matcher is null. Filter count is " + this.filters.size());
					} else if (!matchFound) {
						Utility.zlogD(LOGTAG, "No matching filter found. Filter count is " + this.filters.size());
					} else {
						Utility.zlogD(LOGTAG, String.format("Returning '%s' based on filter type %s",
								reqDescOut, webReqUrlFilter.getType()));
					}
				}
			} catch (Exception e) {
				// There is no matching input in request description matching regex pattern
				// toss the runtime exception and return reqDescOut
				Utility.zlogE(LOGTAG, "Error when checking for pattern match: " + e.toString(), e);
			}	
		}
		return reqDescOut;
	}
}
