package app.plugin;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Delayed action on a view.
 */
public final class DelayedViewAction implements Runnable {
    public final int action;
    public final View view;

    public DelayedViewAction(View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public void run() {
        // Action 0 restores the view's scale, any other action shows the soft keyboard
        if (action == 0) {
            // Returns both scales to 1 over 100 ms.
            view.animate().scaleX(1f).scaleY(1f).setDuration(100L).start();
        } else {
            // showSoftInput only acts when the view holds focus, and SHOW_IMPLICIT is a request
            // the system may decline.
            InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
