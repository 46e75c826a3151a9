/*
 * Lazily created singleton controller for Print definitions, which loads them through
 * PrintLocalLoader.
 */
package ctd.print;

import ctd.controller.exception.ControllerException;
import ctd.controller.support.AbstractController;

public class PrintController extends AbstractController<Print> {

	private static PrintController instance;

	private PrintController() {
		this.setLoader(new PrintLocalLoader());
		instance = this;
	}

	public static PrintController instance() {
		if (instance == null) {
			instance = new PrintController();
		}
		return instance;
		
	}

	/**
	 * A lookup failure comes back as null rather than as a ControllerException, so callers must
	 * check the result.
	 */
	public Print getPrint(String id) {
		try {
			return this.get(id);
		} catch (ControllerException e) {
			return null;
		}
	}

}
