/*
 * Checks that a RegExFileFilter built from the pattern WV08*.zip accepts folders and matching
 * names in any letter case. It rejects other prefixes and other extensions, and it adds the
 * pattern to its description.
 */
package update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class RegExFileFilterTest {

	@Test
	void chooserFilterAcceptsFoldersAndUpdateZips() {
		RegExFileFilter filter = new RegExFileFilter();
		filter.addFilenameRegExp("WV08*.zip");
		filter.setDescription("NRC Updates");

		// A directory is accepted whatever its name.
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		assertTrue(filter.accept(new File("WV08AB12.zip")));
		assertTrue(filter.accept(new File("WV08ab12.ZiP")));
		assertFalse(filter.accept(new File("WV09AB12.zip")));
		assertFalse(filter.accept(new File("WV08AB12.txt")));
		assertEquals("NRC Updates (WV08*.zip)", filter.getDescription());
	}
}
