package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' response info of a loaded ad. */
public interface ResponseInfo {
    String getMediationAdapterClassName();
}
