/*
 * Tests SystemUiController on one shared view: the flags hideUi and showUi set for the two values
 * passed to create, and how system UI visibility changes reach the listener once apply has run.
 */
package jp.obvanex.sdk.android.immersive;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemUiControllerTest {
    /**
     * These layout flags remain on the view after showUi for the value 2.
     */
    private static final int LAYOUT = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View view = new View(activity);

    @Test
    public void showAndHideSetTheFlagsOfTheBarsChosen() {
        SystemUiController both = SystemUiController.create(activity, view, 2);
        both.hideUi();
        // For the value 2, hiding adds fullscreen, hide-navigation and low-profile to the layout
        // flags.
        assertEquals(LAYOUT | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
        both.showUi();
        assertEquals(LAYOUT, view.getSystemUiVisibility());

        // Reuses the same view; for the value 4, hiding replaces every flag, leaving only the
        // navigation layout, hide-navigation and low-profile flags.
        SystemUiController navigation = SystemUiController.create(activity, view, 4);
        navigation.hideUi();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
    }

    @Test
    public void visibilityChangesReachTheListenerAfterApply() {
        List<Boolean> seen = new ArrayList<>();
        SystemUiController controller = SystemUiController.create(activity, view, 2);
        controller.setListener(seen::add);
        controller.apply();

        view.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        view.dispatchSystemUiVisibilityChanged(0);
        // Low-profile is reported as false and 0 as true, and the view still holds only the layout
        // flags afterwards.
        assertEquals(List.of(false, true), seen);
        assertEquals(LAYOUT, view.getSystemUiVisibility());

        controller.setListener(null);
        view.dispatchSystemUiVisibilityChanged(0);
        // Once the listener is cleared, further changes are not recorded, so the count stays at 2.
        assertEquals(2, seen.size());
    }
}
