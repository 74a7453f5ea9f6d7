/*
 * Opens a fixed support inquiry web page in whichever app handles it, then closes itself. onCreate
 * builds a VIEW intent for the page, checks that at least one activity resolves it, and starts it
 * in a new task.
 */
package com.renralia.appsetting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class AppSettingContuct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "https://support.game.example/doubt_en/uvf/ggl/cgi-bin/view_inquire.cgi";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        // With no resolving activity the start is skipped and finish is not called here, so the
        // activity stays open.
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
        finish();
    }
}
