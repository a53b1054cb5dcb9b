package com.ai.ipu.basic.reflect;

import org.springframework.util.ClassUtils;
import org.springframework.util.MethodInvoker;

/**
 * 反射调用工具类
 */
public class ReflectUtil {
    /**
     * 调用对象上参数与args相符的同名方法
     *
     * @param target     目标对象
     * @param methodName 方法名
     * @param args       参数
     * @return 方法返回值
     * @throws Exception 找不到方法或方法抛出异常
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        MethodInvoker invoker = new MethodInvoker();
        invoker.setTargetObject(target);
        return invoke(invoker, methodName, args);
    }

    /**
     * 调用指定类上参数与args相符的同名静态方法
     *
     * @param className  类名
     * @param methodName 方法名
     * @param args       参数
     * @return 方法返回值
     * @throws Exception 找不到类、方法或方法抛出异常
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
        MethodInvoker invoker = new MethodInvoker();
        // The name must be fully qualified. ClassNotFoundException goes to the caller.
        invoker.setTargetClass(ClassUtils.forName(className, ClassUtils.getDefaultClassLoader()));
        return invoke(invoker, methodName, args);
    }

    /**
     * Each call gets a fresh MethodInvoker because the invoker holds the target and the resolved
     * method as state.
     */
    private static Object invoke(MethodInvoker invoker, String methodName, Object[] args) throws Exception {
        invoker.setTargetMethod(methodName);
        invoker.setArguments(args);
        // prepare() picks the method by name and argument types and throws NoSuchMethodException
        // if none fits. invoke() needs it to run first.
        invoker.prepare();
        // An exception thrown by the called method arrives wrapped in InvocationTargetException.
        return invoker.invoke();
    }
}
