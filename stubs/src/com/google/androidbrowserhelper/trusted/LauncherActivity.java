/*
 * Stand-in for the trusted-web-activity library's LauncherActivity, which is not served by the
 * package registries used here. The browser that shows the web app is a host program, so this
 * stand-in only opens the launching URL with a plain VIEW intent.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
    }

    /** The link that started this activity, else the default URL of its manifest entry. */
    protected Uri getLaunchingUrl() {
        Uri link = getIntent().getData();
        if (link != null) return link;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
            String url = info.metaData != null ? info.metaData.getString(DEFAULT_URL) : null;
            return url != null ? Uri.parse(url) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
