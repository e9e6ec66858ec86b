/*
 * Base for server responses: a success flag with message and error text, where message() returns
 * error whenever message is null, empty or whitespace.
 */
package com.dravotro.disinfectsystem.common.model.respone;

import org.apache.commons.lang3.StringUtils;

public class ResponseBase {

    /**
     * 是否成功
     */
    public boolean success;

    /**
     * 返回消息
     */
    public String message;

    /**
     * 错误信息
     */
    public String error;

    /**
     * 获取message
     *
     * @return String
     */
    public String message() {
        return StringUtils.defaultIfBlank(message, error);
    }
}
