/*
 * Parses a field-schema XML document on top of DocConfig. It reads the table name and alias (both
 * defaulting to the id), a single or composite primary key, relations to other schemas, and the
 * items keyed by id. Relations are parsed before items because an item with a ref copies its
 * definition from a related schema found through a relation alias. Root attributes are flattened
 * into props, and data() serializes the whole schema into maps.
 */
package ctd.config.schema;

import ctd.config.DocConfig;
import ctd.config.SortComparator;
import ctd.config.Sortable;
import ctd.util.S;
import ctd.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字段配置Schema，继承DocConfig
 * 
 * 
 */

public class Schema extends DocConfig {
	private static final long serialVersionUID = -7643872160791050894L;
	private static final Logger LOGGER = LoggerFactory.getLogger(Schema.class);

	/**
	 * Relations take these aliases in document order, so at most eight relations can be given one.
	 */
	private static String[] relAlias = { "b", "c", "d", "e", "f", "g", "h", "i" };

	private Map<String, SchemaItem> items = new LinkedHashMap<String, SchemaItem>();

	private List<SchemaRelation> parents = new ArrayList<SchemaRelation>();

	private List<SchemaRelation> children = new ArrayList<SchemaRelation>();

	private String alias;

	private String key;

	private List<String> compositeKeys;

	private boolean compositeKey;

	private String sortInfo;

	private String keyGenerator;

	private String tableName;

	private HashMap<String, String> props = new HashMap<String, String>();

	public String getTableName() {
		return tableName;
	}

	@Override
	public void setDefineDoc(Document doc) {
		super.setDefineDoc(doc);
		// If the base class left no document, nothing else is parsed.
		if (defineDoc == null) {
			LOGGER.error("init schema[" + this.id + "]failed");
			return;
		}

		Element define = defineDoc.getRootElement();
		tableName = define.attributeValue("tableName", this.id);
		this.alias = define.attributeValue("alias", this.id);
		List<Element> keys = (List) define.selectNodes("item[@pkey='true']");
		if (keys != null) {

			// One pkey item sets key and its generator (default "auto"). Several set compositeKeys
			// instead. With none, neither is set.
			if (keys.size() == 1) {
				Element ke = keys.get(0);
				key = ke.attributeValue("id");
				keyGenerator = ke.attributeValue("generator", "auto");
			}

			if (keys.size() > 1) {
				compositeKeys = new ArrayList<String>();
				compositeKey = true;
				for (Element ke : keys) {
					compositeKeys.add(ke.attributeValue("id"));
				}
			}
		}
		sortInfo = define.attributeValue("sort");
		List<Element> els = (List) define.selectNodes("relations/relation");
		int count = 0;
		for (Element rel : els) {
			String type = rel.attributeValue("type", "children"); // 默认是一对多的关系
			String entryName = rel.attributeValue("entryName"); // 关系的Schema编号
			String alias = relAlias[count]; // 关系别名
			Schema relationSchema = null;
			// Remote schemas are looked up under the name "domain.entryName".
			if (!isRemote) {
				relationSchema = SchemaController.instance().getSchema(entryName);
			} else {
				relationSchema = SchemaController.instance().getSchema(S.join(new String[] { domain, ".", entryName }));
			}
			SchemaRelation sr = new SchemaRelation(type, entryName, alias, relationSchema.getTableName(),
					relationSchema);
			// When no join elements are given, a parent relation joins on the parent schema's key
			// id and a child relation joins on this schema's key, using the same column on both
			// sides.
			if (type.equals("parent")) {
				parents.add(sr);
				Schema psc = SchemaController.instance().getSchema(entryName); // 找到关系的Schema配置
				String fk = psc.getKey().getId();
				if (rel.element("join") == null) {
					sr.addJoinCondition(fk, fk);// 添加关系子表得到关系表内连接
				}
			} else {
				children.add(sr);
				if (rel.element("join") == null) {
					sr.addJoinCondition(key, key);
				}
			}
			// Reassigning els here does not disturb the outer loop, which already holds its own
			// iterator.
			els = rel.elements("update");
			for (Element update : els) {
				sr.addUpdate(update.attributeValue("from"), update.attributeValue("to"),
						update.attributeValue("func", ""));
			}
			els = rel.elements("join");
			for (Element join : els) {
				sr.addJoinCondition(join.attributeValue("parent"), join.attributeValue("child"));
			}
			els = rel.elements("condition");
			for (Element condition : els) {
				sr.addCondition(condition.attributeValue("exp"));
			}
			count++;
		}

		els = define.elements("item");
		int index = 0;
		for (Element el : els) {

			String id = el.attributeValue("id");
			String ref = el.attributeValue("ref");
			// A ref is either "alias.itemId" or a bare item id, which defaults to alias "b", the
			// first relation. Example: "c.name" means item name of relation c.
			if (!StringUtils.isEmpty(ref)) {

				int n = ref.indexOf(".");
				String rEntryAlias = "b";
				String rItemId = ref;
				if (ref.indexOf(".") > -1) {
					rEntryAlias = ref.substring(0, n);
					rItemId = ref.substring(n + 1);
				}

				SchemaRelation sr = this.getRelationByAlias(rEntryAlias);
				if (sr != null) {
					Schema sc = sr.getEntrySchema();
					SchemaItem fi = sc.item(rItemId);
					if (fi != null) {
						// The referenced element is copied and reattached to its document. This
						// element's attributes then override the copied ones, and a local dic
						// child is appended. The item is stored under the ref string, not its id.
						Element refE = fi.defineXML().createCopy();
						refE.setDocument(fi.defineXML().getDocument());
						List<Attribute> attrs = el.attributes();
						for (Attribute attr : attrs) {
							refE.addAttribute(attr.getName(), attr.getText());
						}
						Element refE_Dic = el.element("dic");
						if (refE_Dic != null) {
							refE.add(refE_Dic.createCopy());
						}

						SchemaItem item = new SchemaItem(refE, index);
						item.setSchemaName(this.id);
						item.setProperty("refAlias", rEntryAlias);
						item.setProperty("refItemId", rItemId);
						items.put(ref, item);
					}
				}
			} else {
				SchemaItem item = new SchemaItem(el, index);
				item.setSchemaName(this.id);
				items.put(id, item);
			}
			// The index advances for every item element, including refs that could not be resolved
			// and were skipped.
			index++;
		}
		XMLHelper.ConvertAttrs(define, props, "");
	}

	public String getSortInfo() {
		return sortInfo;
	}

	public SchemaItem item(String id) {
		if (items.containsKey(id)) {
			return (SchemaItem) items.get(id);
		}
		return null;
	}

	public SchemaItem getKey() {
		// Returns null when the schema has no single key.
		return items.get(key);
	}

	public List<SchemaItem> getKeys() {
		if (compositeKeys == null)
			return null;
		List<SchemaItem> keys = new ArrayList<SchemaItem>();
		for (String k : compositeKeys) {
			keys.add(item(k));
		}
		return keys;
	}

	public String getAlias() {
		return this.alias;
	}

	public Map<String, SchemaItem> getAllItems() {
		return this.items;
	}

	/**
	 * Returns a new list sorted with SortComparator; the stored map is not reordered.
	 */
	public List<SchemaItem> getAllItemsList() {
		Comparator<Sortable> c = new SortComparator();
		List<SchemaItem> ls = new ArrayList<SchemaItem>();
		ls.addAll(items.values());
		Collections.sort(ls, c);
		return ls;
	}

	public List<SchemaRelation> getParentRelations() {
		return this.parents;
	}

	/**
	 * Parent relations are searched before child relations.
	 */
	public SchemaRelation getRelationByAlias(String alias) {
		for (SchemaRelation r : parents) {
			if (r.getAlias().equals(alias)) {
				return r;
			}
		}
		for (SchemaRelation r : children) {
			if (r.getAlias().equals(alias)) {
				return r;
			}
		}
		return null;
	}


	public List<SchemaRelation> getChildRelations() {
		return children;
	}

	public boolean isCompositeKey() {
		return compositeKey;
	}

	public boolean hasProperty(String name) {
		return props.containsKey(name);
	}

	@Override
	public String getProperty(String name) {
		return props.get(name);
	}

	public HashMap<String, Object> data() {
		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("id", id);
		h.put("alias", alias);
		for (String k : this.props.keySet()) {
			h.put(k, props.get(k));
		}
		List items = new ArrayList();
		// A single key is written as pkey with its generator. Otherwise pkeys and isCompositeKey
		// are written, and pkeys is null when no key exists.
		if (!StringUtils.isEmpty(key)) {
			h.put("pkey", key);
			h.put("keyGenerator", keyGenerator);
		} else {
			h.put("pkeys", this.compositeKeys);
			h.put("isCompositeKey", this.compositeKey);
		}
		h.put("items", items);
		List<SchemaItem> c = this.getAllItemsList();
		for (SchemaItem si : c) {
			HashMap<String, Object> j = si.data();
			items.add(j);
		}
		return h;
	}

}
