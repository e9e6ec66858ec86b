/*
 * Base for the response classes: a success flag plus error text; success reads false and error
 * null until assigned.
 */
package com.dravotro.disinfectsystem.common.model.respone;

public class ResponeBase {
    //是否成功
    public boolean success;

    //错误信息
    public String error;
}
