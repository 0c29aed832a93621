/*
 * Holds the permission name string for cloud-to-device messages as a compile-time constant.
 */
package com.soldeto;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
    }
}
