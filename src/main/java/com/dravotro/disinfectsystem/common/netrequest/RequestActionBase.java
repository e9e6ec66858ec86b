/*
 * Base for one network request action: a subclass builds the JSON request parameters and supplies
 * the four handlers, and the two listeners route what the server returns. A reply first runs the
 * onResponse hook, then its success flag is checked according to its type (ResponseBase,
 * net.sf.json JSONObject or Gson JsonObject), and it goes to success() or failure(). A failed
 * check shows and speaks the server message before failure() runs. A transport error runs
 * onResponse and then error().
 */
package com.dravotro.disinfectsystem.common.netrequest;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dravotro.disinfectsystem.common.model.respone.ResponseBase;
import com.dravotro.disinfectsystem.modules.login.model.LoginInfo;
import com.dravotro.utils.JsonUtil;
import com.google.gson.JsonObject;

import net.sf.json.JSONObject;

public abstract class RequestActionBase<T> {

    protected void onResponse() {
    }

    protected abstract void success(T response);

    protected abstract void failure(T response);

    protected abstract void error();

    protected abstract void showAndSpeakMessage(String message);

    protected final Response.Listener<T> listener = new Response.Listener<T>() {

        @Override
        public void onResponse(T response) {
            try {
                RequestActionBase.this.onResponse();
                // A response of any other type leaves success false and goes to failure() without
                // any message being shown.
                boolean success = false;
                if (response instanceof ResponseBase) {
                    success = checkSuccess((ResponseBase) response);
                } else if (response instanceof JSONObject) {
                    success = checkSuccess((JSONObject) response);
                } else if (response instanceof com.google.gson.JsonObject) {
                    success = checkSuccess((JsonObject) response);
                }

                // 成功，则进行后续处理
                if (success) {
                    success(response);
                } else {
                    failure(response);
                }
            } catch (Exception ex) {
                // Exceptions thrown inside success() or failure() are also caught here, so the
                // user sees showAndSpeakMessage(null) for them too.
                Log.e(getClass().getName(), "解析JSON失败", ex);
                showAndSpeakMessage(null);
            }
        }
    };

    protected final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // onResponse runs on both the reply path and the error path, so the hook runs once per
            // request whichever way it ends.
            RequestActionBase.this.onResponse();
            Log.e(getClass().getName(), "Webservice调用失败: ", error);
            error();
        }
    };

    /**
     * 组织请求参数
     *
     * @return 参数
     */
    protected abstract JSONObject buildParam();

    /**
     * Smallest parameter object, holding only the action name.
     */
    protected JSONObject buildParam(String action) {

        JSONObject param = new JSONObject();
        param.put("action", action);
        return param;
    }

    protected JSONObject buildParam(String module, String barcode, JSONObject extraParam,
                                    LoginInfo loginInfo) {

        JSONObject param = new JSONObject();
        // The action name is the module appended to a fixed prefix, e.g. module "x" gives
        // "getInfoByBarcode_x"; barcode and loginInfo must be non-null because both are
        // dereferenced.
        param.put("action", "getInfoByBarcode_" + module);
        param.put("barcode", barcode.trim());
        param.put("operator", loginInfo.getUserFullName());
        param.put("depart", loginInfo.getOrgUnitName());
        param.put("departCode", loginInfo.getOrgUnitCodes());
        param.put("extraParam", extraParam);

        return param;
    }

    /**
     * 检查标志为成功
     *
     * @param response 响应
     * @return 标志
     */

    protected boolean checkSuccess(ResponseBase response) {

        // Showing the message here means failure() is always called after the user has already
        // been told why.
        if (!response.success) {
            String message = response.message();
            showAndSpeakMessage(message);
        }

        return response.success;
    }

    protected boolean checkSuccess(JSONObject response) {

        boolean success = JsonUtil.success(response);
        if (!success) {
            String message = JsonUtil.getResponseMessage(response);
            showAndSpeakMessage(message);
        }

        return success;
    }

    protected boolean checkSuccess(JsonObject response) {

        boolean success = JsonUtil.success(response);
        if (!success) {
            String message = JsonUtil.getResponseMessage(response);
            showAndSpeakMessage(message);
        }

        return success;
    }
}
