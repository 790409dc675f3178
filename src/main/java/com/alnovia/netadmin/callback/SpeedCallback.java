package com.alnovia.netadmin.callback;

/**
 * What SpeedTestService reports to the speed-test screen. The states are the indexes of
 * speedtest.SpeedTestConstants.statusNames.
 */
public interface SpeedCallback {

    /** A sample: the dial position (0 to 1) and the speed in KB/s; for state 5 the latency in ms. */
    void onSpeedSample(int state, float percentage, float speed);

    /** A change of phase or of the network. */
    void onStateChanged(int state);

    /** The share of users that the download speed beats, in percent. */
    void onShareChanged(float percent);
}
