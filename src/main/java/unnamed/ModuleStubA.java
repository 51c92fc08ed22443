/*
 * Reports its key to MultiME on class load and on staticClinitSuperClone; the cleanup routine is
 * empty.
 */
package unnamed;

import multime.MultiME;

public final class ModuleStubA {    public static void staticSuperCleaningRoutine() {    }    public static void staticClinitSuperClone() {MultiME.classLoaded("OO000O");    }static {MultiME.classLoaded("OO000O");    } }
