/*
 * Exposes the app's C2D_MESSAGE permission name as a code constant.
 */
package com.tordefen.mobile.cobradevelapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.vodafonetelematics.fleet.mobile.fleetmobile.permission.C2D_MESSAGE";
  }
}
