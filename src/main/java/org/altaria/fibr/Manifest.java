/*
 * Holds the app's custom permission name as a compile-time constant.
 */
package org.altaria.fibr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.altaria.fibr.permission.C2D_MESSAGE";
    }
}
