/*
 * Base helpers for the reflection wrappers in this package: they resolve a class by name, then a
 * declared method or field on it. Lookup failures are logged and reported as null for a class or
 * method, or as the caller's default for a field, which lets the subclasses cache a result and
 * retry when it is null.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.alnovia.netadmin.common.stats.Logger;

public class ReflectUtils {
    /**
     * component is the instance to read from. defaultValue is returned unchanged when no such
     * field exists, when the field is inaccessible, or when component doesn't fit the field's
     * class.
     */
    public static Object getFieldValue(String className, String fieldName, Object defaultValue, Object component) {
        Object value = defaultValue;
        try {
            Class<?> classObject = getClassObject(className);
            Field field = classObject.getDeclaredField(fieldName);
            try {
                value = field.get(component);
            } catch (IllegalAccessException e) {
                Logger.error("ReflectUtils", "getFieldValue IllegalAccessException : " + e.toString());
            } catch (IllegalArgumentException e) {
                Logger.error("ReflectUtils", "getFieldValue IllegalArgumentException : " + e.toString());
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Class<?> getClassObject(String className) {
        Class<?> classObject = null;
        try {
            // Class.forName uses the caller's class loader and initializes the class it loads.
            classObject = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Logger.error("ReflectUtils", "getClassObject ClassNotFoundException : " + e.toString());
        }
        return classObject;
    }

    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        Method methodObject = null;
        try {
            Class<?> classObject = getClassObject(className);
            // getDeclaredMethod sees only methods declared on that class itself, not inherited
            // ones, and parameterTypes must match exactly, e.g. int.class for
            // getLinkProperties(int).
            methodObject = classObject.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Logger.error("ReflectUtils", "getMethod NoSuchMethodException : " + e.toString());
        }
        return methodObject;
    }
}
