package crawler.common.sharepoint.exception;

/**
 * A failed request to SharePoint: an HTTP status other than 200, or an unusable answer.
 */
public class SharepointHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public SharepointHttpException(String message) {
		super(message);
	}

	public SharepointHttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
