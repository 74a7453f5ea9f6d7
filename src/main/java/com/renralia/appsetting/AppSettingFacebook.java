/*
 * Opens a fixed social page, using the native app's own URI scheme when that app is found among
 * installed applications and the web address otherwise. onCreate picks the url, checks that some
 * activity resolves it, starts it in a new task and finishes. onDestroy then tells the Unity
 * object ThreeDTouchObject to run Regist with the label "Facebook".
 */
package com.renralia.appsetting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AppSettingFacebook extends Activity {
    private String url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        boolean facebookInstalled = false;
        // Linear scan over every installed application; it compares processName, not packageName,
        // and stops at the first match.
        for (ApplicationInfo packageInfo : packages) {
            if ("com.facebook.katana".equals(packageInfo.processName)) {
                facebookInstalled = true;
                break;
            }
        }

        // Open the page in the Facebook app when it is installed, otherwise in the browser
        if (facebookInstalled) {
            url = "fb://page/1000000000000000";
        }else{
            url = "https://www.facebook.com/1000000000000000";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        // startActivity throws when nothing handles the URI, so this check comes first; finish
        // sits in finally so the activity closes even if the start throws.
        if(list != null && list.size() > 0){
            try {
                startActivity(intent);
            }catch(Exception e){
            }finally {
                finish();
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after the branch where nothing resolved and the
        // activity was closed some other way.
        UnityPlayer.UnitySendMessage("ThreeDTouchObject","Regist","Facebook");
        finish();
    }
}
