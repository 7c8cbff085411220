// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClientOption (not served):
// the called setters. AMapLocationClient reads onceLocation and the timeout; addresses are never
// looked up here and every mode uses all of LocationManager's enabled providers.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationPurpose { Sport }

    public enum AMapLocationMode { Hight_Accuracy }

    boolean onceLocation;
    long httpTimeOut = 30000;

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose purpose) {
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    /** How long a start waits for a first fix before it reports a failure. */
    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
        return this;
    }
}
