/*
 * Robolectric tests that AgeSignalsService.checkUserStatus calls its completion callback exactly
 * once, both when the user is verified and when the request fails. The fake flag passed to check
 * picks the outcome, and completed counts the callback's runs.
 */
package com.renralia.joshige.common.agesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalsServiceTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AtomicInteger completed = new AtomicInteger();

    private void check(boolean fake) {
        AgeSignalsService.checkUserStatus(activity, completed::incrementAndGet, fake);
        // Idling the main looper runs work posted there, so a callback posted rather than called
        // directly is counted before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void verifiedUserContinuesWithNoDialog() {
        check(true);
        assertEquals(1, completed.get());
        // A verified user also gets no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedRequestContinuesToo() {
        check(false);
        assertEquals(1, completed.get());
    }
}
