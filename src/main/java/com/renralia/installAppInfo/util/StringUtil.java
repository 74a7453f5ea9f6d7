package com.renralia.installAppInfo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * StringUtil
 */
public class StringUtil
{
	/** privateConstructor */
	private StringUtil() {}

	/**
	 * FileNameSuffix
	 */
	private enum FileNameSuffix
	{
		/** On */
		ON( "_on" ),

		/** Cs */
		CS( "_cs" );

		/** Value */
		private String value;

		/**
		 * Constructor
		 * @param value The value.
		 */
		private FileNameSuffix( final String value )
		{
			this.value = value;
		}
	}

	/** Period */
	private static final String PERIOD = ".";

	/** Slash */
	private static final String SLASH = "/";

	/** UnderScore */
	private static final String UNDER_SCORE = "_";

	/**
	 * Cut Extention
	 * @param fileName The fileName.
	 * @return String If the input string is null or the input string does not contain a period, the input string will be returned.
	 */
	public static String cutExtention( final String fileName )
	{
		if( fileName == null )
		{
			return fileName;
		}

		if( !fileName.contains( PERIOD ) )
		{
			return fileName;
		}

		// Only the last period counts, so "a.b.png" becomes "a.b".
		return fileName.substring( 0, fileName.lastIndexOf( PERIOD ) );
	}

	/**
	 * Get Extention.
	 * @param fileName The fileName.
	 * @return String If the input string is null or the input string does not contain a period, an empty string will be returned.
	 */
	public static String getExtention( final String fileName )
	{
		if( fileName == null )
		{
			return "";
		}

		if( !fileName.contains( PERIOD ) )
		{
			return "";
		}

		// Keeps the period, so "a.b.png" gives ".png", which lets getFileNameWithSuffix rejoin the
		// parts directly.
		return fileName.substring( fileName.lastIndexOf( PERIOD ) );
	}

	/**
	 * Get file name.
	 * @param assetUrlPath The asset url path.
	 * @return String If the input string is null or the input string does not contain slashes, an empty string will be returned.
	 */
	public static String getFileName( final String assetUrlPath )
	{
		if( assetUrlPath == null )
		{
			return "";
		}

		// A bare name with no slash gives "", not the name itself.
		if( !assetUrlPath.contains( SLASH ) )
		{
			return "";
		}

		// A path ending in a slash gives "".
		return assetUrlPath.substring( assetUrlPath.lastIndexOf( SLASH ) + 1 );
	}

	/**
	 * Get On Image FileName.
	 * @param fileName The fileName.
	 * @return String If the input string is null, null will be returned.
	 */
	public static String getOnImageFileName( final String fileName )
	{
		return getFileNameWithSuffix( fileName, FileNameSuffix.ON );
	}

	/**
	 * Get Cs Image FileName.
	 * @param fileName The fileName.
	 * @return String If the input string is null, null will be returned.
	 */
	public static String getCsImageFileName( final String fileName )
	{
		return getFileNameWithSuffix( fileName, FileNameSuffix.CS );
	}

	/**
	 * Get FileName with suffix.
	 * @param fileName The fileName.
	 * @param suffix The suffix.
	 * @return String If the input string is null, null will be returned.
	 */
	private static String getFileNameWithSuffix( final String fileName, final FileNameSuffix suffix )
	{
		if( fileName == null )
		{
			return null;
		}
		// Puts the suffix before the extension, e.g. "btn.png" becomes "btn_on.png" and "btn"
		// becomes "btn_on".
		return StringUtil.cutExtention( fileName ) + suffix.value + StringUtil.getExtention( fileName );
	}

	/**
	 * Concatenate strings.
	 * @param values Strings to concatenate.
	 * @return String All concatenated strings.
	 */
	public static String concatenate( Object... values )
	{
		final StringBuilder builder = new StringBuilder();
		for( Object value : values )
		{
			// Null values are appended as the text "null".
			builder.append( value );
		}
		return builder.toString();
	}

	/**
	 * Concatenate strings with a Slash.
	 * @param values Strings to concatenate.
	 * @return String All concatenated strings.
	 */
	public static String concatenateSlash( Object... values )
	{
		return concatenateMark( SLASH, values );
	}

	/**
	 * Concatenate strings with a UnderScore.
	 * @param values Strings to concatenate.
	 * @return String All concatenated strings.
	 */
	public static String concatenateUnderScore( Object... values )
	{
		return concatenateMark( UNDER_SCORE, values );
	}

	/**
	 * Concatenate strings.
	 * @param values Strings to concatenate.
	 * @return String All concatenated strings.
	 */
	private static String concatenateMark( String mark, Object... values )
	{
		final StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		for( Object value : values )
		{
			// Null and empty values are skipped with no separator, so ("a", "", "b") joined with a
			// slash gives "a/b".
			if( value != null && value.toString().length() != 0 )
			{
				if( isFirst )
				{
					isFirst = false;
				}
				else
				{
					builder.append( mark );
				}
				builder.append( value );
			}
		}
		return builder.toString();
	}

	/**
	 * Convert to lowercase.
	 * @param inputString The input string.
	 * @return String Returns the input string without converting to lowercase if the input string is null.
	 */
	public static String toLowerCase( final String inputString )
	{
		if( inputString == null )
		{
			return inputString;
		}
		// A fixed locale keeps locale-specific case rules from changing letters, such as Turkish
		// dotted and dotless i.
		return inputString.toLowerCase( Locale.ENGLISH );
	}

	/**
	 * Convert to boolean.
	 * @param boolString The input string.
	 * @return boolean
	 */
	public static boolean convertStringToBoolean( final String boolString )
	{
		// Case-sensitive: "False" and "FALSE" come out true, and so does "".
		return boolString != null && !boolString.equals( "0" ) && !boolString.equals( "false" );
	}

	/**
	 * Convert to String.
	 * @param bool The input boolean.
	 * @return String
	 */
	public static String convertBooleanToString( final boolean bool )
	{
		// Gives the "1"/"0" form that convertStringToBoolean reads back.
		return bool ? "1" : "0";
	}

	/**
	 * URLEncode
	 * @param str The input String.
	 * @return String If the input string is null, null will be returned.
	 */
	public static String encode( final String str )
	{
		if( str == null )
		{
			return null;
		}
		String ret = null;
		try
		{
			// Form encoding, so a space becomes "+" rather than "%20".
			ret = URLEncoder.encode( str, "utf-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			// UTF-8 is always supported, so this branch is not expected to run.
			ret = null;
		}

		return ret;
	}
}
