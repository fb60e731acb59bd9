/*
 * Puts two update zips and a text file into the firmware folder under the user's home, then opens
 * an UpdatorDialog. It checks the title, that Login starts disabled, and that a text field shows
 * the path of WV08AA02.zip, the highest-named zip.
 */
package update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class UpdatorDialogTest {

	/**
	 * Walks the component tree depth first and adds every descendant that is an instance of type
	 * to found, which it also returns.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) find((Container) child, type, found);
		}
		return found;
	}

	@Test
	void startOpensWindowWithLatestUpdateFile() throws Exception {
		File dir = new File(System.getProperty("user.home") + File.separator + "SP Controls" + File.separator + "nrc" + File.separator + "firmware");
		dir.mkdirs();
		// createNewFile leaves existing files alone, so repeated runs reuse them. WV08AA03.txt
		// sorts after the zips but is not a zip, so it must not be chosen.
		for (String name : new String[] {"WV08AA01.zip", "WV08AA02.zip", "WV08AA03.txt"})
			new File(dir, name).createNewFile();

		UpdatorDialog dialog = new UpdatorDialog();
		try {
			assertEquals("NRC Update Utility v2.0", dialog.getTitle());
			for (JButton b : find(dialog.getContentPane(), JButton.class, new ArrayList<>()))
				if (b.getText().equals("Login")) assertFalse(b.isEnabled());
			List<String> texts = new ArrayList<>();
			for (JTextField t : find(dialog.getContentPane(), JTextField.class, new ArrayList<>()))
				texts.add(t.getText());
			assertTrue(texts.contains(new File(dir, "WV08AA02.zip").getPath()), texts.toString());
		} finally {
			// dispose runs even when an assertion fails, so the window is not left open.
			dialog.dispose();
		}
	}
}
