/*
 * Names the two ways a user can log in: typed password or scanned barcode.
 */
package com.dravotro.disinfectsystem.modules.login.model;

public enum LoginType {
    InputPasswordMode,
    ScanBarcodeMode
}
