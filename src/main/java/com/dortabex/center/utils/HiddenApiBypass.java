/*
 * Finds the runtime's hidden-API exemption method once, in the static initializer, by invoking
 * reflected Class.forName and getDeclaredMethod objects. It stores the runtime instance and that
 * method in static fields. addHiddenApiExemptions calls the method with signature prefixes, and
 * exemptAllHiddenApis passes "L", the leading character of class-type signatures.
 * checkExemptionStatus returns 0 below Android P without doing anything; otherwise it returns 0 on
 * success or -21 on failure.
 */
package com.dortabex.center.utils;

import android.os.Build;

import java.lang.reflect.Method;

public class HiddenApiBypass {
    private static Method setHiddenApiExemptionsMethod;
    /**
     * Stays null when the bootstrap fails, which makes addHiddenApiExemptions return false.
     */
    private static Object vmRuntime;

    static {
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            // Passing null as the parameter-type array selects the no-argument getRuntime.
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            setHiddenApiExemptionsMethod = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            vmRuntime = getRuntime.invoke(null);
        } catch (Throwable e) {
            LogUtils2.logError("ReflectionUtils","reflect bootstrap failed:" + e);
        }
    }

    public static int checkExemptionStatus(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            return 0;
        }
        boolean success = exemptAllHiddenApis();
        return success ? 0 : -21;
    }
    /**
     * Exempts hidden APIs whose signatures start with the given prefixes
     *
     * @param signaturePrefixes 如： "La"
     *
     * @return whether the exemptions were set
     */
    public static boolean addHiddenApiExemptions(String... signaturePrefixes){
        if (vmRuntime == null || setHiddenApiExemptionsMethod == null){
           return false;
        }
        try {
            // The String[] is wrapped in an Object[] so invoke passes it as the single argument
            // instead of spreading it as varargs.
            setHiddenApiExemptionsMethod.invoke(vmRuntime, new Object[]{signaturePrefixes});
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean exemptAllHiddenApis(){
        return addHiddenApiExemptions("L");
    }
}
