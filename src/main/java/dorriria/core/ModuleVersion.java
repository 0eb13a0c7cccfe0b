/*
 * Holds this build's version constants, with branch and revision left null.
 */
package dorriria.core;

public class ModuleVersion {

    public static final String TAG = "0.8.7";

    public static final String BRANCH = null;
    public static final String REVISION = null;

    public static final String STRING = "0.8.7";

}
