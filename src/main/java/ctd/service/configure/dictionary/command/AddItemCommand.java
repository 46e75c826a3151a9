/*
 * Adds one item to an existing dictionary, as a table row or an XML entry depending on the body's
 * dicType. It then reloads that dictionary and broadcasts the change. res gets code 200 with
 * "Created" plus the stored props, or 500 with the error message.
 */
package ctd.service.configure.dictionary.command;

import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryUtil;
import ctd.dictionary.TableDictionary;
import ctd.util.CnToWB;
import ctd.util.PyConverter;
import ctd.util.S;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddItemCommand implements Command {
	
	private static final Logger logger = LoggerFactory.getLogger(AddItemCommand.class);
	
	@Override
	@SuppressWarnings("unchecked")
	public void process(Map<String, Object> req, Map<String, Object> res){
		if(!CommandHelper.validateRequest(req, res))
			return;
		
		HashMap<String,Object> data = (HashMap<String,Object>)req.get("body");
		String msg = "Success";
		int code = 200;
		String id = (String)data.get("id");
		try{
			msg = "Created";

			String key = (String)data.get("key");
			String text = (String)data.get("text");
			String parentKey = (String)data.get("parentKey");
			
			List<HashMap<String,Object>> p = (List<HashMap<String,Object>>)data.get("props");
			HashMap<String,String> props = new HashMap<String, String>();
			for(HashMap<String, Object> m : p){
				String name = S.obj2String(m.get("name"));
				String value = S.obj2String(m.get("value"));
				// pyCode and wbCode are derived from the item text, whatever value was sent.
				if(name.equals("pyCode"))
					value = PyConverter.getFirstLetter(text);
				else if(name.equals("wbCode"))
					value = CnToWB.getWBCode(text);
				props.put(name, value);
			}
			if(String.valueOf(data.get("dicType")).equals("TableDictionary")){
				TableDictionary dic = (TableDictionary) DictionaryController.instance().get(id);
				// The schema is found from the entity name cut before its last space: "mod.Office
				// a" gives "mod.Office".
				String scId = CommandHelper.findScByEntry(S.substringBeforeLast(dic.getEntityName(), " "));
				
				DictionaryUtil.createTableDicItem(id, key, text, parentKey, props, scId);
			}else{
				DictionaryUtil.createXMLDicItem(id, key, text, parentKey, props);
			}
			
			// props is written before the reload, so a failing reload still returns it alongside
			// code 500.
			res.put("props",props);
			DictionaryController.instance().reload(id);
			WatchHelper.send("dictionaryUpdate", id, 0);
		}catch(Exception e){
			logger.error("create dic[{}] item error.",id,e);
			code = 500;
			msg = e.getMessage();
		}
		
		res.put("code", code);
		res.put("msg", msg);
		
	}
}
