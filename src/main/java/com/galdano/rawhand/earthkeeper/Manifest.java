/*
 * Holds one permission name as a static string constant nested under permission.
 */
package com.galdano.rawhand.earthkeeper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".gcm.permission.C2D_MESSAGE";
    }
}
