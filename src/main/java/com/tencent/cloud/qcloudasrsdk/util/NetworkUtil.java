/*
 * Maps the device's active network to a small code, 0 for none, 1 for Wi-Fi and 2 to 4 for mobile
 * generations, and getNetworkName turns that code into a label through a switch.
 */
package com.tencent.cloud.qcloudasrsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    /**
     * 2 2g
     * 3 3g
     * 4 4g
     * 1 wifi
     */
    public static int getNetworkType(Context context) {
        // Stays 0 when there is no active network, when it is neither Wi-Fi nor mobile, or when
        // any call throws, since the catch below discards the error.
        int netType = 0;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = 1;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                // The subtype picks the generation: LTE while not roaming gives 4; UMTS or HSDPA
                // give 3, as does EVDO_0 when not roaming.
                int nSubType = networkInfo.getSubtype();
                TelephonyManager mTelephony = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                        && !mTelephony.isNetworkRoaming()) {
                    netType = 4;
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        && !mTelephony.isNetworkRoaming()) {
                    netType = 3;
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                        || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                        && !mTelephony.isNetworkRoaming()) {
                    netType = 2;
                } else {
                    // Every mobile subtype not matched above, LTE while roaming included, ends up
                    // as 2.
                    netType = 2;
                }
            }
        } catch (Exception e) {

        }
        return netType;
    }

    public static String getNetworkName(Context context) {
        // Code 0, or any code the switch lacks, keeps the name none.
        String name = "none";
        int type = getNetworkType(context);
        switch (type) {
            case 4:
                name = "4g";
                break;
            case 3:
                name = "3g";
                break;
            case 2:
                name = "2g";
                break;
            case 1:
                name = "wifi";
                break;
        }
        return name;
    }

}
