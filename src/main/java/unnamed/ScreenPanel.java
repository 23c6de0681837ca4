/*
 * An abstract BasePanel subclass that adds only a public no-argument constructor.
 */
package unnamed;

public abstract class ScreenPanel extends BasePanel {
	public ScreenPanel() {}
}
