/*
 * Base class for the viewer's checked errors. Each carries a ViewerExceptionCode appended to its
 * message and a temporary flag that stays false unless a constructor sets it.
 * getUserFacingErrorMessage returns null here, and subclasses may override it.
 */
package pl.evdedex.kuchnia.google.play;

public abstract class ViewerException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public boolean temporary = false;
	private final ViewerExceptionCode _errorCode;
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message) {
		// Example: NOT_FOUND with message "Missing" gives "Missing (Code NOT_FOUND)", since
		// concatenation uses the enum name, not the number.
		super(message+" (Code "+errorCode+")");
		_errorCode  = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable parent) {
		super(message+" (Code "+errorCode+")", parent);
		_errorCode  = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable parent, final boolean isTemporary) {
		super(message+" (Code "+errorCode+")", parent);
		_errorCode  = errorCode;
		temporary   = isTemporary;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, final boolean isTemporary) {
		super(message+" (Code "+errorCode+")");
		_errorCode  = errorCode;
		temporary   = isTemporary;
	}
	
	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}
	
	public String getUserFacingErrorMessage() {
		return null;
	}
}
