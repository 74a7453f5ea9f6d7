/*
 * Filters a JSON object of key to package name down to the entries whose package has no launcher
 * activity on the device. checkOwn queries the package manager once for all launchable activities
 * and parses the input. It then tests each non-empty name with hasPackage and copies each miss
 * into a new object. Any parse or read failure makes the whole call return null.
 */
package com.renralia.installAppInfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.renralia.installAppInfo.util.JSONObjectWrapper;

import java.util.Iterator;
import java.util.List;

public class InstallAppInfoPlugin {

	/**
	 * Returns the entries of the given JSON whose package names are not installed as launcher apps.
	 * @return the remaining entries as JSON, or null on error or empty input
	 */
	public static String checkOwn( final Activity activity, final String packageNameJsonString ) {
		Log.d("", "=Android=json==============" + packageNameJsonString);
		final PackageManager packageManager = activity.getApplicationContext().getPackageManager();

		final Intent intent = new Intent( Intent.ACTION_MAIN, null );
		intent.addCategory( Intent.CATEGORY_LAUNCHER );

		// Packages that exist but have no launcher activity are absent here, so they count as not
		// installed.
		final List<ResolveInfo> packageNames = packageManager.queryIntentActivities(intent, 0);
		final JSONObjectWrapper packageNameDic = JSONObjectWrapper.create();
		final JSONObjectWrapper mapDic;
		try{
			mapDic = JSONObjectWrapper.create(packageNameJsonString);
			Log.d("", "=Android=packageNameDic==============" + mapDic);
			// Invalid JSON makes create return null, so length() throws and the catch below
			// returns null.
			if(mapDic.length() == 0){
				return null;
			}
		}catch(Exception ex){
			Log.d("", "=Android=getMessage==============" + ex.getMessage());
			return null;
		}

		Iterator<String> keys = mapDic.keys();
		while( keys.hasNext() ){
			String str = keys.next();
			try {
				// A value that is not a string, such as 5, fails the cast, and the whole call
				// returns null rather than skipping it.
				String packageName = (String)mapDic.get(str);
				// Example: {"a":"p.one","b":""} with p.one launchable yields "{}": b is dropped as
				// empty and a as present.
				if(packageName != null && packageName.length() != 0) {
					if(!hasPackage(packageNames, packageName)){
						packageNameDic.put(str, mapDic.get(str));
						Log.d("", "=Android=returnDic=key=============" + str);
						Log.d("", "=Android=returnDic=val=============" + packageNameDic.get(str));
					}
				}
			}catch(Exception ex){
				Log.d("", "=Android=Exception==============" + ex.getMessage());
				return null;
			}
		}
		Log.d("", "=Android=packageNameDic.toString=============="+packageNameDic.toString());
		// With all packages present this returns "{}", not null.
		return packageNameDic.toString();
	}
	/**
	 *	Whether the package name is among the given activities.
	 */
	private static boolean hasPackage(final List<ResolveInfo> packages , final String str){
		for( ResolveInfo ri: packages ){
			// Any one launcher activity of the package is enough for a match.
			if( ri.activityInfo.packageName.equals(str) )
				return true;
		}
		return false;
	}
}
