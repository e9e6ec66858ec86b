/*
 * Bundles login response data on top of ResponseBase: the user's names and org unit, the modules
 * and module white list, a JSON config object and a nested LoginUserData. The four String fields
 * start as empty strings and loginUserData starts as a new instance, so they read as non-null
 * until a setter is given null. Modules, moduleWhiteList and sstsConfig start null.
 * isMessagePromptTypeSimple reads through to the nested LoginUserData rather than keeping a flag
 * of its own.
 */
package com.dravotro.disinfectsystem.modules.login.model;

import com.dravotro.disinfectsystem.common.model.Module;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.google.gson.JsonObject;

import java.util.Collection;

public class LoginInfo extends ResponseBase {
    private String userName = "";
    private String userFullName = "";
    private String orgUnitName = "";
    private String orgUnitCodes = "";

    private Collection<Module> modules;
    private Collection<String> moduleWhiteList;

    /**
     * Created eagerly so isMessagePromptTypeSimple works on a fresh instance; after
     * setLoginUserData(null) that method throws NullPointerException.
     */
    private LoginUserData loginUserData = new LoginUserData();

    /**
     * Held as a Gson JsonObject as given, with no typed fields over it; null until setSstsConfig
     * is called.
     */
    private JsonObject sstsConfig;

    public JsonObject getSstsConfig() {
        return sstsConfig;
    }

    public void setSstsConfig(JsonObject sstsConfig) {
        this.sstsConfig = sstsConfig;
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

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public void setOrgUnitName(String orgUnitName) {
        this.orgUnitName = orgUnitName;
    }

    public String getOrgUnitCodes() {
        return orgUnitCodes;
    }

    public void setOrgUnitCodes(String orgUnitCodes) {
        this.orgUnitCodes = orgUnitCodes;
    }

    public Collection<Module> getModules() {
        return modules;
    }

    public void setModules(Collection<Module> modules) {
        this.modules = modules;
    }

    public Collection<String> getModuleWhiteList() {
        return moduleWhiteList;
    }

    public void setModuleWhiteList(Collection<String> moduleWhiteList) {
        this.moduleWhiteList = moduleWhiteList;
    }

    public LoginUserData getLoginUserData() {
        return loginUserData;
    }

    public void setLoginUserData(LoginUserData loginUserData) {
        this.loginUserData = loginUserData;
    }

    /**
     * Returns false on a fresh instance, because the nested messagePromptType starts as
     * MESSAGE_PROMPT_TYPE_NONE.
     */
    public boolean isMessagePromptTypeSimple() {
        return loginUserData.messagePromptTypeSimple();
    }
}
