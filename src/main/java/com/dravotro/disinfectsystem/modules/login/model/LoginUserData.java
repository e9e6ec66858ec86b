/*
 * Holds the logged-in user's identity, org-unit and company membership, permissions and client
 * preferences as plain mutable properties. The only logic is three predicates over
 * messagePromptType. Most fields start null; only autoRefreshInterval (3), messagePromptType
 * (MESSAGE_PROMPT_TYPE_NONE) and clientType ("clientForAndroid") have initializers, and the
 * primitive beApplication reads false. Multi-valued data such as org unit codes, role ids, company
 * ids and operation ids is each kept in a single String rather than a collection. Setters never
 * validate, and no call order is required. LoginInfo.isMessagePromptTypeSimple calls
 * messagePromptTypeSimple on the instance LoginInfo holds.
 */
package com.dravotro.disinfectsystem.modules.login.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 返回前台的登录用户数据
 */
public class LoginUserData {

    /**
     * These three constants are the only values the messagePrompt predicates recognise. Comparison
     * is exact, so a value with extra spaces or different wording matches none of them.
     */
    public static final String MESSAGE_PROMPT_TYPE_NONE = "不提示";
    public static final String MESSAGE_PROMPT_TYPE_DETAIL = "详细提示";
    public static final String MESSAGE_PROMPT_TYPE_SIMPLE = "精简提示";

    private static final long serialVersionUID = 1L;
    //当前登录人：
    private Long userId;
    //登录用户名：
    private String userName;
    //当前登录用户名：
    private String userFullName;
    //登录密码：
    private String password;
    //常用备注：
    private String commonUseNote;
    /**
     * The current org unit name and code are set independently and nothing keeps them in step, so
     * a caller changing one must also set the other.
     */
    private String currentOrgUnitName;
    private String currentOrgUnitCode;
    //直属上级单位代号列表：
    private String directOrgUnitCodesWhereUserBelong;
    /**
     * Name counterpart of directOrgUnitCodesWhereUserBelong; both are plain Strings and no pairing
     * between them is enforced here.
     */
    private String directOrgUnitNamesWhereUserBelong;
    /**
     * Like directOrgUnitCodesWhereUserBelong but including child units; which children are
     * included is decided by whatever code fills it.
     */
    private String directOrgUnitCodesWhereUserBelongIncludingChildren;
    //用于获取 supply_room 下包含的地点列表
    private String orgUnitCodingFromSupplyRoomConfig;
    //用于获取 supply_room 下包含的地点名称列表
    private String orgUnitNameCodingFromSupplyRoomConfig;

    //能管理的地点代号列表：
    private String orgUnitCodesManagedByUser;
    /**
     * Managed-unit codes widened to include children, kept apart from orgUnitCodesManagedByUser,
     * so updating one does not update the other.
     */
    private String orgUnitCodesManagedByUserIncludingChildren;

    //不直属：
    private String orgUnitCodesUnDirectManagedByUser;
    /**
     * Sits beside orgUnitCodesUnDirectManagedByUser; this class neither merges the two nor checks
     * them for overlap.
     */
    private String orgUnitCodesDirectManagedByUser;
    
    
    /**
     * Separate from directOrgUnitCodesWhereUserBelong; each is read and written on its own.
     */
    private String orgUnitCodesWhereUserBelong;

    //搜索模式：
    private String searchMode;
    //字体大小：
    private Integer fontSize;
    //登录安全码：
    private String personalAuthorizeWord;
    //登录方式
    private String logonMode;
    //刷新时间：
    private String refreshTime;
    //是否重点物品申请模式 true是申请模式 false不是申请模式
    private boolean beApplication;
    //重点物品申请模式的医院名字
    private String hospitalName;
    
    private String fullPathOrgUnitCodesOfUser;
    
    /**
     * Role ids, like the company and operation ids below, are multi-valued data in one String;
     * splitting it is left to callers.
     */
    private String roleIdsOfUser;

    /**
     * 所有所属公司Ids
     */
    private String allCompanyIdsWhereUserBelong;

    /**
     * Independent of the company id lists; nothing checks that it appears in any of them.
     */
    private String currentCompanyId;
    /**
     * 当用户账号属于多个企业时，对应企业的编号集合
     */
    private String directCompanyIdsWhereUserBelong;
    /**
     * 当用户账号属于多个企业时，对应企业的名称集合
     */
    private String directCompanyNamesWhereUserBelong;
    /**
     * 用户所有权限（增删改查）
     */
    private String userOperationIds;

    //是否资源供应室账号
    private Boolean firstSupplyRoomUser;
    //邮箱账号提醒
    private Integer addedMailAcount;
    //登录人的客户端版本
    private String clientVersion;
    /**
     * Null until set; no default label paper is chosen here.
     */
    private String foreignDefaultLabelpaper;

    /**
     * Defaults to 3 and, as a primitive int, is never null; fontSize and addedMailAcount, by
     * contrast, start null.
     */
    private int autoRefreshInterval = 3;

    //消息提示方式，不提示，详细提示，精简提示
    private String messagePromptType = MESSAGE_PROMPT_TYPE_NONE;

    //客户端类型
    private String clientType = "clientForAndroid";

    /*
     * 用户是否资源供应单位员工
     */
    public Boolean getFirstSupplyRoomUser() {
        // Returns a Boolean that is null until set; unboxing it straight into a boolean condition
        // would throw NullPointerException.
        return firstSupplyRoomUser;
    }

    public void setFirstSupplyRoomUser(Boolean firstSupplyRoomUser) {
        this.firstSupplyRoomUser = firstSupplyRoomUser;
    }

    /**
     * 客户端类型
     */
    public String getClientType() {
        // Returns "clientForAndroid" unless setClientType has replaced it.
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Stored as given, with no format check.
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getLogonMode() {
        return logonMode;
    }

    public void setLogonMode(String logonMode) {
        this.logonMode = logonMode;
    }

    public String getOrgUnitCodesWhereUserBelong() {
        return orgUnitCodesWhereUserBelong;
    }

    public void setOrgUnitCodesWhereUserBelong(String orgUnitCodesWhereUserBelong) {
        this.orgUnitCodesWhereUserBelong = orgUnitCodesWhereUserBelong;
    }

    public String getOrgUnitCodesManagedByUserIncludingChildren() {
        return orgUnitCodesManagedByUserIncludingChildren;
    }

    public void setOrgUnitCodesManagedByUserIncludingChildren(String orgUnitCodesManagedByUserIncludingChildren) {
        this.orgUnitCodesManagedByUserIncludingChildren = orgUnitCodesManagedByUserIncludingChildren;
    }

    public String getOrgUnitCodesUnDirectManagedByUser() {
        return orgUnitCodesUnDirectManagedByUser;
    }

    public void setOrgUnitCodesUnDirectManagedByUser(String orgUnitCodesUnDirectManagedByUser) {
        this.orgUnitCodesUnDirectManagedByUser = orgUnitCodesUnDirectManagedByUser;
    }

    public String getOrgUnitCodesDirectManagedByUser() {
        return orgUnitCodesDirectManagedByUser;
    }

    public void setOrgUnitCodesDirectManagedByUser(String orgUnitCodesDirectManagedByUser) {
        this.orgUnitCodesDirectManagedByUser = orgUnitCodesDirectManagedByUser;
    }

    public String getDirectOrgUnitCodesWhereUserBelong() {
        return directOrgUnitCodesWhereUserBelong;
    }

    public void setDirectOrgUnitCodesWhereUserBelong(String directOrgUnitCodesWhereUserBelong) {
        this.directOrgUnitCodesWhereUserBelong = directOrgUnitCodesWhereUserBelong;
    }

    public String getDirectOrgUnitNamesWhereUserBelong() {
        return directOrgUnitNamesWhereUserBelong;
    }

    public void setDirectOrgUnitNamesWhereUserBelong(String directOrgUnitNamesWhereUserBelong) {
        this.directOrgUnitNamesWhereUserBelong = directOrgUnitNamesWhereUserBelong;
    }

    public String getOrgUnitCodesManagedByUser() {
        return orgUnitCodesManagedByUser;
    }

    public void setOrgUnitCodesManagedByUser(String orgUnitCodesManagedByUser) {
        this.orgUnitCodesManagedByUser = orgUnitCodesManagedByUser;
    }

    public String getDirectCompanyIdsWhereUserBelong() {
        return directCompanyIdsWhereUserBelong;
    }

    public void setDirectCompanyIdsWhereUserBelong(String directCompanyIdsWhereUserBelong) {
        this.directCompanyIdsWhereUserBelong = directCompanyIdsWhereUserBelong;
    }

    public String getRoleIdsOfUser() {
        return roleIdsOfUser;
    }

    public void setRoleIdsOfUser(String roleIdsOfUser) {
        this.roleIdsOfUser = roleIdsOfUser;
    }

    public String getCurrentCompanyId() {
        return currentCompanyId;
    }

    public void setCurrentCompanyId(String currentCompanyId) {
        this.currentCompanyId = currentCompanyId;
    }

    /**
     * userId is a Long with no default, so it is null on an instance that has not been filled.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCommonUseNote() {
        return commonUseNote;
    }

    public void setCommonUseNote(String commonUseNote) {
        this.commonUseNote = commonUseNote;
    }

    public String getPersonalAuthorizeWord() {
        return personalAuthorizeWord;
    }

    public void setPersonalAuthorizeWord(String personalAuthorizeWord) {
        this.personalAuthorizeWord = personalAuthorizeWord;
    }

    /**
     * Returns 3 if setAutoRefreshInterval was never called.
     */
    public int getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    /**
     * Accepts any int, including zero or negative values; no range is checked here.
     */
    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    public String getMessagePromptType() {
        return messagePromptType;
    }

    /**
     * Stores any string, null included. A value other than the three constants makes
     * messagePromptTypeNone, messagePromptTypeDetail and messagePromptTypeSimple all return false.
     */
    public void setMessagePromptType(String messagePromptType) {
        this.messagePromptType = messagePromptType;
    }

    public String getFullPathOrgUnitCodesOfUser() {
        return fullPathOrgUnitCodesOfUser;
    }

    public void setFullPathOrgUnitCodesOfUser(String fullPathOrgUnitCodesOfUser) {
        this.fullPathOrgUnitCodesOfUser = fullPathOrgUnitCodesOfUser;
    }

    public Integer getAddedMailAcount() {
        return addedMailAcount;
    }

    public void setAddedMailAcount(Integer addedMailAcount) {
        this.addedMailAcount = addedMailAcount;
    }

    public String getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(String refreshTime) {
        this.refreshTime = refreshTime;
    }

    public String getUserOperationIds() {
        return userOperationIds;
    }

    public void setUserOperationIds(String userOperationIds) {
        this.userOperationIds = userOperationIds;
    }

    public String getDirectCompanyNamesWhereUserBelong() {
        return directCompanyNamesWhereUserBelong;
    }

    public void setDirectCompanyNamesWhereUserBelong(String directCompanyNamesWhereUserBelong) {
        this.directCompanyNamesWhereUserBelong = directCompanyNamesWhereUserBelong;
    }

    public String getAllCompanyIdsWhereUserBelong() {
        return allCompanyIdsWhereUserBelong;
    }

    public void setAllCompanyIdsWhereUserBelong(String allCompanyIdsWhereUserBelong) {
        this.allCompanyIdsWhereUserBelong = allCompanyIdsWhereUserBelong;
    }

    public String getDirectOrgUnitCodesWhereUserBelongIncludingChildren() {
        return directOrgUnitCodesWhereUserBelongIncludingChildren;
    }

    public void setDirectOrgUnitCodesWhereUserBelongIncludingChildren(String directOrgUnitCodesWhereUserBelongIncludingChildren) {
        this.directOrgUnitCodesWhereUserBelongIncludingChildren = directOrgUnitCodesWhereUserBelongIncludingChildren;
    }

    public String getOrgUnitCodingFromSupplyRoomConfig() {
        return orgUnitCodingFromSupplyRoomConfig;
    }

    public void setOrgUnitCodingFromSupplyRoomConfig(String orgUnitCodingFromSupplyRoomConfig) {
        this.orgUnitCodingFromSupplyRoomConfig = orgUnitCodingFromSupplyRoomConfig;
    }

    public String getOrgUnitNameCodingFromSupplyRoomConfig() {
        return orgUnitNameCodingFromSupplyRoomConfig;
    }

    public void setOrgUnitNameCodingFromSupplyRoomConfig(String orgUnitNameCodingFromSupplyRoomConfig) {
        this.orgUnitNameCodingFromSupplyRoomConfig = orgUnitNameCodingFromSupplyRoomConfig;
    }

    public String getCurrentOrgUnitName() {
        return currentOrgUnitName;
    }

    public void setCurrentOrgUnitName(String currentOrgUnitName) {
        this.currentOrgUnitName = currentOrgUnitName;
    }

    public String getCurrentOrgUnitCode() {
        return currentOrgUnitCode;
    }

    public void setCurrentOrgUnitCode(String currentOrgUnitCode) {
        this.currentOrgUnitCode = currentOrgUnitCode;
    }

    public String getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(String searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * fontSize is an Integer and stays null until set, so a caller needing an int must handle the
     * missing case.
     */
    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Primitive boolean, so it reads false until set to true.
     */
    public boolean isBeApplication() {
        return beApplication;
    }

    public void setBeApplication(boolean beApplication) {
        this.beApplication = beApplication;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getForeignDefaultLabelpaper() {
        return foreignDefaultLabelpaper;
    }

    public void setForeignDefaultLabelpaper(String foreignDefaultLabelpaper) {
        this.foreignDefaultLabelpaper = foreignDefaultLabelpaper;
    }

    /**
     * StringUtils.equals is null-safe: with messagePromptType null this returns false instead of
     * throwing. It returns true only on an exact match of MESSAGE_PROMPT_TYPE_NONE, which is also
     * the initial value, so a new instance answers true.
     */
    public boolean messagePromptTypeNone() {
        return StringUtils.equals(this.messagePromptType, MESSAGE_PROMPT_TYPE_NONE);
    }

    /**
     * Example: after setMessagePromptType(MESSAGE_PROMPT_TYPE_DETAIL) this returns true, while the
     * None and Simple checks return false because the three constants differ.
     */
    public boolean messagePromptTypeDetail() {
        return StringUtils.equals(this.messagePromptType, MESSAGE_PROMPT_TYPE_DETAIL);
    }

    /**
     * Called by LoginInfo.isMessagePromptTypeSimple; false on a new instance because the initial
     * type is MESSAGE_PROMPT_TYPE_NONE.
     */
    public boolean messagePromptTypeSimple() {
        return StringUtils.equals(this.messagePromptType, MESSAGE_PROMPT_TYPE_SIMPLE);
    }
}
