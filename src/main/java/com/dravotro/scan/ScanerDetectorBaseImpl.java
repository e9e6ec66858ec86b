package com.dravotro.scan;

import com.dravotro.scan.common.CommonScanerDetector;

/**
 * 扫描检测器的基类，各方法默认不做处理，子类只覆盖需要的方法
 */
public abstract class ScanerDetectorBaseImpl extends CommonScanerDetector {
}
