// ERP框架的替身(stand-in):真正的框架另行发布
package dravedor.erp.framework.core;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class G3HttpRequestListener implements ServletRequestListener {

	@Override
	public void requestInitialized(ServletRequestEvent event) {

	}

	@Override
	public void requestDestroyed(ServletRequestEvent event) {

	}
}
