/*
 * Runs PairingKeyStore and EventLogStore against the Robolectric application context. The tests
 * check key lookup by tag id, renaming and deletion, newest-first event loading, deletion by tag
 * id and the cap of 100 event rows. They also check EventEntry equality as list searches use it.
 * CAR and VAN are two tag ids that share only their first byte, and each test opens its own store
 * objects.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private static final byte[] CAR = {0x04, 0x11, 0x22, 0x33};
    private static final byte[] VAN = {0x04, 0x55, 0x66, 0x77};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pairingKeyIsFoundByTagIdRenamedAndDeleted() {
        PairingKeyStore store = new PairingKeyStore(context);
        // The stored key is built from a copy of CAR while lookups pass CAR itself, so a hit shows
        // that matching goes by byte content, not by array identity.
        store.insertKey(new PairingKey(CAR.clone(), new byte[] {1, 2, 3, 4}, 2, 3, "Car"));

        PairingKey found = store.findPairingKey(CAR);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, found.getKey());
        assertEquals("Car", found.getName());
        assertEquals(2, found.getType());
        assertEquals(3, found.getVersion());
        assertTrue(store.hasKey(CAR));
        assertFalse(store.hasKey(VAN));
        // A null tag id gives false rather than a failure.
        assertFalse(store.hasKey(null));
        assertNull(store.findPairingKey(VAN));

        store.renameKey(CAR, "Blue car");
        assertEquals("Blue car", store.findPairingKey(CAR).getName());

        store.deleteKey(CAR);
        assertFalse(store.hasKey(CAR));
        assertNull(store.findPairingKey(CAR));
    }

    @Test
    public void eventsComeNewestFirstAndAreDeletedByTagId() throws InterruptedException {
        EventLogStore log = new EventLogStore(context);
        log.insertEvent(new EventEntry(CAR, EventEntry.WRITE_NAME, 2.35, 48.85, new Date()));
        // The short sleeps make each entry's Date later than the one before, so the newest-first
        // order is fixed.
        Thread.sleep(2);
        log.insertEvent(new EventEntry(VAN, EventEntry.TYPE_COLOR_WRITE, 4.84, 45.76, new Date()));
        Thread.sleep(2);
        log.insertEvent(new EventEntry(CAR, EventEntry.EVENT_WRITE_SOS, 5.37, 43.30, new Date()));

        assertEquals(List.of(EventEntry.EVENT_WRITE_SOS, EventEntry.TYPE_COLOR_WRITE, EventEntry.WRITE_NAME),
                types(log.loadEvents()));
        EventEntry newest = log.loadEvents().get(0);
        // The constructor takes longitude before latitude: 5.37 comes back as the longitude and
        // 43.30 as the latitude.
        assertEquals(5.37, newest.getLongitude(), 0);
        assertEquals(43.30, newest.getLatitude(), 0);

        // Both CAR rows go, leaving only VAN's.
        log.deleteEvent(CAR);
        assertEquals(List.of(EventEntry.TYPE_COLOR_WRITE), types(log.loadEvents()));
    }

    @Test
    public void eventLogKeepsItsHundredNewestRows() throws InterruptedException {
        EventLogStore log = new EventLogStore(context);
        log.insertEvent(new EventEntry(CAR, EventEntry.WRITE_NAME, null));
        Thread.sleep(2);
        // Counting the first row, 101 rows are inserted; the store keeps 100, and the oldest row,
        // the WRITE_NAME one set apart by the sleep, is the one dropped, leaving 99 colour rows
        // plus the SOS row.
        for (int i = 1; i < 100; i++) {
            log.insertEvent(new EventEntry(CAR, EventEntry.TYPE_COLOR_WRITE, null));
        }
        log.insertEvent(new EventEntry(CAR, EventEntry.EVENT_WRITE_SOS, null));

        List<Integer> types = types(log.loadEvents());
        assertEquals(100, log.size());
        assertEquals(EventEntry.EVENT_WRITE_SOS, (int) types.get(0));
        assertFalse(types.contains(EventEntry.WRITE_NAME));
        assertEquals(99, Collections.frequency(types, EventEntry.TYPE_COLOR_WRITE));
    }

    @Test
    public void phoneLogSelectionFindsEqualEntriesOnly() {
        Date date = new Date(1_700_000_000_000L);
        List<EventEntry> selected = new ArrayList<>();
        selected.add(new EventEntry(new byte[] {1, 2}, EventEntry.WRITE_NAME, 2.35, 48.85, date));

        EventEntry same = new EventEntry(new byte[] {1, 2}, EventEntry.WRITE_NAME, 2.35, 48.85, new Date(date.getTime()));
        // indexOf and remove go through equals, so an entry with equal tag bytes, type,
        // coordinates and time matches even though it is a different object with its own array and
        // Date.
        assertEquals(0, selected.indexOf(same));
        assertEquals(selected.get(0).hashCode(), same.hashCode());
        // Changing only the type, or only the time by 1 ms, breaks equality.
        assertEquals(-1, selected.indexOf(new EventEntry(new byte[] {1, 2}, EventEntry.WRITE_PIN_4, 2.35, 48.85, date)));
        assertEquals(-1, selected.indexOf(new EventEntry(new byte[] {1, 2}, EventEntry.WRITE_NAME, 2.35, 48.85, new Date(date.getTime() + 1))));

        selected.remove(same);
        assertTrue(selected.isEmpty());
    }

    private static List<Integer> types(List<EventEntry> events) {
        List<Integer> types = new ArrayList<>();
        for (EventEntry event : events) {
            types.add(event.getType());
        }
        return types;
    }
}
