/*
 * Lets the user scan a QR code with the back camera and pair the player with the channel it names.
 * The scan button swaps the start panel for a live viewfinder. Each frame goes to an ML Kit QR
 * scanner on a background thread, and the first value shaped like rp_<id>_pr stops the camera and
 * starts a playlist lookup through the bound playback service. When a playlist is found, three
 * mode toggles appear, and picking one stores the channel id with that mode in the service. Each
 * of startCamera, stopCamera and pairWithChannel leaves exactly one of the three panels visible.
 */
package lt.allevel.android.rp.player.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lt.allevel.android.rp.player.R;
import lt.allevel.android.rp.player.comm.PlaybackService;
import lt.allevel.android.rp.remoteplayerlib.comm.PlaylistMode;
import lt.allevel.android.rp.remoteplayerlib.comm.model.Playlist;
import lt.allevel.android.rp.remoteplayerlib.comm.model.SessionClient;

import org.acra.ACRA;

/**
 * A simple {@link Fragment} subclass.
 */
public class QRCodeScanner extends Fragment {
    private static final String TAG = "QRCodeScanner";
    public final int REQUEST_CODE_PERMISSIONS = 17;

    private PreviewView cameraView;
    private ConstraintLayout startScanningPanel;
    private ConstraintLayout viewFinderPanel;
    private ConstraintLayout pairChannelPanel;
    private Button scanBtn;
    private Button backToScanView;
    private Button pairBtn;
    private ToggleButton modeGuideBtn;
    private ToggleButton modeAudienceBtn;
    private ToggleButton modeMonitoringBtn;
    private TextView pairChannelText;
    private ProgressBar pairProgressBar;
    /**
     * Mode stored with the channel by finishPair. It stays AUDIENCE until a mode toggle sets it,
     * and each toggle sets it just before calling finishPair.
     */
    private PlaylistMode mode = PlaylistMode.AUDIENCE;
    /**
     * Channel id from the last lookup that found a playlist. pairWithChannel sets it only on
     * success and finishPair clears it, so an id is stored at most once per successful lookup.
     */
    private transient String channelUrlId;
    /**
     * Non-null only between camera start and stopCamera, which nulls it after unbinding; frame
     * results check it before pairing.
     */
    private ProcessCameraProvider pcp;
    /**
     * Frames are analysed on this one background thread, whichever scan start set the analyzer.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when the service connects and nulled on disconnect; finishPair stores the chosen mode
     * through it.
     */
    private PlaybackService commService;
    /**
     * Taken from the service when it connects; pairWithChannel looks up playlists with it.
     */
    private SessionClient sessionClient;

    public QRCodeScanner() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound here and unbound in onDestroy, so the playback service is created if needed and
        // stays reachable for the fragment's whole life; the connection fills commService and
        // sessionClient.
        getActivity().bindService(new Intent(getActivity(), PlaybackService.class),
                commServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops the frame executor from taking new frames and lets its thread end once
        // queued work finishes.
        analysisExecutor.shutdown();
        getActivity().unbindService(commServiceConn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_q_r_code_scanner, container, false);

        cameraView = view.findViewById(R.id.viewFinder);
        startScanningPanel = view.findViewById(R.id.startScanningPanel);
        viewFinderPanel = view.findViewById(R.id.viewFinderPanel);

        scanBtn = view.findViewById(R.id.scanBtn);
        backToScanView = view.findViewById(R.id.backToScanView);
        // hide camera view
        viewFinderPanel.setVisibility(View.GONE);

        pairChannelPanel = view.findViewById(R.id.pairChannelPanel);
        // The pairing panel and all its buttons start hidden; pairWithChannel decides which of
        // them to show.
        pairChannelPanel.setVisibility(View.GONE);
        pairBtn = view.findViewById(R.id.pairBtn);
        pairBtn.setVisibility(View.GONE);
        modeGuideBtn = view.findViewById(R.id.modeGuideBtn);
        modeGuideBtn.setVisibility(View.GONE);
        modeAudienceBtn = view.findViewById(R.id.modeAudienceBtn);
        modeAudienceBtn.setVisibility(View.GONE);
        modeMonitoringBtn = view.findViewById(R.id.modeMonitoringBtn);
        modeMonitoringBtn.setVisibility(View.GONE);
        pairChannelText = view.findViewById(R.id.pairChannelText);
        pairProgressBar = view.findViewById(R.id.pairProgressBar);

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });
        backToScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCamera();
            }
        });
        // Each mode toggle sets mode and calls finishPair, which stores something only if a lookup
        // has found a playlist since the last store.
        modeAudienceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                QRCodeScanner.this.mode = PlaylistMode.AUDIENCE;
                finishPair();
            }
        });
        modeGuideBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                QRCodeScanner.this.mode = PlaylistMode.GUIDE;
                finishPair();
            }
        });
        modeMonitoringBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                QRCodeScanner.this.mode = PlaylistMode.MONITORING;
                finishPair();
            }
        });
        // Shown with the label Retry after a failed or empty lookup; it restarts scanning rather
        // than repeating the same lookup.
        pairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
            }
        });

        Log.d(TAG, "View init completed.");
        return view;
    }

    /**
     * Swaps to the viewfinder and starts the back camera with a preview and a QR frame analyzer.
     * The camera provider arrives asynchronously, and its listener runs on the main executor, so
     * binding and failure handling can touch views.
     */
    private void startCamera() {
        startScanningPanel.setVisibility(View.GONE);
        pairChannelPanel.setVisibility(View.GONE);
        viewFinderPanel.setVisibility(View.VISIBLE);

        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                                Barcode.FORMAT_QR_CODE)
                        .build();
        // A new scanner client, limited to QR codes, is made on each scan start and captured by
        // the analyzer below.
        BarcodeScanner barcodeScanner = BarcodeScanning.getClient(options);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(getContext());

        cameraProviderFuture.addListener(() -> {
            try {
                pcp = cameraProviderFuture.get();
                Preview preview = new Preview.Builder()
                        .build();
                preview.setSurfaceProvider(cameraView.getSurfaceProvider());

                // build image processing task
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
                // Frames are scanned on analysisExecutor, while the Play services task listeners
                // below, added without an executor, run on the main thread and may therefore
                // change views.
                imageAnalysis.setAnalyzer(analysisExecutor, imageProxy -> {
                    Image mediaImage = imageProxy.getImage();
                    // Frames that carry no underlying image are skipped.
                    if (mediaImage != null) {
                        InputImage image =
                                InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
                        Task<List<Barcode>> task = barcodeScanner.process(image);
                        task.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                            @Override
                            public void onSuccess(List<Barcode> barcodes) {
                                Log.d(TAG, "Barcode scan success: " + barcodes.size());
                                for (Barcode barcode : barcodes) {
                                    Log.d(TAG, "Barcode: " + barcode.getValueType() + " -> " + barcode.getRawValue());
                                    String sval = barcode.getRawValue();
                                    // Only values shaped like rp_<id>_pr are accepted. Any other
                                    // code is ignored and the camera keeps scanning. Frames still
                                    // in flight once the camera stopped (pcp null) pair nothing.
                                    if (pcp != null && sval != null && sval.startsWith("rp_") && sval.endsWith("_pr")) {
                                        // Drops the 3-character prefix and the 3-character suffix:
                                        // for rp_abc_pr (length 9), substring(3) gives abc_pr and
                                        // substring(0, 9 - 6) gives abc.
                                        String channelUrlId = sval.substring(3).substring(0, sval.length() - 6);
                                        Log.i(TAG, "Acquired channel URL ID: " + channelUrlId);

                                        // The camera stops before pairing, so no further frames
                                        // arrive here; break ignores any other codes found in the
                                        // same frame.
                                        stopCamera();
                                        pairWithChannel(channelUrlId);
                                        break;
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Failed to scan barcode: " + e.getMessage(), e);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                            @Override
                            public void onComplete(@NonNull Task<List<Barcode>> task) {
                                // Runs after success or failure alike and releases the frame, so
                                // the analyzer can receive the next one.
                                imageProxy.getImage().close();
                                imageProxy.close();
                            }
                        });
                    }
                });

                // Removes use cases left bound by an earlier scan before the new preview and
                // analyzer are bound to this fragment's lifecycle.
                pcp.unbindAll();

                // bind to lifecycle
                pcp.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
                Log.d(TAG, "Camera started.");
            } catch (Throwable tr) {
                Log.e(TAG, "Failed to init camera: " + tr.getMessage(), tr);
                // No scan runs: back to the start panel, where scan can be pressed again.
                stopCamera();
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    /**
     * Unbinds the camera if one is running and returns to the start panel. When pcp is already
     * null, only the panels change, so it can also be called when no camera runs.
     */
    private void stopCamera() {
        if (pcp != null) {
            pcp.unbindAll();
            pcp = null;
        }
        viewFinderPanel.setVisibility(View.GONE);
        pairChannelPanel.setVisibility(View.GONE);
        startScanningPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the playlist for a scanned channel and shows one of three results: mode choice,
     * load failure, or no playlist. The lookup runs on its own thread, and the result is shown on
     * the main thread when it returns.
     */
    private void pairWithChannel(String channelUrlId) {
        // Shows only the pairing panel with its progress bar; the mode toggles and pair button
        // stay hidden until the result is known.
        viewFinderPanel.setVisibility(View.GONE);
        startScanningPanel.setVisibility(View.GONE);
        pairChannelPanel.setVisibility(View.VISIBLE);

        pairBtn.setVisibility(View.GONE);
        modeGuideBtn.setVisibility(View.GONE);
        modeAudienceBtn.setVisibility(View.GONE);
        modeMonitoringBtn.setVisibility(View.GONE);
        pairChannelText.setText("Looking up for channel information...");
        pairProgressBar.setVisibility(View.VISIBLE);

        Executor mainExecutor = ContextCompat.getMainExecutor(getContext());
        // A one-thread pool made for each lookup keeps the lookup off the main thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(() -> {
            boolean failedFlag = false;
            Playlist playlist = null;
            try {
                // sessionClient is set only once the service connects. If it is still null, the
                // lookup throws and takes the failure branch.
                playlist = sessionClient.getPlaylistForSpecificChannel(channelUrlId);
            } catch (Throwable tr) {
                Log.e(TAG, tr.getClass().getName());
                Log.e(TAG, "Failed to fetch playlist: " + tr.getMessage(), tr);
                failedFlag = true;
                // The failure is also passed to ACRA's error reporter before the panel shows it.
                ACRA.getErrorReporter().handleException(tr);
            }
            // Final copies let the main-thread lambda read the outcome.
            final boolean failed = failedFlag;
            final Playlist found = playlist;

            mainExecutor.execute(() -> {
                // A found playlist comes first. Otherwise failed tells a lookup that threw apart
                // from one that returned null, meaning no playlist.
                if (found != null) {
                    // Only here does the field receive the id, so a mode choice stores nothing
                    // after a failed or empty lookup.
                    this.channelUrlId = channelUrlId;
                    pairChannelText.setText("Ready to sync with the playlist \"" + found.getName()
                            + "\". Before syncing, please choose the mode for this device:");
                    pairBtn.setText("OK");
                    pairBtn.setVisibility(View.GONE);
                    modeGuideBtn.setVisibility(View.VISIBLE);
                    modeAudienceBtn.setVisibility(View.VISIBLE);
                    modeMonitoringBtn.setVisibility(View.VISIBLE);
                } else {
                    if (failed) {
                        pairChannelText.setText("Unable to load the channel's data. Make sure your device is connected to the internet.");
                        pairBtn.setText("Retry");
                        pairBtn.setVisibility(View.VISIBLE);
                        modeGuideBtn.setVisibility(View.GONE);
                        modeAudienceBtn.setVisibility(View.GONE);
                        modeMonitoringBtn.setVisibility(View.GONE);
                    } else {
                        pairChannelText.setText("No playlist assigned to this channel. Assign a playlist in the Remote Manager application and try again.");
                        pairBtn.setText("Retry");
                        pairBtn.setVisibility(View.VISIBLE);
                        modeGuideBtn.setVisibility(View.GONE);
                        modeAudienceBtn.setVisibility(View.GONE);
                        modeMonitoringBtn.setVisibility(View.GONE);
                    }
                }
                pairProgressBar.setVisibility(View.GONE);
            });
        });
        // The pool's one thread ends once the lookup is done.
        executor.shutdown();
    }

    /**
     * Writes the scanned channel id with the current mode to the playback service, then clears it;
     * later calls store nothing until another lookup succeeds.
     */
    private void finishPair() {
        if (channelUrlId != null) {
            commService.storeChannelUrlId(channelUrlId, mode);
        }
        // clean up
        channelUrlId = null;
    }

    /**
     * On connect, fills commService and sessionClient from the service's local binder; on
     * disconnect, only commService is cleared.
     */
    private ServiceConnection commServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Comm. service connected.");
            commService = ((PlaybackService.LocalBinder) service).getInstance();
            sessionClient = commService.getSessionClient();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    /**
     * True only when the camera permission is granted for this fragment's context.
     */
    private boolean allPermissionsGranted() {
        return ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
