/*
 * Runs the full-screen playback screen. It binds PlaybackService and, once connected, observes
 * three feeds: the playlist, the subtitles and the player status. Each playlist emission rebuilds
 * nextButtonTracksAndTimes, and each status update reads it to decide whether the audience "next"
 * slider is shown. Subtitle updates set the text, its direction, size, colour and alignment, and
 * the background colour. The screen stays on and shows over the lock screen. A lock button pins
 * the task in lock task mode, and five quick taps on the exit button undo it.
 */
package lt.allevel.android.rp.player.ui;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.slider.Slider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.player.ui.theme.FullScreenActivity;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerSource;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class PlayerActivity extends FullScreenActivity {

    private final static String TAG = "PlayerActivity";
    /**
     * Releasing the slider at or above this value asks for the next item; any lower release snaps
     * it back to 0.
     */
    private static final float AUDIENCE_NEXT_SLIDE_TRIGGER = 95.0f;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes; the slider handler and the status handler check it for that reason.
     */
    protected PlaybackService commService;

    protected Playlist playlist = null;
    /**
     * Maps a playlist item index to the track position after which the audience control may
     * appear. Only items with the next button enabled have an entry, and a null value means the
     * control shows at once.
     */
    protected Map<Integer, Long> nextButtonTracksAndTimes = new HashMap<>(16);

    protected ImageButton playerLockButton, playerCloseButton;
    protected Button allowExitButton;
    protected View audienceNextPanel;
    protected Slider audienceNextSlider;
    /**
     * Taps counted in the current 2-second window; the fifth one unlocks.
     */
    protected int allowExitClickCounter = 0;

    /**
     * One Timer serves every tap window; onDestroy cancels it so a pending reset cannot post to a
     * destroyed activity.
     */
    protected Timer allowExitTimer = new Timer();
    /**
     * Set by lock and cleared by unlock; onResume re-enters lock task mode while it is set.
     */
    protected boolean shouldBeLocked = false;
    private TextView titleView, subtitlesView;
    private ConstraintLayout rootPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initFullscreen(true);

        // Views are looked up before the service is bound, so the feed handlers find them already
        // set.
        initUI();

        initScreenOn();

        Intent intent = new Intent(this, PlaybackService.class);
        // BIND_AUTO_CREATE starts PlaybackService if it is not running. The feeds are observed
        // only after onServiceConnected runs.
        bindService(intent, commServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldBeLocked) {
            // Re-pins the task each time the activity returns to the foreground while locked.
            startLockTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer ends its thread and drops any pending counter reset.
        allowExitTimer.cancel();
        // Matches the bind in onCreate; the feed observers were registered with this activity as
        // owner.
        unbindService(commServiceConn);
    }

    private void initUI() {
        setContentView(R.layout.activity_player);

        titleView = findViewById(R.id.titleView);
        subtitlesView = findViewById(R.id.subtitlesView);
        rootPanel = findViewById(R.id.rootPanel);
        allowExitButton = findViewById(R.id.allowExitButton);
        audienceNextPanel = findViewById(R.id.audienceNextPanel);
        audienceNextSlider = findViewById(R.id.audienceNextSlider);

        // Hidden until a status update shows the current track has passed its trigger position.
        setAudienceNextControlVisible(false);
        audienceNextSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // A release before the service connects always falls to the else branch and snaps
                // back. Hiding the panel also resets the slider to 0 through
                // setAudienceNextControlVisible.
                if (slider.getValue() >= AUDIENCE_NEXT_SLIDE_TRIGGER && commService != null) {
                    commService.getPlayerService().playNextFromAudienceButton();
                    setAudienceNextControlVisible(false);
                }
                else {
                    slider.setValue(0);
                }
            }
        });

        allowExitButton.setOnClickListener(view -> {
            // The first tap of a burst starts a 2-second window. The Timer thread hands the
            // counter's reset to the UI thread, which alone touches the counter.
            if (allowExitClickCounter == 0) {
                allowExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> PlayerActivity.this.allowExitClickCounter = 0);
                    }
                }, 2000);
            }

            allowExitClickCounter += 1;

            // Five taps within the window unlock, e.g. taps at 0, 0.4, 0.8, 1.2 and 1.6 seconds
            // bring the counter to 5, and 5 > 4.
            if (allowExitClickCounter > 4) {
                unlock();
            }
        });

        playerCloseButton = findViewById(R.id.playerCloseButton);
        playerCloseButton.setOnClickListener(view -> {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.popup_close_confirm, null);
            PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Shown centred horizontally, 100 pixels below the top, anchored to the tapped
            // button's window.
            popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);

            Button yesButton = popupView.findViewById(R.id.yesButton);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "YES clicked");
                    // The service is stopped first, then every activity in the task is finished,
                    // and then the process exits.
                    stopService(new Intent(PlayerActivity.this, PlaybackService.class));
                    finishAffinity();
                    System.exit(0);
                }
            });

            Button noButton = popupView.findViewById(R.id.noButton);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "NO clicked");
                    popupWindow.dismiss();
                }
            });
        });

        playerLockButton = findViewById(R.id.playerLockButton);
        playerLockButton.setOnClickListener(view -> {
            // startLockTask pins the task first; lock then swaps which buttons are visible.
            startLockTask();
            lock();
        });
    }

    /**
     * The map is cleared first so indexes from a previous playlist cannot match. A null playlist
     * leaves it empty. Example: items 0 and 2 enabled with positions 30000 and null give {0:
     * 30000, 2: null}.
     */
    private void reindexPlaylist() {
        nextButtonTracksAndTimes.clear();

        if (playlist == null) {
            return;
        }

        for (int i = 0; i < playlist.getItems().size(); i ++) {
            PlayItem item = playlist.getItems().get(i);
            if (item.isNextButtonEnabled()) {
                nextButtonTracksAndTimes.put(i, item.getTrackPosNextButtonAppears());
            }
        }
    }

    /**
     * The panel is shown only for playlist playback that is running, on an indexed track whose
     * position is strictly past its stored time. Example: with a time of 30000, position 30000
     * hides the panel and 30001 shows it. A pause or another source hides it. The early return
     * leaves the current visibility unchanged.
     */
    private void updateAudienceNextButtonVisibility(PlayerStatusUpdate statusUpdate) {
        if (audienceNextPanel == null || audienceNextSlider == null || commService == null || playlist == null) {
            return;
        }

        if (statusUpdate.source.equals(PlayerSource.PLAYLIST) && statusUpdate.plPlaying) {
            if (nextButtonTracksAndTimes.containsKey(statusUpdate.plTrackIndex)) {
                Long buttonTime = nextButtonTracksAndTimes.get(statusUpdate.plTrackIndex);
                if (buttonTime == null || statusUpdate.plTrackPosition - buttonTime > 0) {
                    setAudienceNextControlVisible(true);
                    return;
                }
            }
        }

        setAudienceNextControlVisible(false);
    }

    /**
     * Visibility changes only on a real change, and only then is the slider reset to 0. Repeated
     * status updates while the panel is visible therefore do not reset a drag in progress.
     */
    private void setAudienceNextControlVisible(boolean visible) {
        if (audienceNextPanel == null || audienceNextSlider == null) {
            return;
        }

        int targetVisibility = visible ? View.VISIBLE : View.GONE;
        if (audienceNextPanel.getVisibility() != targetVisibility) {
            audienceNextPanel.setVisibility(targetVisibility);
            audienceNextSlider.setValue(0);
        }
    }

    /**
     * Keeps the screen on while the window is visible, turns the screen on and shows above the
     * lock screen. It then asks to dismiss the keyguard; only success is logged.
     */
    private void initScreenOn() {
        Log.i(TAG, "Init screen ON");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                Log.i(TAG, "Keyguard dismiss succeed");
            }
        });
    }

    /**
     * Swaps the digits of each pair in place, as the colour options of subtitles need after their
     * reversal: "C3B2A1" becomes "3C2B1A".
     */
    static void swapDigitPairs(StringBuilder hex) {
        // The bound i + 1 < length leaves an odd trailing character where it is: "ABC" becomes
        // "BAC".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            char c = hex.charAt(i);
            hex.setCharAt(i, hex.charAt(i + 1));
            hex.setCharAt(i + 1, c);
        }
    }

    /**
     * Leaves lock task mode, swaps the buttons back and clears shouldBeLocked, so onResume no
     * longer pins the task.
     */
    private void unlock() {
        stopLockTask();
        allowExitButton.setVisibility(View.GONE);
        playerLockButton.setVisibility(View.VISIBLE);
        playerCloseButton.setVisibility(View.VISIBLE);
        shouldBeLocked = false;
    }

    /**
     * Counterpart of unlock. It does not start lock task mode itself; the lock button does that
     * first.
     */
    private void lock() {
        allowExitButton.setVisibility(View.VISIBLE);
        playerLockButton.setVisibility(View.GONE);
        playerCloseButton.setVisibility(View.GONE);
        shouldBeLocked = true;
    }

    /**
     * Each connection registers three new observers, with this activity as their lifecycle owner.
     */
    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "Comm. service connected.");
            PlayerActivity.this.commService = ((PlaybackService.LocalBinder) iBinder).getInstance();
            // Reindexing on every emission means the status handler always compares against the
            // current playlist's items.
            PlayerActivity.this.commService.getSessionClient().getPlaylistFeed().observe(PlayerActivity.this, playlist -> {
                PlayerActivity.this.playlist = playlist;
                reindexPlaylist();
                if (titleView != null) {
                    titleView.setText(playlist.getName());
                }
            });

            PlayerActivity.this.commService.getPlayerService().getSubtitleUpdatesFeed().observe(PlayerActivity.this, subtitleStatusUpdate -> {
                Log.d(TAG, "Received subtitle change: " + subtitleStatusUpdate.getText());
                if (subtitlesView != null) {
                    // Each line is followed by a break tag and the result is parsed as HTML. For
                    // example, ["Hi", "there"] becomes "Hi<br/>there<br/>", and a null or empty
                    // list clears the view.
                    StringBuilder sb = new StringBuilder(512);

                    if (subtitleStatusUpdate.getText() != null && !subtitleStatusUpdate.getText().isEmpty()) {
                        subtitleStatusUpdate.getText().stream().forEach(ln -> {
                            sb.append(ln).append("<br/>");
                        });
                    }

                    subtitlesView.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
                    // Both directions are set on every update, so an earlier right-to-left update
                    // does not carry over.
                    if (subtitleStatusUpdate.isRtl()) {
                        subtitlesView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        subtitlesView.setTextDirection(TextView.TEXT_DIRECTION_RTL);
                    }
                    else {
                        subtitlesView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        subtitlesView.setTextDirection(TextView.TEXT_DIRECTION_LTR);
                    }

                    // "fs" is a size in sp. When it is absent the size falls back to 34 sp. A
                    // value that fails to parse is logged and the previous size stays.
                    if (subtitleStatusUpdate.getOptions().containsKey("fs")) {
                        try {
                            int size = Integer.parseInt(subtitleStatusUpdate.getOptions().get("fs"));
                            subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                        } catch (Throwable err) {
                            Log.w(TAG, "Failed to parse integer '" + subtitleStatusUpdate.getOptions().get("fs") + "'");
                        }
                    }
                    else {
                        subtitlesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
                    }

                    // When "fc" is absent the text returns to the theme's night text colour.
                    if (subtitleStatusUpdate.getOptions().containsKey("fc")) {
                        try {
                            String colorString = subtitleStatusUpdate.getOptions().get("fc");
                            if (colorString != null && !colorString.isEmpty()) {
                                // Drop the two leading characters and the trailing one, reverse the digit pairs and prefix '#'
                                StringBuilder hexColor = new StringBuilder(colorString);
                                hexColor.deleteCharAt(0);
                                hexColor.deleteCharAt(0);
                                hexColor.deleteCharAt(hexColor.length() - 1);
                                // Reversal is per digit pair (blue-green-red to red-green-blue):
                                // "&H1A2B3C&" becomes "1A2B3C", then "3C2B1A", then "#3C2B1A".
                                // Values shorter than three characters throw in deleteCharAt and
                                // are logged. An empty value keeps the previous color.
                                hexColor.reverse();
                                swapDigitPairs(hexColor);
                                hexColor.insert(0, '#');
                                Log.i(TAG, "Setting color " + hexColor.toString());
                                subtitlesView.setTextColor(Color.parseColor(hexColor.toString()));
                            }
                        }
                        catch (Throwable err) {
                            Log.w(TAG, "Failed to parse color: " + subtitleStatusUpdate.getOptions().get("fc") + ": " + err.getMessage());
                        }
                    }
                    else {
                        subtitlesView.setTextColor(getResources().getColor(R.color.rp_night_text, getTheme()));
                    }

                    // "an" takes precedence over "a". For "an", values 1, 4 and 7 align to the
                    // start, 3, 6 and 9 to the end, and anything else is centred.
                    if (subtitleStatusUpdate.getOptions().containsKey("an")) {
                        String alignment = subtitleStatusUpdate.getOptions().get("an");
                        if (alignment.equalsIgnoreCase("1") || alignment.equalsIgnoreCase("4") ||
                                alignment.equalsIgnoreCase("7")) {
                            subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        }
                        else if (alignment.equalsIgnoreCase("3") || alignment.equalsIgnoreCase("6") ||
                                alignment.equalsIgnoreCase("9")) {
                            subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                        else {
                            subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                    }
                    else {
                        // For "a", values 1, 5 and 9 align to the start, 3, 7 and 11 to the end,
                        // and anything else is centred. With neither key the text is centred.
                        if (subtitleStatusUpdate.getOptions().containsKey("a")) {
                            String alignment = subtitleStatusUpdate.getOptions().get("a");
                            if (alignment.equalsIgnoreCase("1") || alignment.equalsIgnoreCase("5") ||
                                    alignment.equalsIgnoreCase("9")) {
                                subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            }
                            else if (alignment.equalsIgnoreCase("3") || alignment.equalsIgnoreCase("7") ||
                                    alignment.equalsIgnoreCase("11")) {
                                subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            }
                            else {
                                subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            }
                        }
                        else {
                            subtitlesView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                    }

                    // "bc" goes through the same conversion as "fc" but sets the root panel
                    // background. An empty value keeps the previous background, and a missing key
                    // restores the night background.
                    if (subtitleStatusUpdate.getOptions().containsKey("bc")) {
                        try {
                            String colorString = subtitleStatusUpdate.getOptions().get("bc");
                            if (colorString != null && !colorString.isEmpty()) {
                                StringBuilder hexColor = new StringBuilder(colorString);
                                hexColor.deleteCharAt(0);
                                hexColor.deleteCharAt(0);
                                hexColor.deleteCharAt(hexColor.length() - 1);
                                hexColor.reverse();
                                swapDigitPairs(hexColor);
                                hexColor.insert(0, '#');
                                rootPanel.setBackgroundColor(Color.parseColor(hexColor.toString()));
                            }
                        }
                        catch (Throwable err) {
                            Log.w(TAG, "Failed to parse color: " + subtitleStatusUpdate.getOptions().get("bc") + ": " + err.getMessage());
                        }
                    }
                    else {
                        rootPanel.setBackgroundColor(getResources().getColor(R.color.rp_night_background, getTheme()));
                    }
                }
            });

            // Every status update re-evaluates whether the audience control is shown.
            PlayerActivity.this.commService.getPlayerService().getPlayerStatusUpdatesFeed().observe(PlayerActivity.this, playerStatusUpdate -> {
                updateAudienceNextButtonVisibility(playerStatusUpdate);
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With commService null, a slider release snaps back instead of calling the service.
            PlayerActivity.this.commService = null;
        }
    };
}
