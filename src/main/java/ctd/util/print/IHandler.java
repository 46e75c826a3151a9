package ctd.util.print;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * 打印预览肯定会有JRDataSource所以这里只负责处理参数的获取问题.
 * 有的参数是可以保存到数据库中的,有的则要每次获取
 */
public interface IHandler {
	
	/**
	 * 获取jasper文件所设置的parameter变量的值
	 * 
	 * @param params 打印的参数
	 * @param op 存储值的Map
	 * @param ctx 上下文
	 */
	public void getParameters(Map<String, Object> params,
			Map<String, Object> op, Context ctx) throws PrintException;
	/**
	 * 获取jasper文件所设置的field变量的值，如果没有field，则可以不需要
	 * 
	 * @param params 打印的参数
	 * @param ops 存储值的List
	 * @param ctx 上下文
	 */
	public void getFields(Map<String, Object> params,List<Map<String, Object>> ops, Context ctx) throws PrintException;

}
