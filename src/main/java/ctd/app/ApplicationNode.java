/*
 * Application tree nodes carry an id and a name, find and append children by id, clear their items
 * and make copies.
 */
package ctd.app;

/**
 * 应用树的节点:应用、目录、模块
 */
public interface ApplicationNode {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	ApplicationNode getChild(String id);

	void appendChild(ApplicationNode node);

	void clearItems();

	/**
	 * 节点的副本(菜单按角色改动的是副本)
	 */
	ApplicationNode copy();
}
