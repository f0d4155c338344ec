/*
 * Builds objects from a fully qualified class name. The single-argument form hands the work to
 * GenericFactory. The varargs form finds, by reflection, a declared constructor whose parameter
 * types match the arguments' runtime classes and calls it. Any failure there is logged and
 * rethrown as an APException.
 */
package com.quatator.intkit.core.upload;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.lang.reflect.Constructor;
import java.util.logging.Logger;

public class CommonFactory
{
    /**
     * A call with only a class name resolves to this overload rather than the varargs one, so
     * reflection below is used only when arguments are given.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Object> T create(String classType)
        throws APException
    {
        return (T)GenericFactory.create(classType);
    }

    @SuppressWarnings({ "unchecked" })
    public static <T extends Object> T create(String classType, Object... args)
        throws APException
    {
        try
        {
            Class<T> classToCreate = (Class<T>) Class.forName(classType);
            // The exact runtime classes are used, so a constructor declaring an interface,
            // supertype or primitive is not matched; for example an Integer argument will not find
            // a constructor taking int. A null argument fails at getClass and lands in the catch.
            Class<?>[] argTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                    argTypes[i] = args[i].getClass();
            }

            Constructor<T> constructor = classToCreate.getDeclaredConstructor(argTypes);
            return constructor.newInstance(args);
        }
        catch (Exception exception)
        {
            // A missing class, an unmatched constructor or an exception thrown by the constructor
            // is logged twice, once through ExceptionLogger and once at severe level, then wrapped
            // for the caller.
            Logger logger = LoggingManager.getLogger(CommonFactory.class.getPackage().getName());
            ExceptionLogger.log(exception, CommonFactory.class, "create");
            logger.severe("Unable to instantiate class by name: '" + classType + "' exception text: '" + exception.getMessage() + "'");
            throw APException.create(exception);
        }
    }
}
