/*
 * Robolectric test that the project's ClipboardManager reads an empty string from a fresh
 * clipboard, reports success when copying, and reads the copied text back.
 */
package sdk.main.core;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardManagerTest {
    @Test
    public void copiedTextIsReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = new ClipboardManager();
        // Nothing has been copied yet in this test's application.
        assertEquals("", clipboard.readFromClipboard(app));
        assertTrue(clipboard.copyToClipboard(app, "CODE-42"));
        assertEquals("CODE-42", clipboard.readFromClipboard(app));
    }
}
