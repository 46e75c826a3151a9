/*
 * Static checks that report whether one value passes one rule: regular expression, email, mobile
 * and postcode patterns, string length bounds, and numeric bounds compared in the type chosen by
 * the types table. All checks except the length ones first turn the value into text with
 * String.valueOf. The checks are lenient on bad configuration: an unknown type, a non-integer
 * length limit or a non-String value counts as passing, while a number that does not parse fails.
 */
package ctd.validator;

import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 通用验证工具类
 * 
 *
 */
public class GenericValidator{
    /**
     * Maps a schema type name to the comparison branch in maxValue and minValue; a type missing
     * here, null included, makes both checks pass without parsing anything.
     */
    private static HashMap<String,Integer> types = new HashMap<String,Integer>();
    static{
        types.put("bigDecimal", 1);
        types.put("int", 2);
        types.put("long", 3);
        types.put("double", 6);
    }

    /**
     * 正则验证
     * @param value
     * @param exp
     * @return
     */
    public static boolean isRegexp(Object value,String exp) {
        // A null value becomes the text "null", so it is matched as those four letters.
        String val = String.valueOf(value);
        // A null or empty pattern fails the value rather than matching it.
        if (exp == null || exp.length() <= 0) {
            return false;
        }
        // String.matches needs the whole text to match: pattern \d+ accepts "123" but rejects
        // "a123".
        return val.matches(exp);
    }
    /**
     * Email验证
     * @param value
     * @return
     */
    public static boolean isEmail(Object value) {
        String val = String.valueOf(value);
        String parten = "^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$";
        // Only the empty string is caught here; a null value arrives as "null" and fails the
        // pattern instead.
        if(StringUtils.isEmpty(val)){
            return false;
        }
        return (val.matches(parten));
    }

    /**
     * 移动电话验证
     * 
     * @param value
     * @return
     */
    public static boolean isMobile(Object value) {
        String val = String.valueOf(value);
        // Exactly 11 digits: a 1, then a digit from 3 to 9, then nine more; a second digit of 2 or
        // a twelfth digit fails.
        String parten = "^1[3-9][0-9]\\d{8}$";
        if(StringUtils.isEmpty(val)){
            return false;
        }
        return (val.matches(parten));
    }

    /**
     * 邮政编码验证
     * 
     * @param value
     * @return
     */
    public static boolean isPostCode(Object value) {
        String val = String.valueOf(value);
        // Six digits with no leading zero: "100000" passes, "012345" and "10000" fail.
        String parten = "^[1-9]\\d{5}$";
        if(StringUtils.isEmpty(val)){
            return false;
        }
        return (val.matches(parten));
    }
    /**
     * 最大长度验证
     * @param value
     * @param max
     * @return
     */
    public static boolean maxLength(Object value,String max){
        // A limit that is not an integer, or a value that is not a String, counts as passing; with
        // max "5", "abcde" passes and "abcdef" fails.
        try {
            int n = Integer.parseInt(max);
            String v = (String) value;
            return v.length() <= n;
        } catch (NumberFormatException e) {
            return true;
        } catch (ClassCastException e) {
            return true;
        }
    }
    /**
     * 最小长度验证
     * @param value
     * @param min
     * @return
     */
    public static boolean minLength(Object value,String min){
        // Same leniency as maxLength; with min "2", "ab" passes and "a" fails.
        try {
            int n = Integer.parseInt(min);
            String v = (String) value;
            return v.length() >= n;
        } catch (NumberFormatException e) {
            return true;
        } catch (ClassCastException e) {
            return true;
        }
    }
    /**
     * 最大值验证
     * @param value
     * @param max
     * @param type
     * @return
     */
    public static boolean maxValue(Object value,String max,String type){
        Integer tp = types.get(type);
        if(tp == null){
            return true;
        }
        // Both value and limit are parsed from text, so a null value becomes "null" and fails
        // through the catch below.
        String val = String.valueOf(value);
        try {
            switch(tp){
            case 1:
                // Goes through double before BigDecimal, so "10.50" against a limit of "10.5"
                // compares equal and passes.
                BigDecimal v = BigDecimal.valueOf(Double.parseDouble(val));
                BigDecimal v_max = BigDecimal.valueOf(Double.parseDouble(max));
                return v.compareTo(v_max) <= 0;
            case 2:
                // Both sides are unboxed before comparing, so "5" against "10" is true; a decimal
                // such as "5.5" throws and fails.
                return Integer.valueOf(val) <= Integer.valueOf(max);
            case 3:
                return Long.valueOf(val) <= Long.valueOf(max);
            case 4:
                return Short.valueOf(val) <= Short.valueOf(max);
            case 5:
                return Float.valueOf(val) <= Float.valueOf(max);
            case 6:
                return Double.valueOf(val) <= Double.valueOf(max);
            default:
                return false;
            }    
        } catch (Exception e) {
        }
        
        // Reached when either side does not parse for the chosen type, for example "abc" or an int
        // beyond Integer range, so the check fails.
        return false;
    }
    /**
     * 最小值验证
     * @param value
     * @param min
     * @param type
     * @return
     */
    public static boolean minValue(Object value,String min,String type){
        // Mirrors maxValue with the comparison reversed: an unknown type passes, unparseable input
        // fails.
        Integer tp = types.get(type);
        if(tp == null){
            return true;
        }
        String val = String.valueOf(value);
        try {
            switch(tp){
            case 1:
                BigDecimal v = BigDecimal.valueOf(Double.parseDouble(val));
                // With min "0", the value "-0.1" compares below zero and fails.
                BigDecimal v_max = BigDecimal.valueOf(Double.parseDouble(min));
                return v.compareTo(v_max) >= 0;
            case 2:
                return Integer.valueOf(val) >= Integer.valueOf(min);
            case 3:
                return Long.valueOf(val) >= Long.valueOf(min);
            case 4:
                return Short.valueOf(val) >= Short.valueOf(min);
            case 5:
                return Float.valueOf(val) >= Float.valueOf(min);
            case 6:
                return Double.valueOf(val) >= Double.valueOf(min);
            default:
                return false;
            }    
        } catch (Exception e) {
        }
        
        return false;
    }
}
