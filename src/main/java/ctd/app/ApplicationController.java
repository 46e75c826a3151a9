/*
 * Lazily created singleton controller whose loader fetches applications from AppConfigController.
 * Because all applications share one definition, reloading any id resets that controller and
 * reloads every cached application.
 */
package ctd.app;

import ctd.config.app.AppConfigController;
import ctd.config.app.Application;
import ctd.controller.support.AbstractController;

/**
 * 应用controller:与AppConfigController答以同一个应用对象(应用定义文件中的app元素)
 */
public class ApplicationController extends AbstractController<Application> {
	private static ApplicationController instance;

	private ApplicationController() {
		setLoader(id -> AppConfigController.instance().getApplication(id));
	}

	public static ApplicationController instance() {
		if (instance == null) {
			instance = new ApplicationController();
		}
		return instance;
	}

	/**
	 * 应用定义在一个文件中:重新读该文件
	 */
	@Override
	public void reload(String id) {
		// The id is ignored: the shared source is reset first, and then every cached entry is
		// reloaded through the loader.
		AppConfigController.instance().reset();
		reloadAll();
	}
}
