/*
 * Declares the permission name string used by this app package.
 */
package com.callenia.fish;

public final class Manifest {

    public static final class permission {
        public static final String TT_PANGOLIN = "com.callenia.fish.openadsdk.permission.TT_PANGOLIN";
    }
}
