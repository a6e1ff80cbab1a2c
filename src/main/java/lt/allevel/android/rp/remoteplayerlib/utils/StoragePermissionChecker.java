/*
 * Requests a fixed set of runtime permissions covering camera, location, network, Wi-Fi and
 * Bluetooth, and reports the outcome through a CompletableFuture. check() completes the future at
 * once when all of them are already granted; otherwise it starts a system request. That future
 * then completes only when onRequestPermissionsResult is called with the matching request code,
 * successfully only if every required permission was granted. A single static pending future is
 * shared by all instances, so repeated checks while a request is outstanding return the same
 * future.
 */
package lt.allevel.android.rp.remoteplayerlib.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class StoragePermissionChecker implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String TAG = "StoragePermissionChecker";
	/**
	 * Built once at class load; the Bluetooth scan and connect entries are added only on Android
	 * 12 (API S) and later.
	 */
	public static List<String> REQUIRED_PERMISSIONS = new LinkedList<>();

	static {
		REQUIRED_PERMISSIONS.add(Manifest.permission.CAMERA);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_NETWORK_STATE);
		REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_WIFI_STATE);
		REQUIRED_PERMISSIONS.add(Manifest.permission.CHANGE_WIFI_STATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			REQUIRED_PERMISSIONS.add(Manifest.permission.BLUETOOTH_SCAN);
			REQUIRED_PERMISSIONS.add(Manifest.permission.BLUETOOTH_CONNECT);
		}
		REQUIRED_PERMISSIONS.add(Manifest.permission.BLUETOOTH);
	}
	/**
	 * Static, so every checker shares it; it is non-null while a system request awaits its result.
	 */
	private static CompletableFuture<Void> pendingFuture = null;

	private int reqCode;

	public StoragePermissionChecker(int reqCode) {
		this.reqCode = reqCode;
	}

	public synchronized CompletableFuture<Void> check(Activity activity) {
		if (pendingFuture != null) {
			return pendingFuture;
		}

		Log.i(TAG, "Checking for required permissions...");

		CompletableFuture<Void> future = pendingFuture = new CompletableFuture<>();

		if (REQUIRED_PERMISSIONS.stream().allMatch(permission -> ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)) {
			Log.i(TAG, "Permissions already granted.");
			pendingFuture.complete(null);
			// Cleared after completing, so the next check runs a fresh test instead of returning a
			// finished future.
			pendingFuture = null;
		} else {
			Log.i(TAG, "Asking for required permission...");
			ActivityCompat.requestPermissions(
					activity,
					REQUIRED_PERMISSIONS.toArray(new String[REQUIRED_PERMISSIONS.size()]),
					reqCode);
		}

		// Returns the local reference, because pendingFuture may already have been cleared above.
		return future;
	}

	@Override
	public synchronized void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Log.i(TAG, "onPermissionResult: " + requestCode + " vs " + this.reqCode);

		if (this.reqCode == requestCode) {
			// Only permissions reported in this result count; a required permission missing from
			// the arrays makes the check fail.
			Set<String> permissionsGranted = new HashSet<>(permissions.length);

			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permissionsGranted.add(permissions[i]);
				}
			}

			// For example, if the user denies only CAMERA, the granted set lacks it and the future
			// fails with a SecurityException.
			boolean isAvailable = permissionsGranted.containsAll(REQUIRED_PERMISSIONS);

			if (pendingFuture != null) {
				if (isAvailable) {
					Log.i(TAG, "Permissions granted OK.");
					pendingFuture.complete(null);
				} else {
					Log.i(TAG, "Required permissions not available.");
					StringBuilder sbReq = new StringBuilder();
					REQUIRED_PERMISSIONS.stream().forEach(perm -> sbReq.append('\n').append(perm));
					StringBuilder sbPres = new StringBuilder();
					permissionsGranted.stream().forEach(perm -> sbPres.append('\n').append(perm));
					Log.i(TAG, "Required permissions: " + sbReq.toString());
					Log.i(TAG, "Granted permissions: " + sbPres.toString());
					pendingFuture.completeExceptionally(
							new SecurityException("Required permissions not available"));
				}
				pendingFuture = null;
			} else {
				// A result with this request code but no pending future is only logged.
				Log.w(TAG, "Cannot report permission state: pendingFuture is NULL");
			}
		}

		return;
	}

}
