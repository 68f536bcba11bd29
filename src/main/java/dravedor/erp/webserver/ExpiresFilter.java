/*
 * Adds the response headers given as this filter's init parameters to each request it handles, and
 * drops any attempt by later code to set Connection to Close. init reads each parameter once into
 * replyHeaders. An Expires value becomes either a fixed past date string, for values starting with
 * '-', or a count of milliseconds. doFilter turns that count into a date on every request. The
 * static formatter and the cached date string are shared by both paths.
 */
package dravedor.erp.webserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class ExpiresFilter implements Filter {
	/**
	 * Header name and value pairs; init replaces this placeholder, so init must run before
	 * doFilter.
	 */
	private String[][] replyHeaders = new String[][] { new String[0] };

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// 写入配置的响应头
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		for (int i = 0; i < replyHeaders.length; i++) {
			String key = replyHeaders[i][0];
			String value = replyHeaders[i][1];
			if ("Expires".equals(key)) {
				// A value equal to the cached past date came from a negative setting and is sent
				// unchanged. Any other Expires value is the millisecond count from
				// analyExpiresValue: "7200000" gives now plus two hours, minus the eight hours
				// subtracted below.
				if (!value.equals(expiresDate)) {
					// 延迟指定的毫秒数
					long time = System.currentTimeMillis() + Long.parseLong(value) - (8 * 60 * 60 * 1000);
					Date date = new Date(time);
					value = sdf.format(date);
				}
			}
			httpServletResponse.setHeader(key, value);
		}
		// Only setHeader is overridden, so a Connection: Close header (case ignored) is dropped,
		// while other headers and other header methods reach the response unchanged.
		chain.doFilter(request, new HttpServletResponseWrapper(httpServletResponse) {
			@Override
			public void setHeader(String name, String value) {
				if ("Connection".equalsIgnoreCase(name) && "Close".equalsIgnoreCase(value)) {
					// 过滤该行为,防止服务器因Connection的Header设置为Close而关闭连接状态
				} else {
					super.setHeader(name, value);
				}
			}
		});
	}

	/**
	 * Shared by doFilter and getGMTTimeString; the English locale keeps day and month names fixed.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("EEE,  dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

	@Override
	public void init(FilterConfig config) throws ServletException {
		Enumeration<String> names = config.getInitParameterNames();
		ArrayList<String[]> tmp = new ArrayList<String[]>();
		while (names.hasMoreElements()) {
			String key = names.nextElement();
			String value = config.getInitParameter(key);
			if ("Expires".equals(key)) {
				value = analyExpiresValue(value);
			}
			tmp.add(new String[] { key, value });
		}
		replyHeaders = new String[tmp.size()][2];
		tmp.toArray(replyHeaders);
	}

	private static String analyExpiresValue(String value) {
		if (value.startsWith("-")) {
			return getGMTTimeString();
		} else {
			// Each unit word takes the token before it: "1 days 2 hours" gives 86400000 + 7200000
			// = 93600000. Other words are skipped, and a unit word with no number before it fails
			// to parse.
			String[] array = value.split("[ ]");
			String pre = null;
			long total = 0;
			for (int i = 0; i < array.length; i++) {
				String now = array[i];
				if (pre == null) {
					pre = array[i];
				}
				if ("days".equals(now)) {
					long days = Long.parseLong(pre);
					total += TimeUnit.DAYS.toMillis(days);
				} else if ("hours".equals(now)) {
					long hours = Long.parseLong(pre);
					total += TimeUnit.HOURS.toMillis(hours);
				} else if ("minutes".equals(now)) {
					long minutes = Long.parseLong(pre);
					total += TimeUnit.MINUTES.toMillis(minutes);
				} else if ("seconds".equals(now)) {
					long seconds = Long.parseLong(pre);
					total += TimeUnit.SECONDS.toMillis(seconds);
				}
				pre = now;
			}
			return Long.toString(total);
		}
	}

	private static String expiresDate = null;

	/**
	 * Built on the first call from a fixed past local date at midnight, then cached. Later calls
	 * return the same string, which doFilter compares against.
	 */
	public static String getGMTTimeString() {
		if (expiresDate == null) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(GregorianCalendar.YEAR, 1999);
			gc.set(GregorianCalendar.MONTH, GregorianCalendar.OCTOBER);
			gc.set(GregorianCalendar.DATE, 25);
			gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gc.set(GregorianCalendar.MINUTE, 0);
			gc.set(GregorianCalendar.SECOND, 0);
			Date date1999 = gc.getTime();
			expiresDate = sdf.format(date1999);
		}
		return expiresDate;
	}

}
