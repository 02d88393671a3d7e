/*
 * Holds constant strings naming a custom permission group and a permission for permission checks.
 */
package com.kd.lib.droid.net;

public final class Manifest {
    public static final class permission_group {
        public static final String INTERNAL = "com.kd.permission.group.INTERNAL";
    }

    public static final class permission {
        public static final String INTERNAL = "com.kd.permission.INTERNAL";
    }
}
