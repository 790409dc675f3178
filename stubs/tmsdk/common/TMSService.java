package tmsdk.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the TMSDK security SDK's host service, which can't be had here: a plain service
 * that the SDK starts for the app and that does nothing of its own.
 */
public class TMSService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
