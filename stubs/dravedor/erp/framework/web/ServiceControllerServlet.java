// ERP框架的替身(stand-in):服务分发属于真正的框架,不在本模块
package dravedor.erp.framework.web;

import javax.servlet.http.HttpServlet;

public class ServiceControllerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
