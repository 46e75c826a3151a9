package ctd.controller;

import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;

/**
 * 可设置配置装载器
 *
 */
public interface ConfigurableLoader<T extends Configurable> {
	/**
	 * 装载一个配置
	 */
	@RpcService
	public T load(String id) throws ControllerException;
}
