// Part of the stand-in platform: makes plug-in instances from the class names in metadata.
package kd.bos.host;

final class Plugins {
    private Plugins() {
    }

    static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
