package ctd.net.store;

/**
 * 存放在活动存储中的信息的目录常量,各类配置的目录见其子类
 */
public class StoreConstants {
}
