/*
 * Robolectric tests that drive ShareDroid's sending screen and both transfer services end to end.
 * Storage is a content provider registered under both the picker's "docs" authority and
 * MediaStore's. It keeps every document as a file in a per-test temporary folder, so what the
 * sender reads and what the receiver writes can be compared byte for byte. send starts
 * FileTransferService against a local relay socket and keeps every byte the service writes;
 * transfer then starts FileServerService and replays those bytes into it, first cut short by one
 * byte and then whole. waitFor polls history rows and screen text while idling the main looper,
 * and every test uses it to wait on the services.
 */
package com.cyvinix.sharefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.cyvinix.sharefile.model.TransferHistory;
import com.cyvinix.sharefile.ui.settings.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiscoveryTest.Wifi.class)
public class TransferTest {

    /**
     * The phone's storage, for the test: the documents the user picks (content://docs) and
     * MediaStore's Downloads (content://media), each a file under a temporary folder.
     */
    public static class Storage extends ContentProvider {
        /**
         * Set by screenWithStorage to a fresh temporary folder for each test. It is static, like
         * the other fields, because Robolectric creates the provider instances and the test
         * reaches their state only through this class.
         */
        static File root;
        static final Map<Uri, File> files = new HashMap<>();
        /** openFile waits for this latch before it opens the uri named gated. */
        static CountDownLatch gate = new CountDownLatch(0);
        /**
         * Null until a test sets it, and uri.equals(null) is false, so by default no open waits.
         */
        static Uri gated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order: every query returns one row holding the
            // file's name and its length in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{files.get(uri).getName(), files.get(uri).length()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A MediaStore insert becomes root/RELATIVE_PATH/DISPLAY_NAME. received() reads
            // root/Download/ShareDroid/SD_<name>, so the receiver's values must yield that path
            // for the byte comparisons to find the file.
            File file = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                    + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Creates the folders up front so that a later write-mode openFile can create the file
            // itself.
            file.getParentFile().mkdirs();
            // The new item's id is the map's size before the put, e.g. 2 after two documents were
            // registered. Entries are only added until screenWithStorage clears the map, so ids do
            // not repeat within a test.
            Uri item = uri.buildUpon().appendPath(String.valueOf(files.size())).build();
            files.put(item, file);
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                if (uri.equals(gated)) {
                    // Blocks the caller until the test counts the latch down. After 10 seconds
                    // await returns false and the open goes ahead anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // openFile may only throw FileNotFoundException, so an interrupt is reported as
                // one.
                throw new FileNotFoundException(e.getMessage());
            }
            // parseMode turns the caller's mode string, such as "r" or "w", into the flags that
            // open needs.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever deleted or updated; delete and update both report zero rows changed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test once 20 seconds pass. The condition is checked before each pause, so a
        // condition that is already true returns at once without idling the looper. Otherwise each
        // 20 ms round idles the main looper, so anything posted to it, such as screen updates,
        // runs before the next check.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity activity, int id) {
        return DiscoveryTest.text(activity.getWindow().getDecorView(), id);
    }

    static boolean hasRecord(String mode) {
        // Opens a new DatabaseHandler on each call and scans all rows for a matching mode: "S" for
        // the sender's row and "R" for the receiver's.
        for (TransferHistory record : new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllRecords()) {
            if (mode.equals(record.getMode())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sendFilesOpensThePickerAndStartsTheSenderForThePeer() throws Exception {
        DiscoveryActivity activity = null;
        // Runs once as group owner and once as member. The sender must aim at the other side's
        // port: the member's when this phone owns the group, and the owner's otherwise.
        for (boolean owner : new boolean[]{true, false}) {
            activity = DiscoveryTest.formGroup(owner);
            // Drains any service already started while forming the group, so the null check after
            // the cancelled pick sees only what the pick itself started.
            shadowOf(activity).getNextStartedService();
            activity.findViewById(R.id.send_files_btn).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertEquals("*/*", picker.getType());
            assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(activity).getNextStartedService());

            // Two picks with different schemes, a content uri and a file uri, must reach the
            // service as strings in the order they were picked.
            ClipData picked = ClipData.newRawUri("", Uri.parse("content://docs/a"));
            picked.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.txt")));
            Intent result = new Intent();
            result.setClipData(picked);
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
            Intent send = shadowOf(activity).getNextStartedService();
            assertEquals(FileTransferService.class.getName(), send.getComponent().getClassName());
            assertEquals(FileTransferService.ACTION_SEND_FILE, send.getAction());
            assertEquals("127.0.0.1", send.getStringExtra(FileTransferService.SERVER_ADDRESS));
            assertEquals(owner ? DiscoveryActivity.connectedDevices.getMemberPort() : DiscoveryActivity.connectedDevices.getOwnerPort(),
                    send.getIntExtra(FileTransferService.SERVER_PORT, 0));
            assertEquals("pixel", send.getStringExtra(FileTransferService.PEER_NAME));
            assertEquals(Arrays.asList("content://docs/a", "file:///sdcard/b.txt"), send.getStringArrayListExtra(FileTransferService.FILE_PATHS));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.transferring_view).getVisibility());
        }

        // After the loop, the last screen (the member's) sees this device turn AVAILABLE, which
        // the button must treat as a lost connection.
        DiscoveryTest.thisDevice("nexus", WifiP2pDevice.AVAILABLE);
        activity.findViewById(R.id.send_files_btn).performClick();
        assertEquals("Sorry! You're Disconnected.\nTry connecting again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seeFilesOpensTheDownloadFolder() {
        DiscoveryActivity activity = DiscoveryTest.open("receiver");
        activity.findViewById(R.id.see_files).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/ShareDroid", view.getData().toString());
    }

    /** A document of the given size with random bytes, at content://docs/NAME or as a file:// uri. */
    static String document(String name, int size, boolean content) throws Exception {
        // Seeding with the size makes the content repeatable, so two documents of equal size get
        // the same bytes.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(Storage.root, name);
        Files.write(file.toPath(), data);
        // Both kinds of uri go into the map. Storage serves the content uris, while file uris are
        // read straight from disk.
        Uri uri = content ? Uri.parse("content://docs/" + name) : Uri.fromFile(file);
        Storage.files.put(uri, file);
        return uri.toString();
    }

    static byte[] received(String name) throws Exception {
        // The receiver saves each file under the storage root in Download/ShareDroid, with an SD_
        // prefix on its name.
        return Files.readAllBytes(new File(Storage.root, "Download/ShareDroid/SD_" + name).toPath());
    }

    static byte[] sent(String name) throws Exception {
        return Files.readAllBytes(new File(Storage.root, name).toPath());
    }

    /**
     * Sends the documents with FileTransferService to FileServerService on loopback, both started
     * as the app starts them. The sender's bytes pass through a relay that hands them on once the
     * sender has stored its history row, since both phones' rows land in this one database, keyed
     * by the millisecond. whileSending runs on the test's thread before the sender ends.
     */
    static void transfer(ArrayList<String> uris, Callable<?> whileSending) throws Exception {
        int serverPort;
        // Binding to port 0 lets the system pick a free port. The socket is then closed so that
        // FileServerService can listen on that number.
        try (ServerSocket free = new ServerSocket(0)) {
            serverPort = free.getLocalPort();
        }
        // startCommand(0, 1) passes flags 0 and start id 1, as on a first start.
        Robolectric.buildService(FileServerService.class, new Intent(FileServerService.ACTION_RECEIVE_FILE)
                .putExtra(FileServerService.SERVICE_PORT, serverPort).putExtra(FileServerService.PEER_NAME, "pixel"))
                .create().startCommand(0, 1);
        byte[] wire = send(uris, whileSending);
        // History rows are keyed by the millisecond, and a row whose timestamp is already used is
        // not kept (see DatabaseHandlerTest). This pause keeps the receiver's row from sharing the
        // sender's timestamp.
        Thread.sleep(10);
        // One JVM plays both phones: the receiving phone's stop flag is its own.
        DiscoveryActivity.shouldStop = false;
        try (Socket dropped = new Socket("127.0.0.1", serverPort)) { // a sender that drops before its last byte
            // The server has to come through this cut connection and still accept the next one;
            // the whole stream then follows on a new socket.
            dropped.getOutputStream().write(wire, 0, wire.length - 1);
        }
        try (Socket receiver = new Socket("127.0.0.1", serverPort)) {
            receiver.getOutputStream().write(wire);
        }
        // The receiver's row marks its end. The final idle lets any screen updates still queued
        // run before the caller's checks.
        waitFor(() -> hasRecord("R"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] send(ArrayList<String> uris, Callable<?> whileSending) throws Exception {
        // A one-slot array, so the reader thread's lambda can hand the bytes back.
        byte[][] wire = new byte[1][];
        try (ServerSocket relay = new ServerSocket(0)) {
            Thread reader = new Thread(() -> {
                // Accepts the single connection the service makes and reads until it closes. An
                // IOException ends only this thread and leaves wire[0] null.
                try (Socket sender = relay.accept()) {
                    wire[0] = sender.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            reader.start();
            Robolectric.buildService(FileTransferService.class, new Intent(FileTransferService.ACTION_SEND_FILE)
                    .putExtra(FileTransferService.SERVER_ADDRESS, "127.0.0.1").putExtra(FileTransferService.SERVER_PORT, relay.getLocalPort())
                    .putExtra(FileTransferService.PEER_NAME, "pixel").putStringArrayListExtra(FileTransferService.FILE_PATHS, uris))
                    .create().startCommand(0, 1);
            // The relay holds everything the service writes, so nothing reaches the server until
            // send returns.
            whileSending.call();
            // Waits at most 20 seconds for the reader. The relay socket closes on leaving the try
            // block.
            reader.join(20000);
        }
        // Even once the relay has every byte, send returns only after the sender's history row
        // exists.
        waitFor(() -> hasRecord("S"));
        return wire[0];
    }

    static DiscoveryActivity screenWithStorage() throws Exception {
        // Each test gets its own temporary root and an empty map, because Storage's fields are
        // static and outlive a test.
        Storage.root = Files.createTempDirectory("storage").toFile();
        Storage.files.clear();
        // One provider class serves both authorities, so picked documents and MediaStore downloads
        // share the same map and folder.
        Robolectric.setupContentProvider(Storage.class, "docs");
        Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY);
        hasRecord("S"); // creates the table, as the Share tab does at the app's start
        return DiscoveryTest.open("sender");
    }

    @Test
    public void twoFilesGoWholeThroughBothServicesWithProgressAndHistory() throws Exception {
        DiscoveryActivity screen = screenWithStorage();
        String done = screen.getString(R.string.transfer_completed);
        // Together the two files total 1572864 + 524388 = 2097252 bytes, which the screen must
        // show as "2 MB".
        String a = document("a.bin", 1572864, true);
        // A content stream may have less than its size available at first.
        shadowOf(screen.getContentResolver()).registerInputStream(Uri.parse(a),
                new SequenceInputStream(InputStream.nullInputStream(), new FileInputStream(Storage.files.get(Uri.parse(a)))));
        // Mixes a content uri with a file uri. whileSending requires the finished state on screen,
        // 2/2 files and the send button back, before send returns.
        transfer(new ArrayList<>(Arrays.asList(a, document("b.txt", 524388, false))), () -> {
            waitFor(() -> done.equals(text(screen, R.id.current_mode)));
            assertEquals("2/2", text(screen, R.id.file_counter));
            assertEquals("2 MB", text(screen, R.id.data_counter));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.send_files_btn).getVisibility());
            return null;
        });
        assertArrayEquals(sent("a.bin"), received("a.bin"));
        assertArrayEquals(sent("b.txt"), received("b.txt"));
        assertEquals(done, text(screen, R.id.current_mode));
        assertEquals("2/2", text(screen, R.id.file_counter));
        assertEquals("2 MB", text(screen, R.id.data_counter));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transferring_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.transfer_done).getVisibility());
        assertEquals(screen.getString(R.string.transfer_success), ShadowToast.getTextOfLatestToast());

        List<TransferHistory> rows = new DatabaseHandler(screen).getAllRecords();
        // Exactly two rows. The receiver's R comes first because rows come newest first and it was
        // stored at least 10 ms after the sender's. The file totals are stored as text.
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(i == 0 ? "R" : "S", rows.get(i).getMode());
            assertEquals("pixel", rows.get(i).getRecipient());
            assertEquals("2", rows.get(i).getTotalFiles());
        }
    }

    @Test
    public void cancelStopsBothSidesBeforeTheNextFile() throws Exception {
        DiscoveryActivity screen = screenWithStorage();
        ArrayList<String> uris = new ArrayList<>(Arrays.asList(document("a.bin", 300000, true),
                document("b.bin", 1000, true), document("c.bin", 2000, true)));
        // Holding b.bin's open parks the sender right after a.bin, with the counter at 1/3. The
        // cancel click lands there, and then the latch releases the open.
        Storage.gate = new CountDownLatch(1);
        Storage.gated = Uri.parse(uris.get(1));
        transfer(uris, () -> {
            waitFor(() -> "1/3".equals(text(screen, R.id.file_counter)));
            screen.findViewById(R.id.cancel_button).performClick();
            assertTrue(DiscoveryActivity.shouldStop);
            Storage.gate.countDown();
            return null;
        });
        assertArrayEquals(sent("a.bin"), received("a.bin"));
        // No file for b.bin is created on the receiving side.
        assertFalse(new File(Storage.root, "Download/ShareDroid/SD_b.bin").exists());
        assertEquals(screen.getString(R.string.transfer_cancel), text(screen, R.id.current_mode));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_files_btn).getVisibility());
        int interrupts = 0;
        // Counts interrupt broadcasts across everything the application sent in this test, not per
        // service, so the total of two covers both sides together.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            interrupts += DiscoveryActivity.INTERRUPT_TRANSFER.equals(broadcast.getAction()) ? 1 : 0;
        }
        assertEquals(2, interrupts);
    }

    @Test
    public void aFileThatFailsToOpenEndsTheBatch() throws Exception {
        DiscoveryActivity screen = screenWithStorage();
        // Only send runs here, with no server started. The middle uri has no entry in Storage's
        // map, so opening it fails.
        byte[] wire = send(new ArrayList<>(Arrays.asList(document("a.bin", 10, true), "content://docs/gone", document("c.bin", 10, true))), () -> null);
        // Checks the stream's exact length, 29 bytes, so any bytes written after the failing uri
        // would fail the test.
        assertEquals(4 + 7 + 8 + 10, wire.length);
        // Lets any screen update still queued on the main looper run before the mode text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.transfer_cancel), text(screen, R.id.current_mode));
    }
}
