/*
 * Class with no fields or methods.
 */
package dorriria.core;

public class ReleaseDir {
}
