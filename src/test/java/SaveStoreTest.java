/*
 * Runs SaveStore's save, load and delete on the record store of the running emulator, using a
 * store name of its own.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** SaveStore through the emulator's record store, which the game's saves rest on. */
public class SaveStoreTest {
  @Before
  public void start() throws Exception {
    Emulator.start();
    // Deletes the store first, ignoring the result, so each test starts without it.
    Emulator.call("SaveStore", "delete", "TEST_STORE");
  }

  @Test
  public void savedBytesLoadBackAndASecondSaveOverwritesTheFirst() throws Exception {
    assertNull(Emulator.call("SaveStore", "load", "TEST_STORE"));
    assertEquals(Boolean.TRUE, Emulator.call("SaveStore", "save", "TEST_STORE", new byte[] {1, 2, 3}));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Emulator.call("SaveStore", "load", "TEST_STORE"));
    // 300 bytes, longer than the first save, so the overwrite must also grow the stored record.
    byte[] longer = new byte[300];
    Arrays.fill(longer, (byte) 7);
    assertEquals(Boolean.TRUE, Emulator.call("SaveStore", "save", "TEST_STORE", longer));
    assertArrayEquals(longer, (byte[]) Emulator.call("SaveStore", "load", "TEST_STORE"));
  }

  @Test
  public void deleteRemovesTheStoreAndReportsAMissingOne() throws Exception {
    Emulator.call("SaveStore", "save", "TEST_STORE", new byte[] {9});
    assertEquals(Boolean.TRUE, Emulator.call("SaveStore", "delete", "TEST_STORE"));
    assertNull(Emulator.call("SaveStore", "load", "TEST_STORE"));
    // A second delete of the now missing store reports FALSE rather than throwing.
    assertEquals(Boolean.FALSE, Emulator.call("SaveStore", "delete", "TEST_STORE"));
  }
}
