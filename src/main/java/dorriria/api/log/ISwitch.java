/*
 * Holds a single on or off state, and every logger is also one.
 */
package dorriria.api.log;

public interface ISwitch
{
	public boolean isOn();
}
