/*
 * Holds a detection result as summary text plus an integer status. Status stays -1 until setStatus
 * is called, and toString prints both.
 */
package com.alnovia.netadmin.diagnose;

public class DetectInfo {

    private String summary;
    private int status = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return "DetectInfo{ " +
                "summary = " + summary + ", " +
                "status = " + status +
                " }";
    }
}
