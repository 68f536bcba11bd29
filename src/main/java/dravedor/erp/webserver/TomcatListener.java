/*
 * Prepares the web application when its servlet context starts. Framework jars are added to the
 * webapp class loader, log4j is configured from a file under WEB-INF, then filters, servlets and a
 * listener are registered before ERPServer.start runs. On shutdown, ERPServer.stop is called. Jar
 * loading comes first because the later steps name framework classes as strings. An ERPException
 * thrown by any step propagates out of contextInitialized.
 */
package dravedor.erp.webserver;

import dravedor.erp.framework.core.ERPServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.servlet.annotation.WebListener;

import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.web.filter.CharacterEncodingFilter;

@WebListener
public class TomcatListener implements ServletContextListener {

	/**
	 * Logging is configured before registration and server start, so any logging done in those
	 * later steps already uses the file settings.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		// 加载框架中的jar到当前Web应用的类加载器中
		loadFrameworkJars(event.getServletContext());
		// 加载log4j的配置信息
		Properties log4jConfiguration = loadLog4jConfiguration(event.getServletContext());
		// 应用log4j的配置
		PropertyConfigurator.configure(log4jConfiguration);
		// 注册相关的filter和servlet
		registerFilterAndServlet(event.getServletContext());
		ERPServer.start(event.getServletContext());
	}

	/**
	 * Reads WEB-INF/config/log4j.properties under the deployed webapp root and rewrites relative
	 * appender file paths. If the file cannot be read, ERPException is thrown with the absolute
	 * path in its message.
	 */
	private Properties loadLog4jConfiguration(ServletContext context) {
		Properties properties = new Properties();
		File configFile = new File(context.getRealPath("/"), "WEB-INF/config/log4j.properties");
		try (FileInputStream inputStream = new FileInputStream(configFile)) {
			properties.load(inputStream);
		} catch (IOException e) {
			String format = String.format("加载Log4j配置文件错误：%s", configFile.getAbsolutePath());
			throw new ERPException(ERPExceptionType.ERROR, format, e);
		}
		// Relative log paths are based three directory levels above the webapp root. For a root of
		// /a/b/c/d this is /a, so a File value "./logs/app.log" becomes /a/./logs/app.log.
		File dravedorDir = new File(context.getRealPath("/")).getParentFile().getParentFile().getParentFile();
		properties.stringPropertyNames().forEach(key -> {
			// Only keys of the form log4j.appender.<name>.File are changed, and only when their
			// value starts with '.'; absolute paths stay as written.
			if (key.trim().startsWith("log4j.appender.") && key.trim().endsWith(".File")) {
				String property = properties.getProperty(key);
				if (property.trim().startsWith(".")) {
					// 如果是以.开头的,则使用完整地址
					properties.put(key, new File(dravedorDir, property).getAbsolutePath());
				}
			}
		});
		return properties;
	}

	/**
	 * Counterpart of ERPServer.start in contextInitialized.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// 停止ERP的运行
		ERPServer.stop();
	}

	/**
	 * Collects every .jar under ../lib/framework, relative to the webapp root, and adds each one
	 * as a repository of the Tomcat webapp class loader. The cast requires this class to have been
	 * loaded by that loader.
	 */
	private synchronized void loadFrameworkJars(ServletContext context) {
		try {
			List<File> jars = new ArrayList<File>();
			File libFile = new File(context.getRealPath("/"), "../lib/framework");
			addJars(libFile, jars);
			WebappClassLoaderBase loader = (WebappClassLoaderBase) this.getClass().getClassLoader();
			for (File jar : jars) {
				loader.addRepository(jar.toURI().toURL().toString());
			}
		} catch (MalformedURLException e) {
			throw new ERPException("加载JAR失败:", e);
		}
	}

	/**
	 * Walks the tree recursively, skipping hidden files and directories and ignoring files that
	 * are not jars. The extension check ignores case, so .JAR also counts.
	 */
	private void addJars(File file, List<File> jars) {
		if (file == null || file.isHidden()) {
			return;
		} else if (file.isFile()) {
			if (file.getName().toLowerCase().endsWith(".jar")) {
				jars.add(file);
			}
		} else if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				addJars(f, jars);
			}
		}
	}

	private void registerFilterAndServlet(ServletContext servletContext) {
		// An Expires value of -1 makes analyExpiresValue choose the fixed past date, so /resource
		// and /tmp responses go out as already expired. The true flag places these mappings after
		// any declared in the deployment descriptor.
		FilterRegistration.Dynamic expiresFilter = servletContext.addFilter("ExpiresFilter", ExpiresFilter.class.getName());
		expiresFilter.setInitParameter("Expires", "-1");
		expiresFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/resource/*", "/tmp/*");

		FilterRegistration.Dynamic g3HttpRequestFilter = servletContext.addFilter("G3HttpRequestFilter", "dravedor.erp.framework.core.G3HttpRequestFilter");
		g3HttpRequestFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/*");

		// forceEncoding makes UTF-8 apply to responses as well as requests for /web paths.
		FilterRegistration.Dynamic webEncodingFilter = servletContext.addFilter("webEncodingFilter", CharacterEncodingFilter.class.getName());
		webEncodingFilter.setInitParameter("encoding", "UTF-8");
		webEncodingFilter.setInitParameter("forceEncoding", "true");
		webEncodingFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/web/*");

		ServletRegistration.Dynamic servlet = servletContext.addServlet("FileUpLoad", "dravedor.erp.framework.tools.io.FileUpLoad");
		servlet.addMapping("/FileUpLoad");

		// /tmp and /resource, the paths of this servlet and the next, are the ones ExpiresFilter
		// covers.
		servlet = servletContext.addServlet("TemporaryResourceServlet", "dravedor.erp.framework.core.TemporaryResourceServlet");
		servlet.addMapping("/tmp/*");

		servlet = servletContext.addServlet("ResourceServlet", "dravedor.erp.framework.core.ResourceServlet");
		servlet.addMapping("/resource/*");

		servlet = servletContext.addServlet("ServiceController", "dravedor.erp.framework.web.ServiceControllerServlet");
		servlet.addMapping("/ServiceController");

		// Statistics view under /druid; the allow parameter limits access to requests from the
		// local address.
		servlet = servletContext.addServlet("DruidStatViewServlet", "com.alibaba.druid.support.http.StatViewServlet");
		servlet.addMapping("/druid/*");
		servlet.setInitParameter("resetEnable", "true");
		servlet.setInitParameter("allow", "127.0.0.1");
		servlet.setInitParameter("loginUsername", "druid");
		servlet.setInitParameter("loginPassword", "<DRUID_PASSWORD>");

		// Added by class name, like the filters and servlets above.
		servletContext.addListener("dravedor.erp.framework.core.G3HttpRequestListener");
	}

}
