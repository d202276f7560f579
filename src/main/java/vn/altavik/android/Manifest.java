/*
 * Holds a single permission-name string constant inside a nested permission class.
 */
package vn.altavik.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.barcampsaigon.android.C2D_MESSAGE";
    }
}
