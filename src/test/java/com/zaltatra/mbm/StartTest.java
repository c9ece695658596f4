package com.zaltatra.mbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MbmActivity start(String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        return Robolectric.buildActivity(MbmActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheLaunchAddressAddingHttpWhenItHasNoScheme() {
        MbmActivity activity = start("example.org/page");
        assertEquals("http://example.org/page", shadowOf(activity.tabs.getTab(0).value).getLastLoadedUrl());
        activity = start("https://example.net/");
        assertEquals("https://example.net/", shadowOf(activity.tabs.getTab(0).value).getLastLoadedUrl());
    }
}
