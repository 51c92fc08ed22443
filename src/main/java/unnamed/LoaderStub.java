/*
 * Only reports loading to MultiME under "bk", from the static initializer and
 * staticClinitSuperClone.
 */
package unnamed;

import multime.MultiME;

public final class LoaderStub {
    static {
        MultiME.classLoaded( "bk" );
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded( "bk" );
    }
}
