/*
 * Lists readable names for diagnose, detect, speed-test and message states in one fixed-order
 * string array, looked up by position.
 */
package com.alnovia.netadmin.common;

public final class StateNames {

    /**
     * Empty strings pad the groups so DIAGNOSE takes indices 0–8, DETECT 10–16, SPEED 20–36 and
     * MSG 37–40. Inserting or removing any element shifts every later index, including those of
     * the padding entries.
     */
    public static final String[] STATE_NAMES = {
            /**
             * DIAGNOSE
             */
            "DIAGNOSE_START",
            "DIAGNOSE_IP_CHECK",
            "DIAGNOSE_GATEWAY_CHECK",
            "DIAGNOSE_DNS_CHECK",
            "DIAGNOSE_HOST_CHECK",
            "DIAGNOSE_SIGNAL_CHECK",
            "DIAGNOSE_STA_CHECK",
            "DIAGNOSE_PARSE_TIP",
            "DIAGNOSE_DONE",
            "",
            /**
             * DETECT
             */
            "DETECT_START",
            "DETECT_STATE_APPROVE_PROCESS",
            "DETECT_ARP_PROCESS",
            "DETECT_DNS_PHISHING_PROCESS",
            "DETECT_SECURITY_PROCESS",
            "DETECT_CAPTIVE_PORTAL",
            "DETECT_DONE",
            "",
            "",
            "",
            /**
             * SPEED
             */
            "SPEED_GET_CLIENT_CONFIG",
            "SPEED_GET_CLIENT_SUCCEEDED",
            "SPEED_GET_CLIENT_FAILED",
            "SPEED_GET_SERVER_CONFIG",
            "SPEED_GET_SERVER_SUCCEEDED",
            "SPEED_GET_SERVER_FAILED",
            "SPEED_START_DOWNLOAD",
            "SPEED_DOWNLOAD_FINISHED",
            "SPEED_START_UPLOAD",
            "SPEED_UPLOAD_FINISHED",
            "SPEED_START",
            "SPEED_STOP",
            "SPEED_UPDATE_DATA",
            "SPEED_DOWNLOAD_DELAY",
            "SPEED_UPLOAD_DELAY",
            "SPEED_TEST_DOWNLOAD",
            "SPEED_TEST_UPLOAD",
            /**
             * MSG
             */
            "MSG_UPDATE",
            "MSG_FINISH",
            "MSG_WIFI_CONNECTED",
            "MSG_WIFI_DISCONNECTED",
    };
}
