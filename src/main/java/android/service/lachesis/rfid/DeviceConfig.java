/*
 * Empty interface that DeviceConfigImpl implements; it declares no methods.
 */
package android.service.lachesis.rfid;

public interface DeviceConfig {
	
}
