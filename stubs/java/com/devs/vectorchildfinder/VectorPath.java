// Stand-in for a path of VectorChildFinder (com.devs:vectorchildfinder), which no registry serves
// here: one path of the vector drawable that VectorChildFinder shows, whose colours it sets.
package com.devs.vectorchildfinder;

import java.lang.reflect.Method;

public class VectorPath {
    private final Object path;

    VectorPath(Object path) {
        this.path = path;
    }

    public int getFillColor() {
        return (Integer) call(path, path.getClass(), "getFillColor");
    }

    public void setFillColor(int color) {
        call(path, path.getClass(), "setFillColor", color);
    }

    public int getStrokeColor() {
        return (Integer) call(path, path.getClass(), "getStrokeColor");
    }

    public void setStrokeColor(int color) {
        call(path, path.getClass(), "setStrokeColor", color);
    }

    static Object call(Object target, Class<?> type, String name, Object... arguments) {
        try {
            Class<?>[] parameters = new Class<?>[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                parameters[i] = arguments[i] instanceof Integer ? int.class : arguments[i].getClass();
            }
            Method method = type.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
