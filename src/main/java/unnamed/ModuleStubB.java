/*
 * Reports its key to MultiME on class load and on staticClinitSuperClone; the cleanup routine is
 * empty.
 */
package unnamed;

import multime.MultiME;

public final class ModuleStubB {    public static void staticSuperCleaningRoutine() {    }    public static void staticClinitSuperClone() {MultiME.classLoaded("O0O0OOO");    }static {MultiME.classLoaded("O0O0OOO");    } }
