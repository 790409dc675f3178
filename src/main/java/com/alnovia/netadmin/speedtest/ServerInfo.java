/*
 * Holds one speed-test server's URL, name, country, sponsor and latency. hasUrl treats null and
 * empty URLs alike, and toString leaves out latency.
 */
package com.alnovia.netadmin.speedtest;

import android.text.TextUtils;

public class ServerInfo {

	public String url;
	public String name;
	public String country;
	public String sponsor;
	public int latency = 0;

	public boolean hasUrl() {
		return !TextUtils.isEmpty(url);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Server info:");
		sb.append(" Server URL: " + url);
		sb.append(", Name: " + name);
		sb.append(", Country: " + country);
		sb.append(", Sponsor: " + sponsor);

		return sb.toString();
	}
}
