/*
 * Starts the app on an emulated phone over an empty temporary folder, with no server address or
 * other properties set, and checks the main menu's title and entries.
 */
package com.weldatec.picomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.weldatec.harness.Phone;

/**
 * Build 2.3 started as a new user starts it: no record stores yet, no server needed to reach the menu.
 */
public class MainMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null until the test starts the phone, which is why close() checks before closing.
     */
    private Phone phone;

    @After
    public void close() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void newUserSeesTheMainMenu() throws Exception {
        // newFolder gives an empty directory, so the app starts with no stored data.
        phone = new Phone(tmp.newFolder()).start("com.weldatec.picomail.PicoMail");
        phone.waitFor("Receive");
        assertEquals("PicoMail 2.3", phone.title());
        List<String> lines = phone.lines();
        // Receive must come first; the other entries are only required to appear somewhere.
        assertEquals("Receive", lines.get(0));
        assertTrue(lines.contains("Send"));
        assertTrue(lines.contains("Accounts"));
        assertTrue(lines.contains("Privacy"));
    }
}
