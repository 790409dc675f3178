package com.meizu.update;

/**
 * Stand-in for the app store's update record: whether an update exists, and its version and
 * notes.
 */
public class UpdateInfo {
    public boolean mExistsUpdate;
    public String mVersionName;
    public String mVersionDesc;
}
