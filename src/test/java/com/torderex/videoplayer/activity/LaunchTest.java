package com.torderex.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallOpensWelcome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Launch.class);
        Activity launch = Robolectric.buildActivity(Launch.class, home).setup().get();

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
