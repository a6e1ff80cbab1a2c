/*
 * Declares an empty class with no fields or methods.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.receiver;

public class ReceiverService {

}
