package jp.obvanex.sdk.android.immersive;

import android.app.Activity;
import android.view.View;

/**
 * The abstract class which wraps some "system UI visibility control" APIs and provides the ability to
 * control them by simple methods.
 * <p>
 * Use {@link #create(Activity, View, int)} to obtain the instance.
 */
public abstract class SystemUiController {
    public static interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Shared across instances so listener is never null and subclasses can call it without checks.
     */
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            // NO OP
        }
    };

    protected VisibilityListener listener = noOpListener;

    protected Activity activity;
    protected View view;
    protected int flags;

    protected SystemUiController(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    /**
     * Always returns an ImmersiveController, whatever the flags.
     */
    public static SystemUiController create(Activity activity, View view, int flags) {
        return new ImmersiveController(activity, view, flags);
    }

    /**
     * Applies to some listeners which system UIs require.
     */
    public abstract void apply();


    // ---------------------------------------------------------------------------------------------
    // public methods

    /**
     * Sets the listener notified of system UI visibility changes. Passing null restores the
     * no-op listener.
     */
    public void setListener(VisibilityListener listener) {
        this.listener = listener != null ? listener : noOpListener;
    }

    /**
     * Applies the show flags to the view.
     *
     * @see #flags
     */
    public abstract void showUi();

    /**
     * Applies the hide flags to the view.
     */
    public abstract void hideUi();
}
