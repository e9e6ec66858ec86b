/*
 * Picks a ScanerDetector for the running device by comparing Build.MODEL with fixed model names.
 * The checks run in order, and the first match returns.
 */
package com.dravotro.scan;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.dravotro.scan.baynexus.ScanerDetectorBayNexusImpl;
import com.dravotro.scan.cdfuliye.ScanerDetectorCDFLY;
import com.dravotro.scan.emh.ScanerDetectorEmh;
import com.dravotro.scan.honeywell.ScanerDetectorHoneywellImpl2;
import com.dravotro.scan.idata.ScanerDetectorIdataImpl;
import com.dravotro.scan.ketai.ScanerDetectorKeiTai;
import com.dravotro.scan.lachesis.ScanerDetectorLachesisImpl;
import com.dravotro.scan.motorala.ScanerDetectorMotoralaImpl;
import com.dravotro.scan.neusoft.ScanerDetectorNeusoft;
import com.dravotro.scan.sim.ScanerDetectorS200Impl;
import com.dravotro.scan.urovo.ScanerDetectorUrovo;
import com.dravotro.scan.zxing.ScanerDetectorZXingImpl;

public class ScanerManager {
	
	public static ScanerDetector getScanerDetector(Activity activity, Handler outerHandler) {
		String deviceMode = Build.MODEL;
		// Most checks need the whole model string to match exactly. The Nr510 and BN-HH-G checks
		// only need the string to contain that text, so a model such as "XNr510" picks
		// ScanerDetectorLachesisImpl.
		if ("s200".equals(deviceMode)) {
			return new ScanerDetectorS200Impl(activity, outerHandler);
		} else if ("Dolphin 70e Black".equals(deviceMode)) {
			// These two branches use getInstance and pass no activity or handler; the other
			// branches build a new detector on each call.
			return ScanerDetectorHoneywellImpl2.getInstance();
		} else if ("MC40N0".equals(deviceMode)) {
			return ScanerDetectorMotoralaImpl.getInstance();
		} else if (deviceMode != null && deviceMode.contains("Nr510")) {
			return new ScanerDetectorLachesisImpl(activity, outerHandler);
		} else if ("Android".equals(deviceMode)) {
			return new ScanerDetectorIdataImpl(activity, outerHandler);
		} else if (deviceMode != null && deviceMode.contains("BN-HH-G")) {
			return new ScanerDetectorBayNexusImpl(activity, outerHandler);
		} else if ("SQ51".equals(deviceMode)) {
			return new ScanerDetectorUrovo(outerHandler);
		} else if ("AndroidDev_413630".equals(deviceMode)) {
			return new ScanerDetectorKeiTai(outerHandler);
		} else if ("M-50".equals(deviceMode)) {
			return new ScanerDetectorEmh(outerHandler);
		} else if ("Android Handheld Terminal".equals(deviceMode)) {
			return new ScanerDetectorCDFLY(outerHandler);
		} else if ("Camus".equals(deviceMode)) {
			return new ScanerDetectorNeusoft(outerHandler);
		} 
		else {
			// Any model not listed gets ScanerDetectorZXingImpl, built with the activity and
			// handler. A null model also lands here, because every equals check puts the literal
			// first and the contains checks test for null.
			return new ScanerDetectorZXingImpl(activity, outerHandler);
		}
	}
}
