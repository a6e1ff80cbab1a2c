/*
 * Shows the current playlist as a scrolling list of rows, one per track, and highlights the track
 * reported as playing. The fragment binds to PlaybackService when created and, once connected,
 * observes two feeds from it. Playlist updates store the list in the public playlist field and
 * rebuild every row through createUIRow. Player status updates recolour the rows, fill in the
 * elapsed time of the playing row and scroll to it. Rows are matched to status updates only by
 * their child position in plListPanel, so row order must follow the order of the playlist items.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.model.PlayItem;
import lt.allevel.android.rp.remoteplayerlib.comm.player.PlayerStatusUpdate;

public class Playlist extends Fragment {

    private static final String TAG = "Playlist";

    private LinearLayout plListPanel;
    private ScrollView plListScroll;

    /**
     * Formats only minutes and seconds; a LocalTime made from whole seconds, e.g. 185 s =
     * 00:03:05, prints as 03:05.
     */
    private DateTimeFormatter TIME_DTF = DateTimeFormatter.ofPattern("mm:ss");

    /**
     * Set when the binding connects and cleared when it drops; null before the first connection.
     */
    private PlaybackService commService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here and unbinding in onDestroy pairs the two calls over the fragment's
        // lifetime, and BIND_AUTO_CREATE starts the service if it is not running; the feeds are
        // only observed once the connection callback fires.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class), commServiceConn, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Fragment created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);

        // Initializing
        plListPanel = view.findViewById(R.id.plListPanel);
        plListScroll = view.findViewById(R.id.plListScroll);

        return view;
    }

    /**
     * Discards all existing rows and builds one row per item in playlist order, so any highlight
     * and elapsed time shown before are lost until the next status update recolours the panel.
     * With a null playlist the panel is left empty. Rows are built with active set to false, and
     * the duration goes from milliseconds to whole seconds, e.g. 245900 ms becomes 245 s and shows
     * as 04:05.
     */
    private void playlistUpdated() {
        plListPanel.removeAllViews();
        if (null != playlist) {
            for (PlayItem track : playlist.getItems()) {
                LocalTime trackDuration = LocalTime.ofSecondOfDay(track.getMediaFile().getMediaInfo().getMediaDuration() / 1000);
                plListPanel.addView(createUIRow(track.getSeqNum(), track.getTitle(),
                        trackDuration.format(TIME_DTF), false));
            }
        }
        // Returns the scroll position to the first row after a rebuild.
        plListScroll.scrollTo(0, 0);
    }

    /**
     * Walks every row and gives only the child whose index equals status.plTrackIndex the theme's
     * primary colours and its elapsed time. All other rows get the theme background colour and the
     * night text colour and have their time cells cleared, and a null index leaves every row in
     * that plain style. Relies on each row being a ViewGroup whose children are all TextViews, as
     * createUIRow builds them.
     */
    private void playStatusUpdated(PlayerStatusUpdate status) {
        // Get the day colors from ::attrs.
        TypedValue normalBkgClr = new TypedValue();
        getContext().getTheme().resolveAttribute(com.google.android.material.R.attr.backgroundColor, normalBkgClr, true);
        int rowBack = normalBkgClr.data;

        TypedValue normalBodyTxt = new TypedValue();
        getContext().getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnPrimary, normalBodyTxt, true);

        TypedValue normalActiveBkg = new TypedValue();
        getContext().getTheme().resolveAttribute(androidx.constraintlayout.widget.R.attr.colorPrimary, normalActiveBkg, true);
        int actBackClr = normalActiveBkg.data;
        int actTxtClr;

        for (int i = 0; i < plListPanel.getChildCount(); i++) {
            ViewGroup trackRow = (ViewGroup) plListPanel.getChildAt(i);
            if ((null != status.plTrackIndex) && (i == status.plTrackIndex)) {
                trackRow.setBackgroundColor(actBackClr);
                actTxtClr = normalBodyTxt.data;
            } else {
                trackRow.setBackgroundColor(rowBack);
                actTxtClr = getResources().getColor(R.color.rp_night_text, getActivity().getTheme());
            }
            for (int j = 0; j < trackRow.getChildCount(); j++) {
                TextView cellTxt = (TextView) trackRow.getChildAt(j);
                cellTxt.setTextColor(actTxtClr);
                cellTxt.setHintTextColor(actTxtClr);
                // Cell indexes follow the order createUIRow adds them: 0 number, 1 title, 2
                // elapsed position, 3 separator, 4 duration; changing that order means changing
                // these indexes too.
                if (2 == j) {
                    // current time position
                    if ((null != status.plTrackIndex) && (i == status.plTrackIndex))
                        cellTxt.setText(LocalTime.ofSecondOfDay(status.plTrackPosition / 1000).format(TIME_DTF));
                    else
                        cellTxt.setText("");
                }
                if (3 == j) {
                    // duration split
                    if ((null != status.plTrackIndex) && (i == status.plTrackIndex))
                        cellTxt.setText(" / ");
                    else
                        cellTxt.setText("");
                }
            }
        }

        // Scroll down to the currently playing item
        if (null != status.plTrackIndex) {
            // Scrolls to the row before the playing one so one earlier track stays visible above
            // it: index 5 scrolls to child 4, while index 0 stays at child 0. getChildAt returns
            // null for an index past the last row, and the check below then skips the scroll.
            View selected = plListPanel.getChildAt((status.plTrackIndex > 0) ? status.plTrackIndex - 1 : 0);
            if (null != selected)
                plListScroll.scrollTo(0, selected.getTop());
        }
    }

    /**
     * Builds one horizontal row of five TextViews: number, title, elapsed position and separator
     * (both empty at first), and duration. The active flag swaps in the active background and text
     * colour, and playStatusUpdated later sets the colours itself. Widths are pixel base sizes of
     * 40, 370, 70, 20 and 70, each with weight 1, so spare width in the row is shared equally
     * among the five cells on top of those bases.
     */
    private LinearLayout createUIRow(int number, String text, String duration, boolean active) {
        LinearLayout layoutRow = new LinearLayout(getContext());
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setPadding(20, 0, 20, 0);

        int actTxtClr = getResources().getColor(R.color.rp_night_text, getActivity().getTheme());
        int actHiliteClr = getResources().getColor(R.color.rp_night_elements_active, getActivity().getTheme());
        if (active) {
            layoutRow.setBackgroundColor(getResources().getColor(R.color.rp_night_elements_active, getActivity().getTheme()));
            actTxtClr = getResources().getColor(R.color.rp_night_text_active, getActivity().getTheme());
        }

        TextView numText = new TextView(getContext());
        numText.setLayoutParams(new LinearLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        numText.setPadding(0, 0, 16, 0);
        numText.setElegantTextHeight(true);
        numText.setTextColor(actTxtClr);
        // Right-aligns the number so one- and two-digit numbers end at the same edge next to the
        // title.
        numText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        numText.setHighlightColor(actHiliteClr);
        numText.setHintTextColor(actTxtClr);
        numText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        numText.setText("" + number);
        layoutRow.addView(numText);

        TextView trackText = new TextView(getContext());
        trackText.setLayoutParams(new LinearLayout.LayoutParams(370, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        trackText.setElegantTextHeight(true);
        trackText.setTextColor(actTxtClr);
        trackText.setHighlightColor(actHiliteClr);
        trackText.setHintTextColor(actTxtClr);
        trackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        trackText.setText(text);
        layoutRow.addView(trackText);

        TextView positionText = new TextView(getContext());
        positionText.setLayoutParams(new LinearLayout.LayoutParams(70, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        positionText.setElegantTextHeight(true);
        positionText.setTextColor(actTxtClr);
        positionText.setHighlightColor(actHiliteClr);
        positionText.setHintTextColor(actTxtClr);
        positionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        positionText.setText("");
        layoutRow.addView(positionText);

        TextView spaceText = new TextView(getContext());
        spaceText.setLayoutParams(new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        spaceText.setElegantTextHeight(true);
        spaceText.setTextColor(actTxtClr);
        spaceText.setHighlightColor(actHiliteClr);
        spaceText.setHintTextColor(actTxtClr);
        spaceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        spaceText.setText("");
        layoutRow.addView(spaceText);

        TextView timeText = new TextView(getContext());
        timeText.setLayoutParams(new LinearLayout.LayoutParams(70, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        timeText.setElegantTextHeight(true);
        timeText.setTextColor(actTxtClr);
        timeText.setHighlightColor(actHiliteClr);
        timeText.setHintTextColor(actTxtClr);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        timeText.setText(duration);
        layoutRow.addView(timeText);

        return layoutRow;
    }

    /**
     * Last playlist received from the session client's feed; null until the first update arrives.
     */
    public lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist playlist;

    /**
     * Kept as a field so the same instance is passed to both bindService and unbindService.
     */
    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            commService = binder.getInstance();
            // Both observers are registered with this fragment as their lifecycle owner.
            commService.getSessionClient().getPlaylistFeed().observe(Playlist.this,
                    plUpdate -> {
                        Log.d(TAG, "Comm playlist update: " + plUpdate + "[" + plUpdate.getItems().size() + "]");
                        playlist = plUpdate;
                        playlistUpdated();
                    });
            commService.getCtrlService().getUpdatesFeed().observe(Playlist.this,
                    playStatusUpdate -> {
                        playStatusUpdated(playStatusUpdate);
                    });
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; the observers registered on connection are left in
            // place.
            commService = null;
        }
    };
}
