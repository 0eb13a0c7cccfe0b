/*
 * Names the two kinds of element a key can stand for.
 */
package dorriria.api.common;

public enum ElementType
{
	module, product
}
