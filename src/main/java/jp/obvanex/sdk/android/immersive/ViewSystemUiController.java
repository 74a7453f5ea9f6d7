package jp.obvanex.sdk.android.immersive;

import android.app.Activity;
import android.view.View;

/**
 * Base of the controllers that apply the system UI visibility flags to a {@link View}.
 */
public abstract class ViewSystemUiController extends SystemUiController {

    /**
     * Adds nothing itself: activity, view and flags go straight to SystemUiController.
     */
    protected ViewSystemUiController(Activity activity, View view, int flags) {
        super(activity, view, flags);
    }
}
