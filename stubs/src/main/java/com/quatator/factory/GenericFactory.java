// Stand-in for the host platform's com.quatator.factory.GenericFactory: builds the class a setting names.
package com.quatator.factory;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.lang.reflect.Constructor;

public final class GenericFactory {

    private GenericFactory() {
    }

    /** Builds the named class with its no-argument constructor. */
    public static Object create(String className) throws APException {
        return create(null, className, new Object[0]);
    }

    /** Builds the class named by setting {@code propertyKey}, or {@code defaultClassName} when it is not set. */
    public static Object create(String propertyKey, String defaultClassName) throws APException {
        return create(propertyKey, defaultClassName, new Object[0]);
    }

    /** As above, with the constructor whose parameters accept {@code args}. */
    public static Object create(String propertyKey, String defaultClassName, Object[] args) throws APException {
        String className = propertyKey == null ? defaultClassName
                : AppProperties.getAppProperties().getStringProperty(propertyKey, defaultClassName);
        if (className == null || className.isEmpty()) {
            throw new APException("No class named by setting " + propertyKey);
        }
        try {
            for (Constructor<?> ctor : Class.forName(className).getConstructors()) {
                Class<?>[] types = ctor.getParameterTypes();
                if (types.length == args.length && accepts(types, args)) {
                    return ctor.newInstance(args);
                }
            }
            throw new APException("No suitable constructor on " + className);
        } catch (ReflectiveOperationException e) {
            throw new APException("Cannot create " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
