/*
 * Exercises AppLogger's daily trace files in the files dir: the line format, pruning of old files
 * when the day changes, FileUtils.writeFile, and the export that zips the logs into the cache dir
 * and shares them. Log writes reach disk before the call returns, so tests read the files back
 * directly. The export finishes off the main thread, so waitFor polls while idling the main
 * looper. storagePermission is static and selects the export mode, so it is reset after every
 * test.
 */
package app.mdm.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.norvivel.android.mdm.settings.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLoggerTest {
    /**
     * Milliseconds in a day; dividing the current time by it also gives the day number used below.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // So that the main screen asks for no permission and starts nothing but the export.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void defaultMode() {
        // Static state outlives each test, so the export mode goes back to 0 for the next one.
        AppLogger.storagePermission = 0;
    }

    /**
     * Writes a file in the files dir and backdates its modification time, which the pruning test
     * treats as the file's age.
     */
    private File file(String name, String text, long ageMillis) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    private String today() throws Exception {
        // Builds the name of today's trace file from a yyyyMMdd date in the US locale, so its
        // digits are ASCII.
        String name = "trace_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about ten seconds in all, idling the main looper each
     * time so posted UI work such as toasts and activity starts can run.
     */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.get());
    }

    @Test
    public void linesHaveTimeLevelAndTagOfEightAndExceptionsBetweenMarkers() throws Exception {
        AppLogger.info("NET", "hello");
        AppLogger.warn("LONGTAG123", "cut");
        AppLogger.error("ERR", "boom", new IllegalStateException("bad"));
        String[] lines = today().split(System.lineSeparator());
        // Layout: timestamp, two spaces, a four-letter level, a space, then the tag padded or cut
        // to eight characters and two spaces; "NET" is followed by seven spaces and "LONGTAG123"
        // is cut to "LONGTAG1".
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  INFO NET       hello"));
        assertTrue(lines[1], lines[1].endsWith("  WARN LONGTAG1  cut"));
        // Errors use the four-letter level ERRR, which keeps the tag column aligned.
        assertTrue(lines[2], lines[2].endsWith("  ERRR ERR       boom"));
        // The stack trace starts on the line after the message, framed by the markers, and its
        // first line is the exception's toString.
        assertEquals("[EXCEPTION STACK TRACE BEGIN]", lines[3]);
        assertEquals("java.lang.IllegalStateException: bad", lines[4]);
        assertEquals("[EXCEPTION STACK TRACE END]", lines[lines.length - 1]);
    }

    @Test
    public void dayChangeDeletesFilesOlderThanSevenDays() throws Exception {
        // The first write records the current day, so setting the field back one day below makes
        // the next write look like a new day.
        AppLogger.info("TEST", "first write of the process");
        File oldLog = file("trace_20261101.log", "old", 8 * DAY);
        File oldApk = file("private_file.apk", "apk", 8 * DAY);
        File recentLog = file("trace_20261210.log", "recent", 2 * DAY);
        File other = file("notes.txt", "other", 8 * DAY);
        Field lastLogDay = AppLogger.class.getDeclaredField("lastLogDay");
        lastLogDay.setAccessible(true);
        // lastLogDay holds days since the epoch; yesterday's number forces the day-change cleanup
        // on the next write.
        lastLogDay.setLong(null, System.currentTimeMillis() / DAY - 1);

        // The eight-day-old log and APK must go, while the two-day-old log and an old file of
        // another kind stay.
        AppLogger.info("TEST", "first write of a new day");
        assertFalse(oldLog.exists());
        assertFalse(oldApk.exists());
        assertTrue(recentLog.exists());
        assertTrue(other.exists());
    }

    @Test
    public void writeFileCreatesMissingParentFoldersWithTheirCase() throws Exception {
        // Both missing parent folders, with their mixed case, must be created before the write.
        File target = new File(app.getFilesDir(), "Exports/Day1/file_data.txt");
        FileUtils.writeFile(target.getPath(), "listing");
        assertEquals("listing", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportZipsTraceLogsOldestFirstAndSharesTheZip() throws Exception {
        // The hand-written older trace file must come before today's lines in the combined log.
        file("trace_20261210.log", "older line", 2 * DAY);
        AppLogger.info("TEST", "newer line");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(ViewIds.exportButton).performClick();
        // The progress dialog is already showing when the click returns, before the background
        // work ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Waits for the chooser, which is started only after the zip is written.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The zip is shared through the file provider under the logs path, matching the file at
        // cacheDir/logs checked below.
        assertEquals(Uri.parse("content://app.mdm.kiosk.fileprovider/logs/mdm_kiosk_log.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        File zip = new File(app.getCacheDir(), "logs/mdm_kiosk_log.zip");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("mdm_kiosk.log", entry.getName());
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.indexOf("older line") < text.indexOf("newer line"));
            // The combined log also carries a listing of the files dir.
            assertTrue(text.contains("FilesDir => name:trace_20261210.log"));
            assertEquals(null, in.getNextEntry());
        }
        // The dialog is dismissed once the share has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedExportShowsItsErrorAndOtherModesReportSuccess() throws Exception {
        AppLogger.info("TEST", "line");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A plain file named logs takes the place of the logs folder in the cache dir, so the zip
        // cannot be written and the export shows its error instead of sharing.
        File blocker = new File(app.getCacheDir(), "logs");
        assertTrue(blocker.createNewFile());
        AppLogger.export(activity);
        waitFor(() -> "Invalid output file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        assertTrue(blocker.delete());
        // Mode 2 reports success on external storage and starts no share.
        AppLogger.storagePermission = 2;
        AppLogger.export(activity);
        waitFor(() -> "Logs exported in SD Card successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
