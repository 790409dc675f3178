/*
 * Holds ten speed-test state names in a fixed order, indexed 0 to 9, so a state code can be turned
 * into a readable name.
 */
package com.alnovia.netadmin.speedtest;

public class SpeedTestConstants {

	/*测速状态名称*/
	public static final String statusNames[] = {
		"SPEED_TEST_DEFAULT",
		"SPEED_TEST_DOWNLOAD",
		"SPEED_TEST_UPLOAD",
		"SPEED_TEST_DOWNLOAD_STOP",
		"SPEED_TEST_UPLOAD_STOP",
		"SPEED_TEST_LATENCY",
		"SPEED_TEST_WIFI_CONNECTED",
		"SPEED_TEST_WIFI_DISCONNECTED",
		"SPEED_TEST_WIFI_WEAK",
		"SPEED_TEST_PORTAL_WIFI"
    	};
}
