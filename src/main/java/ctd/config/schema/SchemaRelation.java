/*
 * Describes a parent or children relation between schemas: fixed identity fields set in the
 * constructor plus lists of join pairs, cascaded updates and extra condition expressions that grow
 * through the add methods.
 */
package ctd.config.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema之间的关系(parent或children):关联的Schema、别名、连接条件、级联更新与附加条件
 */
public class SchemaRelation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String entryName;
	private final String alias;
	private final String tableName;
	private final Schema entrySchema;
	/** 连接条件:{本方字段,关联方字段} */
	private final List<String[]> joinConditions = new ArrayList<String[]>();
	/** 级联更新:{来源字段,目标字段,函数} */
	private final List<String[]> updates = new ArrayList<String[]>();
	/** 附加条件表达式 */
	private final List<String> conditions = new ArrayList<String>();

	public SchemaRelation(String type, String entryName, String alias, String tableName, Schema entrySchema) {
		this.type = type;
		this.entryName = entryName;
		this.alias = alias;
		this.tableName = tableName;
		this.entrySchema = entrySchema;
	}

	public void addJoinCondition(String parent, String child) {
		// Order inside each pair is fixed: first the parent-side field, then the child-side field.
		joinConditions.add(new String[] { parent, child });
	}

	public void addUpdate(String from, String to, String func) {
		// Kept in insertion order as {from, to, func}.
		updates.add(new String[] { from, to, func });
	}

	public void addCondition(String exp) {
		// Expressions are kept as raw strings in insertion order; duplicates are not filtered out.
		conditions.add(exp);
	}

	public String getAlias() {
		return alias;
	}

	public Schema getEntrySchema() {
		return entrySchema;
	}
}
