/*
 * Looks up the text for the request's "value" in the dictionary named by "key" and returns it as
 * the body. When the lookup fails or yields empty text, the original value is returned instead.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.util.S;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchItemTextCommand implements Command {
	private static final Logger logger = LoggerFactory.getLogger(SearchItemTextCommand.class);
	
	@Override
	public void process(Map<String, Object> req, Map<String, Object> res) {
		String value = S.obj2String(req.get("value"));
		try {
			String dicId = S.obj2String(req.get("key"));
			Dictionary d = DictionaryController.instance().get(dicId);
			String text = d.getText(value);
			if( !StringUtils.isEmpty(text)) value = text;
		}catch(ControllerException e){
			logger.error(e.getMessage(), e);
		} 
		res.put("body", value);
	}

}
