/*
 * Masks privacy-sensitive fields in place. It fetches the current domain's rule rows through the
 * GetRuleLoader bean. For each entry of each input map, it finds the first row whose rule and
 * content equal the entry's key and value. It then deletes the entry for type 1 or overwrites it
 * for type 2.
 */
package ctd.privacy;

import ctd.util.AppContextHolder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iiPortal规则：
 * 前台传入的数据是区分租户的，List<Map<String,Object>> list
 * 规则表中安照租户区分规则
 * 获取传入数据的字段名和字段的值，如 idNumber:xxx、doctorName:""
 * 判断表中是否存在该数据规则，存在则判断是否是遮盖或者替换规则
 * 遮盖的字段被删除，替换的字段值改为 ****
 * 
 * ids接口的规则表
 *  rule，字段名称
 *  content，字段值内容
 *  game，规则类型，1表示字段隐藏 2表示字段替换
 *  domain，所属的域
 */
public class DataRuleParse{
	private static final String hiddenRule = "1";// 字段隐藏

	private static final String replaceRule = "2";// 字段替换
	
	private final static Logger LOGGER = LoggerFactory.getLogger(DataRuleParse.class);

	/**
	 * 根据请求传入的参数List<Map<String,Object>> list
	 * @param list
	 * @return
	 */
	public static List<Map<String, Object>> parse(
			List<Map<String, Object>> list) {
		//获取规则的加载接口GetRuleLoader
		GetRuleLoader rg = (GetRuleLoader) AppContextHolder.getBean("configuration.rulegetter", GetRuleLoader.class);
		String currentDomain = AppContextHolder.getName();
		// Without a domain no rules can be selected, so the method returns null instead of the
		// list.
		if(StringUtils.isEmpty(currentDomain)) {
			LOGGER.error("currentDomain is missing");
			return null;
		}
		//获取规则表的规则数据
		List<Map<String, Object>> rules = rg.getRule(currentDomain);

		//遍历从前台传入的数据List Map<String,Object>
		for(Map<String,Object> m : list){
			// An explicit iterator is used so that entries can be removed during the walk;
			// removing them through the map would throw ConcurrentModificationException.
			Iterator<Map.Entry<String,Object>> it = m.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,Object> en = it.next();
				String rule = getRule(en,rules);
				if(rule.equals(hiddenRule)){//验证是否属于字段遮挡，遮挡属于完全删除输出
					it.remove();
				}else if(rule.equals(replaceRule)){
					en.setValue("****");
				}
			}
		}

		return list;
	}

	/**
	 * 根据前台传入的数据，获取权限表中的数据，匹配规则，获取规则返回结果
	 * @param en
	 * @param rules
	 * @return
	 */
	private static String getRule(Map.Entry<String,Object> en,List<Map<String,Object>> rules){
		// An empty result matches neither rule type, so unmatched entries pass through unchanged.
		// For example, idNumber="123" with a row rule=idNumber, content="123", game=2 becomes
		// idNumber="****".
		String rule = "";
		for(Map m : rules){
			if(m.get("rule").equals(en.getKey())&&m.get("content").equals(en.getValue())){
				return m.get("game").toString();
			}

		}
		return rule;
	}

}
