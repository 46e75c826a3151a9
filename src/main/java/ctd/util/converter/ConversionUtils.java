/*
 * Converts a value to a requested type by trying cases in a fixed order: identity, XML element to
 * bean, then string, number, boolean, date, bean to map and map to bean. Primitive targets are
 * widened to their wrappers first. Checked failures become an IllegalArgumentException naming both
 * types, and an unhandled pair is rejected the same way. toBean calls convert for each property
 * value that is not already assignable, so nested values follow the same rules.
 */
package ctd.util.converter;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

import ctd.util.T;

/**
 * 对象类型转换:XML元素或Map转为bean,bean转为Map,字符串与数字、日期的互转
 */
public class ConversionUtils {

	@SuppressWarnings("unchecked")
	public static <V> V convert(Object source, Class<V> type) {
		// Null converts to null for every target, primitives included, so callers that unbox the
		// result must handle null.
		if (source == null) {
			return null;
		}
		if (type.isPrimitive()) {
			// Widening first lets int.class accept an Integer source in the isInstance check and
			// reach toNumber otherwise.
			type = (Class<V>) wrapper(type);
		}
		// Values already of the target type are returned as they are.
		if (type.isInstance(source)) {
			return (V) source;
		}
		try {
			if (source instanceof Element) {
				// An element's attributes become a map of text values, which toBean then converts
				// per property type.
				return toBean(attributes((Element) source), type);
			}
			if (type == String.class) {
				// Dates use the yyyy-MM-dd HH:mm:ss pattern; everything else uses String.valueOf.
				return (V) (source instanceof Date ? T.format((Date) source, T.DATETIME_FORMAT) : String.valueOf(source));
			}
			if (Number.class.isAssignableFrom(type)) {
				return (V) toNumber(source, type);
			}
			if (type == Boolean.class) {
				// Boolean.valueOf gives true only for the text true in any case; 1, yes or
				// anything else gives false.
				return (V) Boolean.valueOf(String.valueOf(source));
			}
			if (Date.class.isAssignableFrom(type)) {
				return (V) toDate(source, type);
			}
			if (Map.class.isAssignableFrom(type)) {
				Map<String, Object> m = new HashMap<String, Object>();
				// Every readable property except class is copied, so a bean with getName yields a
				// map with key name.
				for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(source)) {
					if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
						m.put(pd.getName(), pd.getReadMethod().invoke(source));
					}
				}
				return (V) m;
			}
			if (source instanceof Map) {
				return toBean((Map<String, Object>) source, type);
			}
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unwrapped, so errors such as NumberFormatException
			// reach the caller as they are.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("convert " + source.getClass().getName() + " to " + type.getName() + " failed", e);
		}
		throw new IllegalArgumentException("can't convert " + source.getClass().getName() + " to " + type.getName());
	}

	private static Map<String, Object> attributes(Element el) {
		Map<String, Object> m = new HashMap<String, Object>();
		Iterator<Attribute> it = el.attributeIterator();
		while (it.hasNext()) {
			Attribute a = it.next();
			m.put(a.getName(), a.getValue());
		}
		return m;
	}

	private static <V> V toBean(Map<String, Object> m, Class<V> type) throws Exception {
		// The target type needs an accessible no-argument constructor.
		V bean = type.newInstance();
		for (Map.Entry<String, Object> e : m.entrySet()) {
			// Map keys with no writable property are ignored.
			if (PropertyUtils.isWriteable(bean, e.getKey())) {
				Class<?> pt = PropertyUtils.getPropertyType(bean, e.getKey());
				Object v = e.getValue();
				// Values already of the property type, or of the wrapper of a primitive property,
				// are copied as is; others, such as the text 18 for an int property, are converted
				// first.
				if (v != null && pt != null && !pt.isInstance(v) && !(pt.isPrimitive() && wrapper(pt).isInstance(v))) {
					v = convert(v, pt);
				}
				BeanUtils.copyProperty(bean, e.getKey(), v);
			}
		}
		return bean;
	}

	private static Object toNumber(Object source, Class<?> type) {
		// A date becomes its epoch milliseconds; other values are trimmed text parsed by
		// BigDecimal, so 12.7 to Integer gives 12 because intValue drops the fraction.
		String s = source instanceof Date ? String.valueOf(((Date) source).getTime()) : String.valueOf(source).trim();
		BigDecimal d = new BigDecimal(s);
		if (type == Integer.class) {
			return d.intValue();
		} else if (type == Long.class) {
			return d.longValue();
		} else if (type == Double.class) {
			return d.doubleValue();
		} else if (type == Float.class) {
			return d.floatValue();
		} else if (type == Short.class) {
			return d.shortValue();
		} else if (type == Byte.class) {
			return d.byteValue();
		}
		// Number targets other than the six wrappers listed above receive the BigDecimal itself.
		return d;
	}

	private static Object toDate(Object source, Class<?> type) throws ParseException {
		long time;
		if (source instanceof Number) {
			time = ((Number) source).longValue();
		} else if (source instanceof Date) {
			time = ((Date) source).getTime();
		} else {
			// Every T becomes a space, so a date and time written with a T separator fits the
			// space pattern; more than 10 characters is read as date and time, otherwise as a date
			// only.
			String s = String.valueOf(source).trim().replace("T", " ");
			time = (s.length() > 10 ? T.parseDateTime(s) : T.parseDate(s)).getTime();
		}
		// The java.sql subclasses get their own instances so the result has the requested class;
		// any other Date type gets a plain Date.
		if (type == java.sql.Timestamp.class) {
			return new java.sql.Timestamp(time);
		} else if (type == java.sql.Date.class) {
			return new java.sql.Date(time);
		}
		return new Date(time);
	}

	/**
	 * 基本类型的包装类型,其它类型原样返回
	 */
	public static Class<?> wrapper(Class<?> type) {
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == boolean.class) return Boolean.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return type;
	}
}
