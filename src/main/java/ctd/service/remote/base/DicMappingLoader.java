package ctd.service.remote.base;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.mapping.DictionaryMapping;
import ctd.util.annotation.RpcService;

/**
 * 字典映射
 *
 */
public interface DicMappingLoader {
	/**
     * 根据文本获取编码
     * @param id 字典ID
     * @param text 文本
     * @return 获取到的数据key
     * @throws ControllerException 控制器异常
     */
    @RpcService
    public String getMappingKey(String id, String text) throws ControllerException;
    /**
     * 根据编码获取文本
     * @param id 字典ID
     * @param key 编码
     * @return 获取到的数据的文本
     * @throws ControllerException 控制器异常
     */
    @RpcService
    public String getMappingText(String id, String key) throws ControllerException;
    /**
     * 获取字典映射数据
     * @param id 字典ID
     * @return 字典映射对象
     * @throws ControllerException 控制器异常
     */
    @RpcService
    public DictionaryMapping getDictionaryMapping(String id) throws ControllerException;
}
