package ctd.print;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * Both callbacks return void, so results go into the map or list passed in.
 */
public interface IHandler {

	/**
	 * 填充打印参数
	 * @param parameters
	 * @param data
	 * @param ctx
	 * @throws PrintException
	 */
	public abstract void getParameters(Map<String, Object> parameters,
			Map<String, Object> data,Context ctx) throws PrintException;

	/**
	 * 填充打印字段
	 * @param data
	 * @param fields
	 * @param ctx
	 * @throws PrintException
	 */
	public abstract void getFields(Map<String, Object> data,
			List<Map<String, Object>> fields,Context ctx) throws PrintException;

}
