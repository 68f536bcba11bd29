// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.exception;

public enum ERPExceptionType {
	ERROR
}
