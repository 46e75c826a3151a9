package ctd.service.remote.base;

import ctd.dictionary.Dictionary;
import ctd.util.annotation.RpcService;

import org.dom4j.Document;

public interface DictionaryLoader {
	@RpcService
	Dictionary getDictionary(String id);
	
	@RpcService
	String getDictionaryStr(String id);
	
	/**
	 * 注册字典
	 * @param id 字典ID
	 * @param xmldic XML字典
	 * @return 是否注册成功
	 */
	@RpcService
	Boolean registerDictionary(String id, Document xmldic);
	
	@RpcService
	Document getLocalDics(String id);
}
