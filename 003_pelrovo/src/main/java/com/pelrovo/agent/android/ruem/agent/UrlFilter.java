package com.pelrovo.agent.android.ruem.agent;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * URLs can be scrubbed before they are sent back, for example to remove
 * personal data or session ids from them. The following options are
 * available: 1. no url 2. full url 3. server name 4. file name 5.
 * server + file
 * 
 * The application can also choose different options for ALL URLs, or be
 * fine-grained by choosing different configuration for each regex pattern
 * match.
 * 
 * If there are none matching, the final url is sent.
 */
public class UrlFilter {
	/**
	 * getValue gives 0 to 4 for the real types and -1 for UNKNOWN.
	 */
	public enum FilterType {
        ALL(0), 
        SERVER(1), 
        FILE(2), 
        SERVER_PLUS_FILE(3), 
        NONE(4), 
        UNKNOWN(-1);

		private int type;

		FilterType(int type) {
			this.type = type;
		}

		public int getValue() {
			return type;
		}

		public static FilterType fromString(String type) {
			FilterType ret = null;

			if (null != type) {
				// Locale.US keeps the lower-casing independent of the device locale.
				type = type.toLowerCase(Locale.US);
			} else {
				ret = FilterType.UNKNOWN;
			}

			if (null != type) {
				if ("all".equals(type)) {
					ret = FilterType.ALL;
				} else if ("server".equals(type)) {
					ret = FilterType.SERVER;
				} else if ("file".equals(type)) {
					ret = FilterType.FILE;
				} else if ("server+file".equals(type)) {
					ret = FilterType.SERVER_PLUS_FILE;
				} else if ("none".equals(type)) {
					ret = FilterType.NONE;
				} else {
					ret = FilterType.UNKNOWN;
				}
			}

			// Never null: a null or unrecognised string gives UNKNOWN.
			return ret;
		}
	}

	protected FilterType type;
	protected String expression;
	protected Pattern pattern;

	public UrlFilter(String expression, FilterType type) {
		// No blank expressions
		if (null == expression || 0 == expression.length()
				|| null == type || FilterType.UNKNOWN == type) {
			throw new IllegalArgumentException(String.format(
					"Invalid filter expression ('%s') and/or type ('%s')",
					expression, type));
		}
		
		this.expression = expression;
		this.type = type;
		// "^$" only matches an empty string. A filter whose expression fails to compile keeps this
		// pattern and so matches only empty descriptions.
		this.pattern = Pattern.compile("^$");	// Default pattern
	}

	public void setPattern(Pattern p) {
		// Null is ignored and the current pattern is kept.
		if (null == p) { return; }
		this.pattern = p;
	}

	public String getExpression() {
		return this.expression;
	}
	
	public Pattern getPattern() {
		return this.pattern;
	}

	public FilterType getType() {
		return type;
	}
}
