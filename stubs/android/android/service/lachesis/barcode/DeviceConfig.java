/*
 * Stand-in for the barcode service's device-configuration interface, part of the Lachesis (Nr510)
 * device framework. The device supplies it and no registry serves it. BarcodeService hands it to
 * its native code and DeviceConfigImpl implements it; nothing calls a member of it, so it is a
 * marker, like android.service.lachesis.rfid.DeviceConfig.
 */
package android.service.lachesis.barcode;

public interface DeviceConfig {

}
