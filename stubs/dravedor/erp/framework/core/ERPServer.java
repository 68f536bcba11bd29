// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class ERPServer {
	private static final Logger logger = Logger.getLogger(ERPServer.class);

	public static void start(ServletContext context) {
		logger.info(String.format("ERP服务已启动：%s", context.getContextPath()));
	}

	public static void stop() {
		logger.info("ERP服务已停止");
	}
}
