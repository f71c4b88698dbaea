/*
 * Holds one custom permission name, scoped to this package, as a constant.
 */
package com.galdador.smartplug;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galdador.smartplug.permission.C2D_MESSAGE";
    }
}
