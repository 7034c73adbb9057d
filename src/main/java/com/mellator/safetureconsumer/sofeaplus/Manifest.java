/*
 * Exposes one permission name as a string constant in a nested holder class.
 */
package com.mellator.safetureconsumer.sofeaplus;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.mellator.safetureconsumer.permission.C2D_MESSAGE";
    }
}
