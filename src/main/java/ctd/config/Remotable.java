package ctd.config;

/**
 * 该类的实例是否需要与别的环境共享，用于同步配置信息
 *
 */
public interface Remotable {
    /**
     * 判断实例是否为远端配置
     * @return
     */
    boolean isRemote();

    /**
     * 设置当前配置信息是否为远端
     * @param remote
     */
    void setRemote(boolean remote);

    /**
     * 获取当前配置信息的应用域标识
     * @return
     */
    String getDomain();

    /**
     * 设置配置信息的应用域标识
     * @param domain
     */
    void setDomain(String domain);
}
