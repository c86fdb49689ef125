package se.selmerex.util;

import java.lang.reflect.Field;

/**
 * Wrapper class for field access.
 * 
 */
public class Reflection {
    
    //-----------------------------------------------------------------------------
    //  Interface
    //-----------------------------------------------------------------------------

    /**
     * Get value from field with specified name in specified object.  
     */
    public static Object getField(Object o, String name) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        
        // get the class (instance of the type) from the object
        Class<?> clz = o.getClass();
        
        // get field by name (handle: NoSuchFieldException)
        Field f = clz.getField(name);
        
        // get the value of the field (handle: IllegalArgumentException, IllegalAccessException)
        return f.get(o); 
    }

    /**
     * Unlike getField, this finds a field of any access declared on the runtime class itself, not
     * inherited ones. setAccessible is needed to read private fields.
     */
    public static Object getDeclaredField(Object o, String name) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        
        // get the class (instance of the type) from the object
        Class<?> clz = o.getClass();
        
        // get field by name (handle: NoSuchFieldException)
        Field f = clz.getDeclaredField(name);
        f.setAccessible(true);
        
        // get the value of the field (handle: IllegalArgumentException, IllegalAccessException)
        return f.get(o); 
    }

    
    /**
     * Sets the public field name on o to the constant of the field's declared enum type whose name
     * is exactly valuename. Enum.valueOf throws IllegalArgumentException when no constant has that
     * name.
     */
    public static void setEnumField(Object o, String valuename, String name) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        
        // get the class (instance of the type) from the object
        Class<?> clz = o.getClass();
        
        // get field by name (handle: NoSuchFieldException)
        Field f = clz.getField(name); 
        
        // set the enum value of the field (handle: IllegalArgumentException, IllegalAccessException)
        f.set(o, Enum.valueOf((Class<Enum>)f.getType(),valuename));
    }

    /**
     * Private constructor to prevent instantiation.
     * 
     * @see #getField(Object, String)
     */
    private Reflection() {}
}
