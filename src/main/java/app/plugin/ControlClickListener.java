/*
 * Routes a tap on one lyrics-window control by its action code. Every branch first plays the click
 * animation on the stored image view. It then either changes service state directly (the lock or
 * the settings panel) or invokes one of the service's callbacks if that callback is present. A
 * missing callback means the tap does nothing beyond the animation.
 */
package app.plugin;

import android.view.View;
import android.widget.ImageView;

import com.example.peekpili.R;
import com.example.peekpili.music.DesktopLyricsService;

/**
 * Click listener for control buttons.
 */
public final class ControlClickListener implements View.OnClickListener {
    /**
     * Codes: 0 lock toggle, 1 close, 2 settings panel, 3 previous, 4 play/pause, 5 next, any other
     * favorite; these differ from the codes a ChannelCallback uses.
     */
    public final int action;
    public final DesktopLyricsService service;
    public final ImageView imageView;

    public ControlClickListener(DesktopLyricsService service, ImageView imageView, int action) {
        this.action = action;
        this.service = service;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                DesktopLyricsService.animateClick(imageView);
                service.setLocked(!service.getLocked());
                // The lock icon is found by ID through the root view rather than through
                // imageView; with no root view the flag still flips but no icon changes.
                View rootView = service.getRootView();
                ImageView lockButton = rootView != null ? rootView.findViewById(R.id.btn_lock) : null;
                if (lockButton != null) {
                    lockButton.setImageResource(service.getLocked() ? R.drawable.ic_lock_closed : R.drawable.ic_lock_open);
                }
                return;
            }
            case 1: {
                DesktopLyricsService.animateClick(imageView);
                // Null when no close handler has been set, in which case the tap only animates.
                ChannelCallback callback = service.getOnClose();
                if (callback != null) {
                    callback.invoke();
                }
                return;
            }
            case 2: {
                DesktopLyricsService.animateClick(imageView);
                // The old visibility is read first; the panel is then shown if it was hidden, and
                // set to GONE, taking no space, if it was shown, matching the new flag.
                boolean visible = service.getSettingsVisible();
                service.setSettingsVisible(!visible);
                View settingsPanel = service.getSettingsPanel();
                if (settingsPanel != null) {
                    settingsPanel.setVisibility(!visible ? View.VISIBLE : View.GONE);
                }
                return;
            }
            case 3: {
                DesktopLyricsService.animateClick(imageView);
                ChannelCallback callback = service.getOnPrevious();
                if (callback != null) {
                    callback.invoke();
                }
                return;
            }
            case 4: {
                DesktopLyricsService.animateClick(imageView);
                ChannelCallback callback = service.getOnPlayPause();
                if (callback != null) {
                    callback.invoke();
                }
                return;
            }
            case 5: {
                DesktopLyricsService.animateClick(imageView);
                ChannelCallback callback = service.getOnNext();
                if (callback != null) {
                    callback.invoke();
                }
                return;
            }
            default: {
                DesktopLyricsService.animateClick(imageView);
                ChannelCallback callback = service.getOnFavorite();
                if (callback != null) {
                    callback.invoke();
                }
                return;
            }
        }
    }
}
