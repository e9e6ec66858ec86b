/*
 * Stand-in for the fingerprint service's device-configuration interface, part of the Lachesis
 * (Nr510) device framework. The device supplies it and no registry serves it. FingerService
 * hands an empty implementation of it to its native code; nothing calls a member of it, so it is
 * a marker, like android.service.lachesis.rfid.DeviceConfig.
 */
package android.service.lachesis.finger;

public interface DeviceConfig {

}
