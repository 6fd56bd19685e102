package org.altevo.core.utils;

import java.util.Properties;

public class PropertyUtils {
	
	private PropertyUtils() {
		
	}

	/**
	 * Returns only the given keys, under their plain names. Each key takes the first value set of
	 * prefix.key for each prefix in order, then of the plain key. A key set under none is left out.
	 */
	public static Properties getProperties(Properties properties, String[] keys, String ... prefixes) {
		Properties result = new Properties();
		for ( String key : keys ) {
			String value = null;
			for ( int i = 0; prefixes != null && value == null && i < prefixes.length; i++ ) {
				value = properties.getProperty( prefixes[i] + "." + key );
			}
			if ( value == null ) {
				value = properties.getProperty( key );
			}
			if ( value != null ) {
				result.setProperty( key, value );
			}
		}
		return result;
	}

	/**
	 * True when the key has a value that is not blank.
	 */
	public static boolean isConfigured(Properties properties, String key) {
		String value = properties.getProperty( key );
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * Throws NumberFormatException when the trimmed value is not a number.
	 */
	public static int getInt(Properties properties, String key) {
		return Integer.parseInt( properties.getProperty( key ).trim() );
	}

	public static boolean getBoolean(Properties properties, String key) {
		return Boolean.parseBoolean( properties.getProperty( key ).trim() );
	}
}
