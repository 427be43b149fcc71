/*
 * Holds one menu entry: the value runMenu returns when it is picked, its label, and whether the
 * cursor may stop on it.
 */
package unnamed;

public final class MenuItem {

	public int index;

	public String label;

	public boolean enabled;

	private final GameCanvas canvas;

	public MenuItem(GameCanvas canvas, int index, String label) {
		this.canvas = canvas;
		this.index = index;
		this.label = label;
		this.enabled = true;
	}

	public MenuItem(GameCanvas canvas, int index, String label, boolean enabled) {
		this.canvas = canvas;
		this.index = index;
		this.label = label;
		this.enabled = enabled;
	}
}
