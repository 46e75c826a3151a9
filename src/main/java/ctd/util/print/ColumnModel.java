/*
 * Mutable bean for one printed column: field name, title and width.
 */
package ctd.util.print;

/**
 * 表格打印的一列:字段名、列标题、宽度
 */
public class ColumnModel {
	public static final int DEFAULT_WIDTH = 80;

	private String name;
	private String text;
	/**
	 * A column whose width is never set keeps DEFAULT_WIDTH; setWidth takes any int, zero or
	 * negative included.
	 */
	private int width = DEFAULT_WIDTH;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
