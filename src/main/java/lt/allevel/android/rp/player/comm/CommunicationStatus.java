package lt.allevel.android.rp.player.comm;

/**
 * The Communication Status representation in a simple form.
 */
public enum CommunicationStatus {
    CONNECTED,
    DISCONNECTED
}
