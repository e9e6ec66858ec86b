/*
 * Stand-in for the result object of the Honeywell Dolphin scanner SDK (the device's decode
 * service; no registry serves it). It keeps only what the app reads: the decoded text.
 */
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
	public String barcodeData;
}
