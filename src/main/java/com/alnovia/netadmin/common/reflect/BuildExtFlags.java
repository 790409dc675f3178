/*
 * Reads device build flags once, by reflection, when the class is first loaded, and exposes the
 * customization flag to the usage-stats helper. Each flag starts false and stays false if its
 * lookup fails, so callers get the same answer on every access.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Field;

import com.alnovia.netadmin.common.stats.Logger;

public class BuildExtFlags {
    private static Class<?> buildExtClass;
    private static boolean internationalProduct;
    private static boolean chinaMobileCustomized;
    private static boolean mzProduct;

    static {
        // If the BuildExt class can't be found, control goes to the outer catch and every flag
        // stays false.
        try {
            buildExtClass = Class.forName("android.os.BuildExt");

            // This lookup has its own try so that a failure here is logged and the field read
            // below still runs.
            try {
                internationalProduct = (boolean) buildExtClass.getMethod("isProductInternational").invoke(null);
            } catch (Exception e) {
                Logger.error("LocalBuildExt", "isProductInternational Exception : " + e.toString());
            }

            try {
                Field field = buildExtClass.getDeclaredField("CUSTOMIZE_CHINAMOBILE");
                field.setAccessible(true);
                chinaMobileCustomized = (boolean) field.get(buildExtClass);
            } catch (Exception e) {
                Logger.error("LocalBuildExt", "CUSTOMIZE_CHINAMOBILE Exception : " + e.toString());
            }

            mzProduct = (boolean) buildExtClass.getMethod("isMzProduct").invoke(null);
        } catch (Exception e) {
            Logger.debug("LocalBuildExt", "BuildExt : " + e.toString());
        }
    }

    public static boolean isChinaMobileCustomized() {
        return chinaMobileCustomized;
    }
}
