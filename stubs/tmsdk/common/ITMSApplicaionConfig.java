package tmsdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TMSDK's configuration hook: the app gets the SDK's settings and returns the
 * ones to use.
 */
public interface ITMSApplicaionConfig {
    HashMap<String, String> config(Map<String, String> paramMap);
}
