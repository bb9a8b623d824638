/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.galbelor.hiperdino;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galbelor.hiperdino.permission.C2D_MESSAGE";
    }
}
