// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.core;

public class TemporaryResourceServlet extends ResourceServlet {
	private static final long serialVersionUID = 1L;
}
