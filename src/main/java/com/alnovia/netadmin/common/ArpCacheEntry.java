/*
 * Holds one neighbour from the ARP table: its MAC, IP, vendor name and an optional second IP
 * stored as attack information. Implementing Parcelable lets an entry be written into an Android
 * Parcel and rebuilt from it.
 */
package com.alnovia.netadmin.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ArpCacheEntry implements Parcelable{

    private String ip;
    private String mac;
    /**
     * Stays null unless setAttackInfo is called; ArpCaches.hasArpAttack treats any non-empty value
     * as an attack.
     */
    private String attackInfo;
    private String company;

    /**
     * Arguments come in the order mac, ip, company, unlike the field order; swapping mac and ip
     * still compiles because both are Strings.
     */
    public ArpCacheEntry(String mac, String ip, String company) {
        this.mac = mac;
        this.ip = ip;
        this.company = company;
    }

    public String getAttackInfo() {
        return attackInfo;
    }

    public void setAttackInfo(String attackInfo) {
        this.attackInfo = attackInfo;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor, because Parcel values
        // are read back by position.
        dest.writeString(ip);
        dest.writeString(mac);
        dest.writeString(attackInfo);
        dest.writeString(company);
    }

    public static final Creator<ArpCacheEntry> CREATOR = new Creator<ArpCacheEntry>() {
        @Override
        public ArpCacheEntry createFromParcel(Parcel in) {
            return new ArpCacheEntry(in);
        }

        @Override
        public ArpCacheEntry[] newArray(int size) {
            return new ArpCacheEntry[size];
        }
    };

    private ArpCacheEntry(Parcel in) {
        ip = in.readString();
        mac = in.readString();
        attackInfo = in.readString();
        company = in.readString();
    }

    @Override
    public String toString() {
        return "Arp cache entry: [" + mac + ", " + ip + ", " + attackInfo +", "+ company + "]";
    }
}
