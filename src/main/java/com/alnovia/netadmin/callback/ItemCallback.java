package com.alnovia.netadmin.callback;

/**
 * What SecureDetectService reports to its local observer: the detect items, the step (StateNames'
 * codes) and the result bits.
 */
public interface ItemCallback {
    void onDataReceived(Object data, int processType, int result);
}
