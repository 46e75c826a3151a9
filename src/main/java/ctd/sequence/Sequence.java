package ctd.sequence;

import ctd.sequence.exception.SequenceException;

/**
 * 连续序列顶级接口
 * 
 */
public interface Sequence {
	/**
	 * 设置Sequence的唯一标识
	 * 
	 * @param id
	 */
	public void setId(String id);

	/**
	 * 获取Sequence的唯一标识
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * 生成序列值
	 * 
	 * @return
	 */
	public String generate() throws SequenceException;

	/**
	 * 添加Slice切片
	 * 
	 * @param s
	 */
	public void addSlice(Slice s);

	/**
	 * 获取Sequence长度
	 * 
	 * @return
	 */
	public int getLength();

	/**
	 * 获取连接符
	 * 
	 * @return
	 */
	public String getDelimiter();

	/**
	 * 设置连接符
	 * 
	 * @param delimiter
	 */
	public void setDelimiter(String delimiter);

}
