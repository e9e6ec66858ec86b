package com.dravotro.disinfectsystem.common.model.respone;

/**
 * 根据条码获取信息的响应参数基类
 */
public class GetInfoByBarcodeResponseBase extends ResponseBase {

    /** 输入条码 */
    public String barcode;

    /** 类型 */
    public String type;
}
