package jp.obvanex.sdk.android.immersive;

import android.app.Activity;
import android.view.View;

/**
 * Controls the system bars in the active Activity.
 * <p>
 * The flags given to the constructor define which bars are affected:
 * bit 0x2 affects the status bar and the navigation bar, bit 0x4 affects the navigation bar.
 */
public class ImmersiveController extends ViewSystemUiController {

    private boolean visible = true;

    /**
     * The listener which monitors the System UI's visibility changes.
     */
    private View.OnSystemUiVisibilityChangeListener visibilityListener =
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int systemUiVisibility) {
                    boolean visible;

                    // Any bit of the mask still set means the bars remain hidden; low profile is
                    // always in the mask.
                    if ((systemUiVisibility & immersiveMask) != 0) {
                        visible = false;
                    } else {
                        visible = true;
                        // re-apply the layout flags
                        view.setSystemUiVisibility(showFlags);
                    }

                    listener.onVisibilityChanged(visible);
                    ImmersiveController.this.visible = visible;
                }
            };

    /**
     * Stores current flags to apply
     */
    private int showFlags = 0;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Stores the mask to determine whether UI element is hidden or shown.
     */
    private int immersiveMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected ImmersiveController(Activity activity, View view, int flags) {
        super(activity, view, flags);

        // Bit 0x2 adds the status bar flags.
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        // Mask 6 tests bits 0x2 and 0x4, so either bit hides the navigation bar; flags 2 therefore
        // affects both bars.
        if ((this.flags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            immersiveMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Applies to some listeners which {@link View} requires.
     */
    @Override
    public void apply() {
        // Until apply() is called, visibility changes are not reported and the layout flags are
        // not re-applied.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    // ---------------------------------------------------------------------------------------------
    // public methods

    @Override
    public void showUi() {
        view.setSystemUiVisibility(showFlags);
    }

    @Override
    public void hideUi() {
        view.setSystemUiVisibility(hideFlags);
    }
}
