/*
 * Checks ExpiresFilter end to end on mock servlet objects: init parameters set the Expires offset
 * and a Cache-Control value, then doFilter runs with a lambda chain standing in for the downstream
 * servlet. The assertions expect an Expires date near the shifted time, the configured
 * Cache-Control, no Connection header and an untouched Content-Language.
 */
package dravedor.erp.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ExpiresFilterTest {

	@Test
	public void setsConfiguredHeadersAndDropsConnectionClose() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		// The offset of 1 day plus 2 hours is 26 hours, which is the 26 used for the expected time
		// below.
		config.addInitParameter("Expires", "1 days 2 hours");
		config.addInitParameter("Cache-Control", "no-cache");
		ExpiresFilter filter = new ExpiresFilter();
		filter.init(config);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The clock is read before the filter runs, so the filter's own time comes slightly later.
		long now = System.currentTimeMillis();
		// The chain sets Connection after the filter has handed the request on, so the null check
		// below expects the filter to affect headers written downstream.
		filter.doFilter(new MockHttpServletRequest(), response, (req, res) -> {
			((HttpServletResponse) res).setHeader("Connection", "Close");
			((HttpServletResponse) res).setHeader("Content-Language", "zh");
		});
		// 过滤器自己减去8小时(东八区)
		long expected = now + TimeUnit.HOURS.toMillis(26 - 8);
		// 'GMT' is a quoted literal, so parse reads the date in the JVM default time zone. The
		// pattern has two spaces after the comma, so it must match the header text exactly.
		SimpleDateFormat format = new SimpleDateFormat("EEE,  dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		long expires = format.parse(response.getHeader("Expires")).getTime();
		// Two seconds cover the gap between the two clock reads plus up to 999 ms that the
		// seconds-only format drops.
		assertTrue(Math.abs(expires - expected) < 2000);
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		assertNull(response.getHeader("Connection"));
		assertEquals("zh", response.getHeader("Content-Language"));
	}
}
