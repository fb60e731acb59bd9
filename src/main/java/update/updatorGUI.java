/*
 * Entry point that creates the update dialog and shows it.
 */
package update;

public class updatorGUI {
	public static void main (String[] args) {
		UpdatorDialog f = new UpdatorDialog();
		f.setVisible(true);
	}
}
