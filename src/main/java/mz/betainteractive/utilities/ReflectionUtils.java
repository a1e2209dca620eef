package mz.betainteractive.utilities;

import java.lang.reflect.Field;

/**
 * Reads an entity's public field by its name, so that a form or a label can ask for a value by
 * the variable name it was given.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The text of the public field named {@code name} on {@code object}; null when there is no
     * such field or it holds null.
     */
    public static String getValueByName(Object object, String name) {
        try {
            // getField finds only public fields, inherited ones included. The object must not be
            // null.
            Field field = object.getClass().getField(name);
            Object value = field.get(object);
            return value == null ? null : value.toString();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
