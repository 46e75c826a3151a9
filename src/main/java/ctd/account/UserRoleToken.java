/*
 * Holds one user's binding to a role, a manage unit and an organ, along with login details, a
 * domain and a per-token property map. Names and objects are not stored: they are looked up on
 * demand through AccountCenter and OrganController, and lookup failures surface as
 * IllegalStateException. getProperty with inherit checks the token's own map first, then the user,
 * role, manage unit and organ, and returns the first non-null value. getMappingUrt switches to the
 * same user's token in another domain, and getCurrent returns the token bound to the current
 * context.
 */
package ctd.account;

import com.fasterxml.jackson.annotation.JsonIgnore;

import ctd.accredit.ManageUnit;
import ctd.account.organ.OrganController;
import ctd.accredit.Role;
import ctd.accredit.User;
import ctd.controller.exception.ControllerException;
import ctd.util.AppContextHolder;
import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class UserRoleToken implements Serializable {
    private static final long serialVersionUID = 258173847713519333L;

    /**
     * Token-local properties; the map stays null until the first setProperty, so readers of
     * getProperties must allow a null map.
     */
    protected Map<String, Object> properties;

    private Integer id;
    private String userId;
    private String roleId;
    private String manageUnitId;
    private String organId;

    private String regionCode;//区域代码
    private Date lastLoginTime;//上次登录服务器的时间
    private String lastIPAddress;//上次登录服务器的ip地址
    private String domain;//管理域
    private String logoff;
    private String groupId;

    /**
     * 账户角色标识
     *
     * @return
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * 账号角色显示名
     *
     * @return
     */
    public String getDisplayName() {
        // Joins the manage unit name, a dash and the role name; a missing name is appended as the
        // text "null", e.g. unit "Ward 3" with no role gives "Ward 3-null".
        StringBuffer sb = new StringBuffer();
        sb.append(getManageUnitName()).append("-").append(getRoleName());
        return sb.toString();
    }

    /**
     * 设置账户角色标识
     *
     * @param id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 用户标识
     *
     * @return
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * 用户名称
     *
     * @return
     */
    public String getUserName() {
        try {
            // The name is looked up from AccountCenter on every call; a ControllerException
            // becomes an IllegalStateException that carries the userId.
            return AccountCenter.getUser(this.userId).getName();
        } catch (ControllerException e) {
            throw new IllegalStateException("[" + this.userId + "] not exist: " + e.getMessage());
        }
    }

    /**
     * 设置用户标识
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 角色名称
     *
     * @return ;
     */
    public String getRoleName() {
        Role r = getRole();
        if (r != null) {
            return r.getRoleName();
        } else {
            return null;
        }
    }

    /**
     * 设置角色标识
     *
     * @param roleId
     */
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 角色对象
     *
     * @return ;
     */
    @org.codehaus.jackson.annotate.JsonIgnore
    public Role getRole() {
        // An empty roleId means no role: it returns null without a lookup, which getRoleName turns
        // into a null name.
        if (StringUtils.isEmpty(this.roleId)) {
            return null;
        }
        try {
            return AccountCenter.getRole(this.roleId);
        } catch (ControllerException e) {
            throw new IllegalStateException("[" + this.roleId + "] not exist: " + e.getMessage());
        }
    }

    /**
     * 角色标识
     *
     * @return ;
     */
    public String getRoleId() {
        return this.roleId;
    }

    /**
     * 帐号机构标识
     *
     * @return ;
     */
    public String getOrganId() {
        // Unlike the other getters, an empty organId is an error here; getOrganName, getManageUnit
        // and inherited getProperty all call this and so throw as well.
        if (StringUtils.isEmpty(this.organId)) {
            throw new IllegalStateException("organId is empty");
        } else {
            return this.organId;
        }
    }

    /**
     * 设置机构标识
     *
     * @param organId
     */
    public void setOrganId(String organId) {
        this.organId = organId;
    }

    /**
     * 所属机构名称
     *
     * @return ;
     */
    public String getOrganName() {
        String organId = getOrganId();
        try {
            return OrganController.instance().get(organId).getName();
        } catch (ControllerException e) {
            throw new IllegalStateException("[" + organId + "] not exist: " + e.getMessage());
        }
    }

    /**
     * 设置管理单元
     *
     * @param manageUnit
     */
    public void setManageUnitId(String manageUnit) {
        this.manageUnitId = manageUnit;
    }

    /**
     * 管理单元标识
     *
     * @return ;
     */
    public String getManageUnitId() {
        return this.manageUnitId;
    }

    /**
     * 所属管理单元
     *
     * @return ;
     */
    @org.codehaus.jackson.annotate.JsonIgnore
    public ManageUnit getManageUnit() {
        try {
            // Only a non-empty manageUnitId is looked up, and that lookup needs the organ id, so a
            // unit id without an organ id throws from getOrganId.
            if (StringUtils.isEmpty(this.manageUnitId)) {
                return null;
            } else {
                return AccountCenter.getManageUnit(manageUnitId, getOrganId());
            }
        } catch (ControllerException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * 所属管理单元名称
     *
     * @return ;
     */
    public String getManageUnitName() {
        ManageUnit mu = getManageUnit();
        if (mu != null) {
            return mu.getName();
        } else {
            return null;
        }
    }

    /**
     * 获取上次登录服务器的时间
     *
     * @return
     */
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * 上次登录服务器的时间
     */
    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * 获取上次登录服务器的ip地址
     *
     * @return
     */
    public String getLastIPAddress() {
        return lastIPAddress;
    }

    /**
     * 上次登录服务器的ip地址
     */
    public void setLastIPAddress(String lastIPAddress) {
        this.lastIPAddress = lastIPAddress;
    }

    /**
     * 获取区域代码
     *
     * @return the regionCode
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * @param regionCode：区域代码
     */
    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * 获取管理域，未设置时取应用名称或配置服务名称
     *
     * @return the domain
     */
    public String getDomain() {
        // Fills the field lazily: it uses the application name, falls back to the config server
        // name, and stores the result so later calls skip the lookup while it is non-empty.
        if (!StringUtils.isEmpty(this.domain)) {
            return this.domain;
        } else {
            domain = AppContextHolder.getName();
            if (StringUtils.isEmpty(domain))
                domain = AppContextHolder.getConfigServerName();
            return domain;
        }
    }

    /**
     * @param domain：管理域
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * 是否注销
     *
     * @return the logoff
     */
    public String getLogoff() {
        return logoff;
    }

    /**
     * 是否注销
     *
     * @param logoff the logoff to set
     */
    public void setLogoff(String logoff) {
        this.logoff = logoff;
    }

    /**
     * Token所属的组
     *
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 设置属性
     *
     * @param nm
     * @param v
     */
    public void setProperty(String nm, Object v) {
        try {
            // The map is created on the first write; ConcurrentHashMap rejects null keys and
            // values, and the NullPointerException this raises is swallowed below, so such a call
            // stores nothing.
            if (properties == null) {
                properties = new ConcurrentHashMap<>();
            }
            properties.put(nm, v);
        } catch (Exception e) {

        }
    }

    /**
     * 获取属性
     *
     * @param nm
     * @return
     */
    public Object getProperty(String nm) {
        return getProperty(nm, false);
    }

    /**
     * 获取属性
     *
     * @param nm
     * @param inherit
     * @return 如果属性中不存在nm，则从user,role,manageUnit,organ 按优先级查找
     */
    public Object getProperty(String nm, boolean inherit) {
        Object val = null;
        if (properties != null) {
            val = properties.get(nm);
        }
        // Without inherit, only the token's own map is consulted.
        if (!inherit)
            return val;
        // Each fallback runs only while val is still null, in the order user, role, manage unit,
        // organ. A source whose lookup throws ControllerException is skipped, so a value missing
        // on the user but set on the role comes from the role.
        if (val == null) {
            try {
                val = AccountCenter.getUser(this.userId).getProperty(nm);
            } catch (ControllerException ignored) {
            }
        }
        if (val == null) {
            try {
                val = AccountCenter.getRole(this.roleId).getProperty(nm);
            } catch (ControllerException ignored) {
            }
        }
        if (val == null) {
            try {
                // getOrganId throws IllegalStateException, not ControllerException, when organId
                // is empty, so that error is not caught and leaves this method.
                val = AccountCenter.getManageUnit(this.manageUnitId, getOrganId()).getProperty(nm);
            } catch (ControllerException ignored) {
            }
        }
        if (val == null) {
            try {
                val = OrganController.instance().get(getOrganId()).getProperty(nm);
            } catch (ControllerException ignored) {
            }
        }
        return val;
    }

    /**
     * 获取属性并转换为指定类型
     *
     * @param nm
     * @param targetType
     * @return
     */
    public <T> T getProperty(String nm, Class<T> targetType) {
        // Converts only the token's own value; use the inherit overload to include user, role,
        // unit and organ values.
        return ConversionUtils.convert(getProperty(nm), targetType);
    }

    /**
     * 获取属性并转换为指定类型
     *
     * @param nm
     * @param targetType
     * @param inherit
     * @return
     */
    public <T> T getProperty(String nm, Class<T> targetType, boolean inherit) {
        return ConversionUtils.convert(getProperty(nm, inherit), targetType);
    }

    @Override
    public int hashCode() {
        // Calls id.hashCode(), so a token whose id is unset throws NullPointerException when
        // hashed or compared.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same runtime class and the same id hash; an Integer's hash is its
        // value, so this means equal ids.
        if (o != null && o.getClass().equals(this.getClass())) {
            if (((UserRoleToken) o).hashCode() == this.hashCode()) {
                return true;
            }
        }
        return false;

    }

    /**
     * 取UserRoleToken实例
     */
    public static UserRoleToken getCurrent() {
        // Reads the token stored under key "$userRoleToken" through ContextUtils; if it is absent
        // this throws and never returns null.
        UserRoleToken ur = ContextUtils.get("$userRoleToken", UserRoleToken.class);
        if (ur == null) {
            throw new IllegalStateException("[UserRoleToken] not exist in thread context");
        }
        return ur;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonIgnore
    public UserRoleToken getMappingUrt(String dm) {
        try {
            // Keeps this token when dm is "hais" or already matches this token's domain; getDomain
            // may fill domain first.
            if ((!"hais".equals(dm)) && (!getDomain().equals(dm))) {
                User user = AccountCenter.getUser(userId);
                List<UserRoleToken> l = (List<UserRoleToken>) user.filterUserRoleTokens(dm);
                // With a groupId, returns the first of the user's tokens for dm that has the same
                // group. Without one, returns the first token for dm. If nothing matches or the
                // list is empty, control falls through to return this.
                if ((!StringUtils.isEmpty(groupId)) || l.size() <= 0) {
                    for (UserRoleToken t : l) {
                        if (groupId.equals(t.getGroupId()))
                            return t;
                    }
                } else {
                    return l.get(0);
                }
            }
            return this;
        } catch (ControllerException e) {
            // A ControllerException from the user lookup becomes an IllegalStateException.
            throw new IllegalStateException(e.getMessage());
        }
    }
}
