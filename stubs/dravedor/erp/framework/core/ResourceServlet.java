// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.core;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 交给容器的默认servlet输出Web应用中的文件
		getServletContext().getNamedDispatcher("default").forward(request, response);
	}
}
