/*
 * Runs the built erp webapp in an embedded Tomcat. Before starting, it writes two test files into
 * the webapp and deletes the old log. It checks that a resource comes back with the expected
 * Expires header, an HTML page comes back as UTF-8, and the druid page redirects to login. After
 * stopping Tomcat, it expects the log to hold both the start message and the stop message.
 */
package dravedor.erp.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Test;

public class TomcatListenerTest {
	// 构建时布局好的: <dravedor>/<tomcat>/webapps/erp
	private static final File DRAVEDOR = new File("target/dravedor");
	/**
	 * The path is relative to the working directory, so the test must run from the project root
	 * after the build has laid out target.
	 */
	private static final File WEBAPP = new File(DRAVEDOR, "apache-tomcat-7.0.109/webapps/erp");

	@Test
	public void startsServesAndStopsTheWebapp() throws Exception {
		write("resource/test.txt", "资源");
		write("web/test.html", "<p>页面</p>");
		File log = new File(DRAVEDOR, "logs/erp.log");
		// Deleting the log first means the checks below only see this run's lines. If the file is
		// missing, the false result is ignored.
		log.delete();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 lets the OS pick a free port, which is read back below through getLocalPort.
		tomcat.setPort(0);
		Context context = tomcat.addWebapp("/erp", WEBAPP.getAbsolutePath());
		// spring-web在测试类路径和WEB-INF/lib中各有一份,只扫描WEB-INF/lib
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		try {
			String base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/erp/";
			HttpURLConnection resource = open(base + "resource/test.txt");
			assertEquals(200, resource.getResponseCode());
			// This is an exact match against a value computed after the response arrived, not
			// against a fixed string.
			assertEquals(ExpiresFilter.getGMTTimeString(), resource.getHeaderField("Expires"));
			assertEquals("text/html;charset=UTF-8", open(base + "web/test.html").getContentType());
			HttpURLConnection druid = open(base + "druid/index.html");
			// The 302 is only visible because open turns off following redirects.
			assertEquals(302, druid.getResponseCode());
			assertTrue(druid.getHeaderField("Location").endsWith("login.html"));
		} finally {
			// Stopping in finally frees the port and threads even when an assertion fails. It also
			// produces the stop message checked below.
			tomcat.stop();
		}
		// The log is read only after stop, because the stop message is written at shutdown.
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The whole log text is the failure message, so a failed check shows what was actually
		// logged.
		assertTrue(text, text.contains("ERP服务已启动：/erp"));
		assertTrue(text, text.contains("ERP服务已停止"));
	}

	private static void write(String path, String text) throws Exception {
		File file = new File(WEBAPP, path);
		file.getParentFile().mkdirs();
		// Files.write replaces any file left by an earlier run.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * No request is sent until a response method such as getResponseCode is called.
	 */
	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}
}
