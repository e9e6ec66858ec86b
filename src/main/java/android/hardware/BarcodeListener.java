/*
 * Declares a callback that receives a barcode string each time it changes.
 */
package android.hardware;

public interface BarcodeListener {
	void onBarcodeChanged(String barcode);
}
