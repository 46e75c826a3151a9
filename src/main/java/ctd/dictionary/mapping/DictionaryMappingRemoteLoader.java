/*
 * Loads a mapping by asking the shared controller singleton, so the id goes through the same
 * lookup from dictionary id to mapping id.
 */
package ctd.dictionary.mapping;

import ctd.controller.ConfigurableLoader;
import ctd.controller.exception.ControllerException;

/**
 * 远程字典加载器
 * 
 */
public class DictionaryMappingRemoteLoader implements ConfigurableLoader<DictionaryMapping> {

	@Override
	public DictionaryMapping load(String id) throws ControllerException {
		return DictionaryMappingController.instance().get(id);
	}

}
