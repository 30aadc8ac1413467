package de.norsavex.sl;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is prefixed with the app package de.norsavex.sl.
         */
        public static final String C2D_MESSAGE="de.norsavex.sl.permission.C2D_MESSAGE";
    }
}
