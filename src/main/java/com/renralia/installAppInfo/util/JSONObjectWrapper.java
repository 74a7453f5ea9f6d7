package com.renralia.installAppInfo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose getters return defaults instead of throwing JSONException.
 */
public class JSONObjectWrapper extends JSONObject
{
	private JSONObjectWrapper()
	{
		super();
	}

	/**
	 * @throws JSONException
	 */
	private JSONObjectWrapper( String str ) throws JSONException
	{
		super( str );
	}

	static public JSONObjectWrapper create()
	{
		return new JSONObjectWrapper();
	}

	/**
	 * Returns null when the string is not valid JSON.
	 */
	static public JSONObjectWrapper create( String str )
	{
		JSONObjectWrapper jo;
		try {
			jo = new JSONObjectWrapper( str );
		} catch ( JSONException e ) {
			jo = null;
		}
		return jo;
	}

	/**
	 * Swallows JSONException and always returns null.
	 */
	@Override
	public JSONObject put( String name, Object value )
	{
		try {
			super.put( name, value );
		} catch ( JSONException e ) {}
		// Always returns null, never this, so calls cannot be chained.
		return null;
	}

	/**
	 * Returns null when the key is missing or not a JSON object.
	 */
	@Override
	public JSONObjectWrapper getJSONObject( String name )
	{
		try {
			if ( has( name ) ) {
				// Copies the nested object through its string form so the result is also a
				// wrapper.
				return new JSONObjectWrapper( super.getJSONObject( name ).toString() );
			}
		} catch ( JSONException e ) {}
		return null;
	}

	/**
	 * Returns null when the key is missing.
	 */
	@Override
	public String getString( String name )
	{
		try {
			if ( has( name ) ) {
				return super.getString( name );
			}
		} catch ( JSONException e ) {}
		return null;
	}

	/**
	 * False when the key is missing; otherwise any value except "0" or "false" is true.
	 */
	public boolean getStringToBoolean( String name )
	{
		try {
			if ( has( name ) ) {
				return StringUtil.convertStringToBoolean( super.getString( name ) );
			}
		} catch ( JSONException e ) {}
		return false;
	}

	/**
	 * Returns 0 when the key is missing or not a number.
	 */
	@Override
	public int getInt( String name )
	{
		try {
			if ( has( name ) ) {
				return super.getInt( name );
			}
		} catch ( JSONException e ) {}
		return 0;
	}

	/**
	 * Returns 0 when the key is missing or not a number.
	 */
	@Override
	public long getLong( String name )
	{
		try {
			if ( has( name ) ) {
				return super.getLong( name );
			}
		} catch ( JSONException e ) {}
		return 0L;
	}

	/**
	 * Returns the keys in sorted order.
	 * @return List<String>
	 */
	public List<String> getKeyList()
	{
		List<String> keyList = new ArrayList<String>();
		Iterator<String> ite = super.keys();
		while( ite.hasNext() )
		{
			keyList.add( ite.next() );
		}
		// JSONObject key order is not guaranteed; sorting gives a stable order.
		Collections.sort( keyList );
		return keyList;
	}
}
