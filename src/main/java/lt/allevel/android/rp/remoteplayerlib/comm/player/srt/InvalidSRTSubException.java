/*
 * Unchecked exception for invalid SRT subtitle data; each constructor passes its arguments
 * straight to the matching RuntimeException constructor.
 */
package lt.allevel.android.rp.remoteplayerlib.comm.player.srt;

public class InvalidSRTSubException extends RuntimeException {

	private static final long serialVersionUID = -8672533341983848962L;

	public InvalidSRTSubException() {
	}
	
	public InvalidSRTSubException(String message) {
		super(message);
	}
	
	public InvalidSRTSubException(Throwable throwable) {
		super(throwable);
	}

	public InvalidSRTSubException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * The two flags decide whether suppressed exceptions are recorded and whether a stack trace is
	 * filled in.
	 */
	public InvalidSRTSubException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
		super(message, throwable, enableSuppression, writableStackTrace);
	}
}
