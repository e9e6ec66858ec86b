/*
 * Carries a barcode and its type alongside the inherited success flag and error text.
 */
package com.dravotro.disinfectsystem.common.model.respone;

public class GetInfoByBarcodeResponeBase extends ResponeBase{
    //条码类型
    public String type;

    //条码号
    public String barcode;
}
