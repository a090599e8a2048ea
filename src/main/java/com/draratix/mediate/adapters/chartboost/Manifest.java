/*
 * Exposes one permission-name string constant, C2D_MESSAGE, in a nested permission class.
 */
package com.draratix.mediate.adapters.chartboost;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.example.gameapp.permission.C2D_MESSAGE";
  }
}
