package ru.fenrara.modbusrtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mk26Host.UsbPermissionDialog.class)
public class Mk26Test {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void launchShowsTheEmptyScreen() {
        Mk26Host host = new Mk26Host(storage.getRoot());
        assertEquals("MK-26", host.text(R.id.headText));
        assertEquals("Старт", host.text(R.id.buttonStart));
        assertFalse(host.enabled(R.id.buttonSend));
        assertFalse(host.enabled(R.id.buttonList));
        assertTrue(host.enabled(R.id.buttonDate));
    }
}
