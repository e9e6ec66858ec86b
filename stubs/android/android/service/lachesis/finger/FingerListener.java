/*
 * Stand-in for the fingerprint listener base class that apps extend, part of the Lachesis (Nr510)
 * device framework. The device supplies it and no registry serves it. FingerManager passes it to
 * the fingerprint service as an IFingerListener; the callbacks are those of IFingerListener.
 */
package android.service.lachesis.finger;

public abstract class FingerListener extends IFingerListener.Stub {

}
