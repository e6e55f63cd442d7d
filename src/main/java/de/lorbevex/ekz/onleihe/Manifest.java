package de.lorbevex.ekz.onleihe;

/**
 * Holds the app's custom permission name as a compile-time string constant.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Used for C2DM registration and c2dm messages reception
         */
        public static final String C2D_MESSAGE = "de.lorbevex.ekz.onleihe.permission.C2D_MESSAGE";

    }
}
