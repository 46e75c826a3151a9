/*
 * Checks a record map against a Schema's items and throws ValidateException at the first failure.
 * validate walks the item list, skips key, evaluated, virtual and ref items and empty optional
 * ones, then applies the required check and each rule property through validItem, which delegates
 * to GenericValidator. Whether an item is required can be overridden per request through a map
 * kept in the Context under NEED_VALIDATE_NOTNULL. The set, remove, clear and setAll methods edit
 * that map, so they must run on the same Context before validate to take effect.
 */
package ctd.validator;

import ctd.config.schema.Schema;
import ctd.config.schema.SchemaController;
import ctd.config.schema.SchemaItem;
import ctd.util.context.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Validator {
    // context key of the per-item overrides for the required check
    private static final String NEED_VALIDATE_NOTNULL = "$needValidateNotNull";
	/**
	 * Maps rule property names to codes for validItem; names absent here are ignored, and not-null
	 * has no branch there because validate handles the required check itself.
	 */
	private static HashMap<String,Integer> rules = new HashMap<String,Integer>();
	static{
		rules.put("not-null", 1);
		rules.put("length", 2);
		rules.put("minlength", 3);
		rules.put("maxValue", 4);
		rules.put("minValue", 5);
		rules.put("regexp", 6);
		rules.put("email", 7);
		rules.put("mobile", 8);
		rules.put("postcode", 9);
	}
	
	public static void validate(Schema sc, Map<String,Object> r,Context ctx) throws ValidateException{
	    SchemaItem pkeyItem = sc.getKey();
	    List<SchemaItem> pkeyItems = sc.getKeys();
        String schemaName = sc.getId();
	    // A schema with neither a single key nor a key list is rejected before any item is
	    // checked.
	    if(pkeyItem==null &&  pkeyItems==null){
	        throw new ValidateException("pkey missing.",schemaName);
	    }
	    // Null when no override has been set on this Context.
	    HashMap<String,Boolean> needValidateNotNull = (HashMap<String,Boolean>)ctx.get(NEED_VALIDATE_NOTNULL);
		List<SchemaItem> list = sc.getAllItemsList();
        for(SchemaItem it : list){
			String itemId = it.getId();
			Object itemValue = r.get(itemId);
			boolean isRequired = it.isRequired();
            // An override replaces the schema flag either way: false lets an empty required item
            // through, true rejects an empty optional one.
            if (needValidateNotNull != null && needValidateNotNull.containsKey(itemId)) {
                isRequired = needValidateNotNull.get(itemId);
            }
            // Key items are skipped before any check, so neither the required check nor rule
            // properties apply to them.
            if(sc.isCompositeKey()){
                boolean conti = false;
                for(SchemaItem si : pkeyItems){
                    if(si.getId().equals(itemId)){
                        conti = true;
                        break;
                    }
                }
                if(conti){
                    continue;
                }
            }else{
                if(pkeyItem.getId().equals(itemId)){
                    continue;
                }
            }
		    
		    // Evaluated and virtual items are not checked at all.
		    if(it.isEvalValue() ||it.isVirtual()){
                continue;
            }
		    
			// Empty optional items skip their rules, so an empty field carrying an email rule
			// passes.
			if(!isRequired && isEmpty(itemValue)){
				continue;
			}
			
			// Placed after the optional check, this skips ref items even when they are required
			// and empty.
			if(it.isRef()){
				continue;
			}
			
			HashMap<String,String> props = it.getPropertys();
			try{
			
    			if(isRequired && isEmpty(itemValue)){
    				throw new ValidateException("不能为空", it, schemaName);
    			}
    			
    			// Rules run in the HashMap's iteration order and the first failure throws, so only
    			// one message is reported per record.
    			if(props != null){
        			Iterator<String> pit = props.keySet().iterator();
        			while(pit.hasNext()){
        				String sRule = pit.next();
        				// A null rule value becomes the text "null".
        				String ruleValue = String.valueOf(props.get(sRule));
        				validItem(sRule, ruleValue, itemValue,it,schemaName);
        			}
    			}
			}catch (ValidateException e) {
			    throw e;
			}
		}
	}
	
	/**
	 * Unknown rule names return without error; each known rule calls its GenericValidator check
	 * and on failure throws with the rule value in the message.
	 */
	private static void validItem(String sRule,String ruleValue,Object value,SchemaItem it,String schemaName) throws ValidateException{
		Integer rule = rules.get(sRule);
		if(rule == null){
			return;
		}
		boolean valid = true;
		switch(rule){
		// The length property acts as the upper bound on text length.
		case 2:
			valid = GenericValidator.maxLength(value, ruleValue);
			if (!valid)
				throw new ValidateException("最大长度不能大于" + ruleValue, it, schemaName);
			break;
		case 3:
			valid = GenericValidator.minLength(value, ruleValue);
			if (!valid)
				throw new ValidateException("最小长度为不能小于" + ruleValue, it, schemaName);
			break;
		case 4:
			// The item's type picks the numeric comparison; a type GenericValidator does not list
			// passes.
			valid = GenericValidator.maxValue(value, ruleValue, it.getType());
			if (!valid)
				throw new ValidateException("最大值不能大于" + ruleValue, it, schemaName);
			break;
		case 5:
			valid = GenericValidator.minValue(value, ruleValue, it.getType());
			if (!valid)
				throw new ValidateException("最小值不能小于" + ruleValue, it, schemaName);
			break;
		case 6:
			valid = GenericValidator.isRegexp(value, ruleValue);
			if (!valid)
				throw new ValidateException("正则表达式验证不通过", it, schemaName);
			break;
		case 7:
			valid = GenericValidator.isEmail(value);
			if (!valid)
				throw new ValidateException("电子邮箱格式不正确", it, schemaName);
			break;
		case 8:
			valid = GenericValidator.isMobile(value);
			if (!valid)
				throw new ValidateException("手机号码格式不正确", it, schemaName);
			break;
		case 9:
			valid = GenericValidator.isPostCode(value);
			if (!valid)
				throw new ValidateException("邮政编码格式不正确", it, schemaName);
			break;
		}
	}
	
	/**
	 * Only null and values whose text is empty count; a single space or the number 0 is not empty.
	 */
	private static boolean isEmpty(Object o){
		if(o == null){
			return true;
		}
		return "".equals(String.valueOf(o));
	}
	
    /**
     * Creates the override map on first use and stores it in the Context, so later calls and
     * validate share one instance.
     */
    public static void setNeedValidateNotNull(String schemaItem,boolean needValidateNotNull,Context ctx){
        Object o = ctx.get(NEED_VALIDATE_NOTNULL);
        HashMap<String,Boolean> n;
        if(o == null){
            n = new HashMap<String,Boolean>();
            ctx.put(NEED_VALIDATE_NOTNULL, n);
        }else{
            n = (HashMap<String,Boolean>)o;
        }
        n.put(schemaItem, needValidateNotNull);
    }
	
    /**
     * Drops the override so the item falls back to its schema flag.
     */
    public static void removeNeedValidateNotNull(String schemaItem,Context ctx){
        Object o = ctx.get(NEED_VALIDATE_NOTNULL);
        if(o != null){
            HashMap<String,Boolean> n = (HashMap<String,Boolean>)o;
            n.remove(schemaItem);
        }
    }
    /**
     * Empties the map but leaves it stored in the Context.
     */
    public static void clearNeedValidateNotNull(Context ctx){
        Object o = ctx.get(NEED_VALIDATE_NOTNULL);
        if(o != null){
            ((HashMap<String,Boolean>)o).clear();
        }
    }
    
    /**
     * A RuntimeException from the schema lookup or the loop is swallowed, leaving any overrides
     * already written in place.
     */
    public static void setAllValidateNotNull(String schemaName,boolean needValidateNotNull,Context ctx){
        try {
            Schema schema = SchemaController.instance().getSchema(schemaName);
            List<SchemaItem> ls = schema.getAllItemsList();
            for(SchemaItem sc:ls){
                setNeedValidateNotNull(sc.getId(), needValidateNotNull, ctx);
            }
        } catch (RuntimeException e) {
        }
    }
}
