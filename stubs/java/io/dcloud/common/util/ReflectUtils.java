package io.dcloud.common.util;

import java.lang.reflect.Field;

/** Stand-in for the uni-app runtime: reads a static field by class and field name. */
public class ReflectUtils {
    public static Object getStaticObjectField(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }
}
