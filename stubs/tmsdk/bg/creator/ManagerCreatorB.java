/*
 * Caches one instance per class, built by its no-argument constructor on first request.
 */
package tmsdk.bg.creator;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TMSDK's manager factory: one instance of each manager class.
 */
public final class ManagerCreatorB {

    private static final Map<Class<?>, Object> managers = new HashMap<>();

    private ManagerCreatorB() {
    }

    public static synchronized <T> T getManager(Class<T> managerClass) {
        Object manager = managers.get(managerClass);
        if (manager == null) {
            try {
                manager = managerClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No manager " + managerClass.getName(), e);
            }
            managers.put(managerClass, manager);
        }
        return managerClass.cast(manager);
    }
}
