/*
 * Loads classes by name, checks them against an interface or superclass named at runtime, and
 * creates instances through their no-argument constructor, turning reflection failures into a
 * MapperException or IOException whose text comes from the job's resource bundle.
 * createUserInputFormat chains the steps. It first checks both names, then calls
 * createNewClassOfInterfaceTypeInstance, which loads the class, checks it with isOfInterfaceType
 * and instantiates it with createNewClassInstance. Last, it calls a public configure(JobConf) on
 * the instance if the class has one. getClass works on its own, resolving primitive names, array
 * descriptors and ordinary class names. The loader and the primitive map are static state shared
 * read-only by all calls.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.MapperException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Utility class to help with creating classes
 *
 */
public class ClassCreationHelper {
    /**
     * Loader that loaded this helper; plain class names resolve through it, so user classes must
     * be visible to it.
     */
    private static final ClassLoader classLoader = ClassCreationHelper.class.getClassLoader();
    private static final Logger logger = Logger.getLogger(ClassCreationHelper.class);

    /**
     * ClassLoader.loadClass cannot resolve primitive names such as "int", so getClass looks them
     * up here first; the map cannot be changed after the static block builds it.
     */
    private static final Map<String, Class<?>> PRIMITIVE_TYPE_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put(boolean.class.getName(), boolean.class);
        map.put(byte.class.getName(), byte.class);
        map.put(char.class.getName(), char.class);
        map.put(short.class.getName(), short.class);
        map.put(int.class.getName(), int.class);
        map.put(long.class.getName(), long.class);
        map.put(float.class.getName(), float.class);
        map.put(double.class.getName(), double.class);
        PRIMITIVE_TYPE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Fails with MapperException if the class is missing, is not assignable to the named type, or
     * cannot be instantiated. NoClassDefFoundError is caught as well, because a class can be found
     * while a class it depends on cannot.
     */
    public static Object createNewClassOfInterfaceTypeInstance(String className, String interfaceName,JobConf jobConf) throws MapperException {
        logger.debug("Creating and loading handler class instance for className [" + className + "]");

        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(className);

            // Check that the class is of the specified interface type.
            if (!isOfInterfaceType(clazz, interfaceName,jobConf)) {
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.interface.error.fmt.txt"), className);
                throw new MapperException(msgDetail);
            }

            Object classInstance = createNewClassInstance(clazz,jobConf);
            if (classInstance == null) {
                String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
                throw new MapperException(msgDetail);
            }
            return classInstance;

        } catch (ClassNotFoundException e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        } catch (NoClassDefFoundError e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        }
    }

    /**
     * Needs an accessible no-argument constructor. InstantiationException covers interfaces,
     * abstract classes and classes without such a constructor, and IllegalAccessException covers a
     * constructor that cannot be accessed. Exceptions thrown by the constructor itself pass
     * through uncaught.
     */
    public static Object createNewClassInstance(Class<?> clazz,JobConf jobConf) throws MapperException {
        String className = clazz.getName();
        logger.debug("Creating class instance for className [" + className + "]");

        Object classInstance;
        try {
            classInstance = clazz.newInstance();
        } catch (NoClassDefFoundError e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        } catch (InstantiationException e) {
            e.printStackTrace();
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        } catch (IllegalAccessException e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.create.instance.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        }
        return classInstance;
    }

    /**
     * Three cases are resolved in turn. For example, "int" comes from the primitive map.
     * "[Ljava.lang.String;" is an array descriptor, so it goes to Class.forName, because loadClass
     * does not accept array names. "java.util.Date" goes through the shared loader.
     */
    public static Class<?> getClass(String className,JobConf jobConf) throws MapperException {
        logger.debug("Getting class for className [" + className + "]");

        Class<?> result; 
        try {

            result = PRIMITIVE_TYPE_MAP.get(className);
            if (result == null) {
                if (className.startsWith("[")) {
                    result = Class.forName(className);
                } else {
                    result = classLoader.loadClass(className);
                }
            } 
            return result;
        } catch (ClassNotFoundException e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), className);
            throw new MapperException(msgDetail, e);
        }
    }

    /**
     * Returns true when type is the named type itself, implements it directly or through a
     * superclass, or extends it. Class.forName resolves interfaceName through this class's own
     * loader and also accepts a class name, which turns the check into a subclass test.
     */
    public static boolean isOfInterfaceType(Class<?> type, String interfaceName,JobConf jobConf) throws MapperException {
        boolean isOfType = false;
        logger.debug("Checking class type [" + type.getName() + "] against interface of name [" + interfaceName + "]");

        Class<?> interfaceClass;
        try {
            interfaceClass = Class.forName(interfaceName);
        } catch (ClassNotFoundException e) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.class.not.exist.error.fmt.txt"), interfaceName);
            throw new MapperException(msgDetail, e);
        }
        if (interfaceClass.isAssignableFrom(type)) {
            isOfType = true;
        }
        return isOfType;
    }

    /**
     * Method that creates a user specified input format (if any) and performs any
     * configuration required by the input format.
     * 
     * @return an instance to the user specified input format
     * @throws IOException
     */
    public static Object createUserInputFormat(final JobConf jobConf, String userInputFormatClassName, String inputFormatClass) throws IOException {
        Object classInstance = null;
        Class<?> clazz = null;

        if (logger.isDebugEnabled()) {
            logger.debug("User class to create "+ userInputFormatClassName);
        }

        // Both names must be non-empty. For example, an empty inputFormatClass fails here with an
        // IOException before any class is loaded, and the message is filled with the user class
        // name even when that name is null.
        if (userInputFormatClassName == null || userInputFormatClassName.length() == 0 ||
                inputFormatClass == null || inputFormatClass.length() == 0) {
            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.user.input.format.create.error.fmt.txt"), userInputFormatClassName);
            throw new IOException(msgDetail);
        }

        // Create and load the user specified creation class specified.

        classInstance = ClassCreationHelper.createNewClassOfInterfaceTypeInstance(userInputFormatClassName, inputFormatClass,jobConf);
        clazz = classInstance.getClass();
        try {

            Method method = null;
            try {
                // configure is optional. getMethod finds only a public method, inherited or
                // declared, whose single parameter is JobConf, and the catch treats its absence as
                // normal.
                method = clazz.getMethod("configure", JobConf.class);
            } catch (NoSuchMethodException e) {
            }
            if (method != null) {
                // Any failure here, including an InvocationTargetException that wraps an exception
                // thrown by configure, is logged and rethrown as an IOException carrying the user
                // class name and the exception's message.
                method.invoke(classInstance, jobConf);
            }

        } catch (Exception e) {
            e.printStackTrace();

            String msgDetail = MessageFormat.format(MapperUtil.getResourceBundle(jobConf).getString("reflection.user.input.format.invoke.error.fmt.txt"), userInputFormatClassName, e.getMessage());
            logger.error(msgDetail);
            throw new IOException(msgDetail, e);
        }

        return classInstance;
    }

}
