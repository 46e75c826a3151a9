/*
 * Converts raw values, often strings, into Java objects matching a schema field's type name, using
 * a fixed table that maps twelve names to codes 1–12. Values already of the target class pass
 * through unchanged, while others are parsed from their string form. Parse failures become
 * ValidateException with a message naming the target type. A null value or an unknown type name
 * returns the input unchanged.
 */
package ctd.config.schema;

import ctd.util.T;
import ctd.validator.ValidateException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class TypeValueUtil {
	/**
	 * The codes here must match the case labels in typeValue, and the keys must match the name
	 * constants below.
	 */
	private static HashMap<String,Integer> types = new HashMap<String,Integer>();

	static{
		types.put("bigDecimal", 1);
		types.put("int", 2);
		types.put("long", 3);
		types.put("short", 4);
		types.put("float", 5);
		types.put("double", 6);
		types.put("string", 7);
		types.put("timestamp", 8);
		types.put("date", 9);
		types.put("time", 10);
		types.put("character", 11);
		types.put("datetime", 12);
	}

	public static final String BIG_DECIMAL = "bigDecimal";
	public static final String INT = "int";
	public static final String LONG = "long";
	public static final String SHORT = "short";
	public static final String FLOAT = "float";
	public static final String DOUBLE = "double";
	public static final String STRING = "string";
	public static final String TIMESTAMP = "timestamp";
	public static final String DATETIME = "datetime";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String CHARACTER = "character";
	
	public static int getStaticType(String name){
		// Because the result is unboxed, a name missing from the table throws NullPointerException
		// instead of returning a code.
		return types.get(name);
	}
	
	public static Object typeValue(String type,Object value) throws ValidateException{
		Integer tp = types.get(type);
		if(value!=null&&tp!=null){
			// An empty string is kept for "string" and becomes null for every other type, so blank
			// input clears a numeric or date field.
			if("".equals(value))
				return (tp==7)?value:null;
			Object v = null;
			switch(tp){
				case 1:
					try{
						// Parsing goes through double, so "1.10" becomes BigDecimal 1.1 and its
						// trailing zero is lost.
						v = BigDecimal.valueOf(Double.parseDouble(String.valueOf(value)));
					}catch(NumberFormatException e){
						throw new ValidateException("浮点类型转换失败");
					}
					break;
				// Whole-number types reject decimals: "12" gives 12, while "1.5" throws
				// NumberFormatException and becomes ValidateException.
				case 2:
					try{
						if(value instanceof Integer)
							v = value;
						else
							v = Integer.valueOf(String.valueOf(value));
						break;
					}catch(NumberFormatException e){
						throw new ValidateException("整型转换失败");
					}		
				case 3:
					try{
						if(value instanceof Long)
							v = value;
						else
							v = Long.valueOf(String.valueOf(value));
						break;
					}catch(NumberFormatException e){
						throw new ValidateException("长整型转换失败");
					}	
				case 4:
					try{
						if(value instanceof Short)
							v = value;
						else
							v = Short.valueOf(String.valueOf(value));
						break;
					}catch(NumberFormatException e){
						throw new ValidateException("短整型转换失败");
					}	
				case 5:
					try{
						if(value instanceof Float)
							v = value;
						else
							v = Float.valueOf(String.valueOf(value));
						break;
					}catch(NumberFormatException e){
						throw new ValidateException("单精度浮点类型转换失败");
					}	
				case 6:
					try{
						if(value instanceof Double)
							v = value;
						else
							v = Double.valueOf(String.valueOf(value));
						break;
					}catch(NumberFormatException e){
						throw new ValidateException("双精度浮点型转换失败");
					}
				case 7:
					v = value.toString();
					break;
				// timestamp and datetime both produce java.sql.Timestamp. A "T" date/time
				// separator is replaced by a space before parsing, and any exception, not only
				// ParseException, is reported as a conversion failure.
				case 8:
				case 12:
					try {
						if(value instanceof Date)
							v = new Timestamp(((Date) value).getTime());
						else
							v = new Timestamp(T.parseDateTime(String.valueOf(value).replace("T", " ")).getTime());
					} catch (Exception e) {
						throw new ValidateException("日期时间转换失败");
					}
					break;
				// An existing Date is returned as is rather than rebuilt.
				case 9:
					try{
						if(value instanceof Date)
							v = value;
						else
							v = T.parseDate(String.valueOf(value).replace("T", " "));
						break;
					}catch(ParseException e){
						throw new ValidateException("日期转换失败");
					}	
				case 10:
					try{
						if(value instanceof Date)
							v = value;
						else
							v = T.parseTime(String.valueOf(value).replace("T", " "));
						break;
					}catch(ParseException e){
						throw new ValidateException("时间类型转换失败");
					}
				case 11:
					// Only the first character is kept, so "abc" gives 'a'. Empty input never
					// reaches this point because of the earlier empty-string check.
					v = String.valueOf(value).charAt(0);
					break;
			}
			return v;
		}else
			return value;
	}
}
