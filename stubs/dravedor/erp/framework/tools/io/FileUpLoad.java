// ERP框架的替身(stand-in):上传处理属于真正的框架,不在本模块
package dravedor.erp.framework.tools.io;

import javax.servlet.http.HttpServlet;

public class FileUpLoad extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
