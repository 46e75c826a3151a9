/*
 * Stores the ids of two services that ServiceExecutor runs before and after a subclass's execute;
 * each stays null until set, and a null or empty id means no aspect.
 */
package ctd.service.core;

public abstract class AOPService implements Service {
    private String before;
    private String after;

    /**
     * 设置执行之前预处理的服务Id
     * 
     * @param serviceId
     */
    public void setBeforeAspect(String serviceId) {
        // Not checked here; an id with no matching bean later yields code 406.
        this.before = serviceId;
    }

    /**
     * 获取执行之前预处理的服务Id
     * 
     * @return
     */
    public String getBeforeAspect() {
        return this.before;
    }

    /**
     * 设置执行之后处理服务Id
     * 
     * @param serviceId
     */
    public void setAfterAspect(String serviceId) {
        this.after = serviceId;
    }

    /**
     * 获取执行之后处理服务Id
     * 
     * @return
     */
    public String getAfterAspect() {
        return this.after;
    }
}
