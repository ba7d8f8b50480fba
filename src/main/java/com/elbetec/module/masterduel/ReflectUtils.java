/*
 * Finds a class by name in the given class loader and wraps it in a jOOR Reflect for static calls
 * and reads.
 */
package com.elbetec.module.masterduel;

import org.joor.Reflect;

// 反射工具：按类名在给定 ClassLoader 中取类，静态成员的调用与读取交给 jOOR
public class ReflectUtils {

    public static Reflect on(String className, ClassLoader classLoader) {
        return Reflect.onClass(className, classLoader);
    }
}
