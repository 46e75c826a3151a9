package ctd.service.remote.base;

import ctd.dictionary.Dictionary;
import ctd.util.annotation.RpcService;

import java.util.Map;

/**
 * 平台应用管理接口
 *
 */
public interface ApplicationLoader {
	
	/**
	 * 获取应用元数据
	 * @param id 字典ID
	 * @param app 应用标识
	 * @return 字典实例
	 */
    @RpcService
    Dictionary getDictionary(String id, String app);
    
    /**
	 * 创建平台应用
	 * @param module 应用模块
	 * @throws Exception 创建失败时
	 */
    @RpcService
    void createModule(Map<String, Object> module) throws Exception;
    
    /**
	 * 移除应用模块
	 * @param module 应用模块
	 */
    @RpcService
    void removeModule(Map<String, String> module);
    
    /**
	 * 保存系统信息
	 * @param app 应用信息
	 * @return map
	 * @throws Exception 保存失败时
	 */
    @RpcService
    Map<String,Object> saveApp(Map<String, Object> app) throws Exception;
    
    /**
	 * 保存应用目录信息
	 * @param cata 应用目录信息
	 * @return map
	 * @throws Exception 保存失败时
	 */
    @RpcService
    Map<String,Object> saveCatalog(Map<String, Object> cata) throws Exception;
    
    /**
	 * 保存应用模块
	 * @param module 应用模块信息
	 * @return map
	 * @throws Exception 保存失败时
	 */
    @RpcService
    Map<String,Object> saveModule(Map<String, Object> module) throws Exception;
   
    /**
	 * 移除应用
	 * @param app 应用信息
	 * @return map
	 */
    @RpcService
    Map<String, Object> remove(Map<String, String> app);
    
}
