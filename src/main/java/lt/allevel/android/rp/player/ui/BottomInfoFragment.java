/*
 * Shows the loaded playlist's name and last-modified time in a bottom panel and, while subtitles
 * are active, swaps that panel for a styled subtitle text. The fragment binds to PlaybackService
 * on creation and unbinds on destruction. Once connected, it observes the session client's
 * playlist feed and the player service's subtitle feed, passing itself as the owner. Playlist
 * emissions are stored in the public playlist field and rendered by playlistUpdated. Subtitle
 * emissions either bring back the two info lines or fill, orient and colour the subtitle view and
 * hide those lines, so only one of the two areas is visible after an update.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.time.format.DateTimeFormatter;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;

public class BottomInfoFragment extends Fragment {
    private static final String TAG = "BottomInfoFragment";
    /**
     * Formats the playlist's last-modified value as year-month-day plus 24-hour time to the
     * second.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set when the binder arrives and set back to null on disconnect; null before the first
     * connection.
     */
    private PlaybackService commService;
    /**
     * Last playlist received from the feed; null before the first emission or when the feed sends
     * null, which playlistUpdated shows as dashes.
     */
    public Playlist playlist;
    private TextView plNameText, plLastModText;
    private ConstraintLayout plInfoLine, plInfoLine2;
    private TextView pSubtitlesText;

    /**
     * Subscriptions are made here rather than in onCreate because the service instance only exists
     * once binding completes.
     */
    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            commService = ((PlaybackService.LocalBinder) service).getInstance();
            commService.getSessionClient().getPlaylistFeed().observe(BottomInfoFragment.this, p -> {
                Log.d(TAG, "Comm playlist update: " + p);
                playlist = p;
                playlistUpdated();
            });
            commService.getPlayerService().getSubtitleUpdatesFeed().observe(BottomInfoFragment.this, s -> {
                Log.d(TAG, "Received subtitle change: "+s.getText());
                // Subtitle updates can arrive before onCreateView has looked up the views, so an
                // update is dropped while the subtitle view is still null.
                if(pSubtitlesText!=null) {
                    final StringBuilder textBuilder = new StringBuilder(512);

                    // A null or empty line list means no subtitle is on screen, which brings back
                    // the playlist info lines.
                    if(s.getText()==null || s.getText().isEmpty()) {
                        // Hide subtitles block
                        plInfoLine.setVisibility(View.VISIBLE);
                        plInfoLine2.setVisibility(View.VISIBLE);
                        pSubtitlesText.setVisibility(View.GONE);
                    } else {
                        // Show subtitles block

                        // Set text
                        s.getText().stream().forEach(t -> {
                            textBuilder.append(t).append("<br/>");
                        });
                        // Each line was followed by an HTML break, so the lines "Hi" and "there"
                        // become "Hi<br/>there<br/>", and any markup inside the lines is rendered
                        // by Html.fromHtml.
                        pSubtitlesText.setText(Html.fromHtml(textBuilder.toString(),
                                Html.FROM_HTML_MODE_COMPACT));

                        // Set direction
                        if(s.isRtl()) {
                            // RTL text
                            pSubtitlesText.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            pSubtitlesText.setTextDirection(View.TEXT_DIRECTION_RTL);
                        } else {
                            // LTR text
                            pSubtitlesText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                            pSubtitlesText.setTextDirection(View.TEXT_DIRECTION_LTR);
                        }

                        // Set color
                        if(s.getOptions().containsKey("fc")) {
                            // Any failure is only logged and leaves the current colour. Examples
                            // are a value too short for the three deletions, which makes
                            // deleteCharAt throw, or a result that Color.parseColor rejects.
                            try {
                                String c = s.getOptions().get("fc");
                                if(c!=null && !c.isEmpty()) {
                                    // Drops the first two characters and the last one, reverses
                                    // the rest by digit pairs (blue-green-red to red-green-blue)
                                    // and prepends '#': "ab123456z" gives "#563412".
                                    final StringBuilder hexColor = new StringBuilder(c);
                                    hexColor.deleteCharAt(0);
                                    hexColor.deleteCharAt(0);
                                    hexColor.deleteCharAt(hexColor.length()-1);
                                    hexColor.reverse();
                                    PlayerActivity.swapDigitPairs(hexColor);
                                    hexColor.insert(0, '#');

                                    Log.i(TAG, "Setting color "+hexColor.toString());
                                    pSubtitlesText.setTextColor(Color.parseColor(hexColor.toString()));
                                }
                            } catch(Throwable e) {
                                Log.w(TAG, "Failed to parse color: "+s.getOptions().get("fc")+": "+e.getMessage());
                            }
                        } else {
                            // Default text color
                            pSubtitlesText.setTextColor(getResources().getColor(R.color.rp_night_text_active,
                                    getActivity().getTheme()));
                        }

                        // Set background
                        if(s.getOptions().containsKey("bc")) {
                            try {
                                String c = s.getOptions().get("bc");
                                if (c != null && !c.isEmpty()) {
                                    // Same transformation as for the text colour above.
                                    final StringBuilder hexColor = new StringBuilder(c);
                                    hexColor.deleteCharAt(0);
                                    hexColor.deleteCharAt(0);
                                    hexColor.deleteCharAt(hexColor.length() - 1);
                                    hexColor.reverse();
                                    PlayerActivity.swapDigitPairs(hexColor);
                                    hexColor.insert(0, '#');

                                    pSubtitlesText.setBackgroundColor(Color.parseColor(hexColor.toString()));
                                }
                            } catch (Throwable e) {
                                Log.w(TAG, "Failed to parse color: " + s.getOptions().get("bc") + ": " + e.getMessage());
                            }
                        } else {
                            // Default background color
                            pSubtitlesText.setBackgroundColor(getResources().getColor(R.color.rp_night_background,
                                    getActivity().getTheme()));
                        }

                        // Show subtitles text
                        plInfoLine.setVisibility(View.GONE);
                        plInfoLine2.setVisibility(View.GONE);
                        pSubtitlesText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound in onCreate and unbound in onDestroy, so the binding spans the fragment's whole
        // life; BIND_AUTO_CREATE creates the service if it is not running.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), commServiceConn,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up views here; their content is filled in later by the feed callbacks.
        View v = inflater.inflate(R.layout.fragment_bottom_info, container, false);

        // Init UI
        plNameText = v.findViewById(R.id.plNameText);
        plLastModText = v.findViewById(R.id.plLastModText);
        plInfoLine = v.findViewById(R.id.plInfoLine);
        plInfoLine2 = v.findViewById(R.id.plInfoLine2);
        pSubtitlesText = v.findViewById(R.id.subtitlesText);

        return v;
    }

    /**
     * Resets both labels to "--" first, so a null playlist or a missing last-modified time leaves
     * dashes instead of the previous playlist's values.
     */
    private void playlistUpdated() {
        plNameText.setText("--");
        plLastModText.setText("--");
        if(playlist!=null) {
            if(plNameText!=null) {
                plNameText.setText(playlist.getName());
            }
            if(plLastModText!=null && playlist.getLastModified()!=null) {
                plLastModText.setText(playlist.getLastModified().format(DATE_TIME_FORMATTER));
            }
        }
    }
}
