package android.os;

/**
 * Stand-in for the device maker's build-flag class, which only its own system image has. It
 * describes a plain device: not customised for China Mobile, not an international product and
 * not the maker's own product.
 */
public class BuildExt {

    public static final boolean CUSTOMIZE_CHINAMOBILE = false;

    public static boolean isProductInternational() {
        return false;
    }

    public static boolean isMzProduct() {
        return false;
    }
}
