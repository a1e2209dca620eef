package mz.betainteractive.utilities;

import java.lang.reflect.Field;

/** Reads an entity's field by its name, for code that only has the field's name as text. */
public final class ReflectionUtils {

    private ReflectionUtils() {}

    /**
     * The named field's value as text ({@code String.valueOf}), looked up in the object's class
     * and its superclasses. Null when the field is null or there is no field of that name.
     */
    public static String getValueByName(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(object);
                return value == null ? null : String.valueOf(value);
            } catch (NoSuchFieldException e) {
                // not declared here: look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
