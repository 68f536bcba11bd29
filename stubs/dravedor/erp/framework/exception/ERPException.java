// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.exception;

public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ERPException(ERPExceptionType type, String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(String message, Throwable cause) {
		this(ERPExceptionType.ERROR, message, cause);
	}
}
