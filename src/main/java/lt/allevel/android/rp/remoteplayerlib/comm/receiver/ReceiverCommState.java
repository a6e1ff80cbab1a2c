/*
 * Defines the two values OK and FAILED for a receiver's communication state.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

public enum ReceiverCommState {

	OK,
	FAILED;
	
}
