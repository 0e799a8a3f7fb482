/*
 * Writes each log entry both to logcat and to a daily text file in the app's private files
 * directory, and can export those files as one zip. Every call shortens or pads the tag to eight
 * characters and logs to logcat at the matching level. It then takes the shared static lock and
 * appends a timestamped line, plus any stack trace, to trace_yyyyMMdd.log. When the UTC day number
 * changes, trace files and APKs older than seven days are removed. Export runs an AsyncTask that
 * copies the trace files and a generated file listing into the zip under the same lock, showing
 * progress in a dialog; storagePermission decides where the zip goes and whether it is shared.
 */
package app.mdm.kiosk;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norvivel.android.mdm.settings.ApplicationContext;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

abstract public class AppLogger {

    /**
     * Day number, counted from the epoch, of the last write. It stays 0 until the first write in
     * this process, so that first write records the day without running cleanup.
     */
    private static long lastLogDay = 0;

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Serializes appends to the trace files and the cleanup pass. The export also reads each file
     * while holding it, so logging from other threads waits until that file has been copied.
     */
    private static final Object lock = new Object();
    /**
     * Export mode, read as 0, 1 or 2. With 0 the zip goes to the cache dir and is shared. With 1
     * it goes to LogStorage.logDirectory() and a toast is shown. With 2 each file is first echoed
     * to logcat, the zip goes to the cache dir, and a toast is shown. For any other value export
     * does nothing.
     */
    public static int storagePermission;

    /**
     * The constant names are all four letters, so the level column in the file keeps the same
     * width.
     */
    public enum LogLevel {
        DEBG, VERB, INFO, WARN, ERRR
    }

    /**
     * Never throws to the caller: every Throwable, including file errors, is swallowed by the
     * outer catch.
     */
    private static void write(LogLevel level, String tag, String message, Throwable exception) {
        try {

            // A message of exactly "[]" also logs a fresh Exception, so the caller's stack shows
            // up in logcat. The message itself is still logged as usual below.
            if ("[]".equals(message))
            {
                Log.e(tag, "===>", new Exception());
            }
            // Forces the tag to exactly eight characters for both logcat and the file. For
            // example, "NET" becomes "NET" plus five spaces, and the nine-character "7PKS-ALOG"
            // becomes "7PKS-ALO".
            StringBuilder _tag = new StringBuilder(tag);
            while (_tag.length() < 8) {
                _tag.append(" ");
            }
            if (_tag.length() > 8) {
                _tag = new StringBuilder(_tag.substring(0, 8));
            }

            Date time = new Date();

            // Whole days since the epoch in UTC. For example, 1,000,000,000,000 ms gives
            // 1,000,000,000 s, and 1,000,000,000 / 86400 = 11574. The file name below uses the
            // device's default time zone, so the cleanup boundary and the file rollover can happen
            // at different moments.
            long logDay = (System.currentTimeMillis() / 1000) / 86400;
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time);


            // With an exception, logcat gets its stack trace through the three-argument overload.
            // The same trace is also written to the file further down.
            switch (level) {
                case INFO:
                    if (exception == null) {
                        Log.i(_tag.toString(), message);
                    } else {
                        Log.i(_tag.toString(), message, exception);
                    }
                    break;

                case WARN:
                    if (exception == null) {
                        Log.w(_tag.toString(), message);
                    } else {
                        Log.w(_tag.toString(), message, exception);
                    }
                    break;

                case VERB:
                    if (exception == null) {
                        Log.v(_tag.toString(), message);
                    } else {
                        Log.v(_tag.toString(), message, exception);
                    }
                    break;

                case DEBG:
                    if (exception == null) {
                        Log.d(_tag.toString(), message);
                    } else {
                        Log.d(_tag.toString(), message, exception);
                    }
                    break;

                case ERRR:
                    if (exception == null) {
                        Log.e(_tag.toString(), message);

                    } else {
                        Log.e(_tag.toString(), message, exception);

                    }
                    break;
            }

            // File line layout: date and time, two spaces, the level name, one space, the
            // eight-character tag, two spaces, then the message.
            String fullMessage = dateTime + "  " + level + " " + _tag + "  " + message;

            synchronized (lock) {

                // This check and the day update run inside the lock, so only one thread performs
                // cleanup for a given day change.
                if (logDay != lastLogDay) {
                    if (lastLogDay != 0) {
                        deleteOldFiles(time);
                    }
                    lastLogDay = logDay;
                    Log.i("7PKS-ALOG", "day change detected! Cleaning");
                }

                FileOutputStream outputStream = null;

                try {
                    // One file per local calendar day. MODE_APPEND adds to an existing file
                    // instead of truncating it, so all entries for a day collect in the same file.
                    String name = "trace_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(time) + ".log";
                    outputStream = ApplicationContext.getAppContext().openFileOutput(name, android.content.Context.MODE_PRIVATE | android.content.Context.MODE_APPEND);


                    // getBytes() uses the platform's default charset.
                    outputStream.write((fullMessage + LINE_SEPARATOR).getBytes());

                    // The trace is wrapped in BEGIN/END marker lines, so a reader of the file can
                    // tell it apart from normal entries.
                    if (exception != null) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        exception.printStackTrace(pw);
                        outputStream.write(("[EXCEPTION STACK TRACE BEGIN]" + LINE_SEPARATOR).getBytes());

                        outputStream.write((sw + LINE_SEPARATOR).getBytes());

                        outputStream.write(("[EXCEPTION STACK TRACE END]" + LINE_SEPARATOR).getBytes());
                    }

                    // The stream is closed here and again in finally. A second close of a
                    // FileOutputStream does nothing, so the finally block only matters when a
                    // write fails.
                    outputStream.close();
                } catch (Exception ex) {
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * First asks ApkCleaner to delete APKs older than the same age. Then it scans the files
     * directory itself and deletes old trace logs and APKs. Every failure is only logged to
     * logcat.
     */
    private static void deleteOldFiles(Date time) {
        try {
            // Seven days in seconds, which is 604,800.
            final int maxAgeSeconds = 7 * ( 24 * 60 * 60);
            ApkCleaner.deleteOldApks(maxAgeSeconds);

            File dir = ApplicationContext.getAppContext().getFilesDir();
            File[] files = dir.listFiles();

            if (files == null) {
                return;
            }

            for (File f : files) {
                // Only trace_*.log and *.apk files are considered; every other file in the
                // directory is skipped.
                if (
                        (!f.getName().startsWith("trace_") || !f.getName().endsWith(".log"))
                                && !f.getName().endsWith(".apk")
                )
                    continue;

                // Age is measured against the time of the log call that triggered cleanup, not
                // against the current clock.
                long diff = time.getTime() - f.lastModified();

                // Example: a file modified eight days earlier gives diff = 691,200,000 ms. That is
                // more than 604,800,000, so the file is deleted.
                if (diff > maxAgeSeconds * 1000L) {
                    try {
                        // Context.deleteFile expects a name relative to the files directory, so
                        // the directory path and its separator are removed from the front.
                        String relativePath = f.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1);
                        Log.i("7PKS-ALOG", "Removing " + relativePath);
                        boolean deleted = ApplicationContext.getAppContext().deleteFile(relativePath);
                        if (!deleted) {
                            // Thrown into the local catch, so an undeleted file only produces a
                            // warning and the loop moves on to the next file.
                            throw new Exception("can't delete file");
                        }

                        Log.i("7PKS-ALOG", "deleting old log file:" + f.getAbsolutePath());
                    } catch (Throwable e) {
                        Log.w("7PKS-ALOG", "error deleting old file:" + e.getMessage());
                    }

                } else {
                    Log.i("7PKS-ALOG", "Keeping log file:" + f.getAbsolutePath());

                }
            }
        } catch (Throwable ex)  {
            Log.w("7PKS-ALOG", "error deleting old files:" + ex.getMessage(), ex);
        }
    }

    /**
     * These level wrappers pass no exception; no public wrapper exists for VERB.
     */
    public static void info(String tag, String message) {
        write(LogLevel.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        write(LogLevel.WARN, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(LogLevel.DEBG, tag, message, null);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    /**
     * write already catches everything. This outer catch is a second fallback that writes only to
     * logcat.
     */
    public static void error(String tag, String message, Throwable exception) {
        try {
            write(LogLevel.ERRR, tag, message, exception);
        } catch (Throwable ex)  {
            Log.e("7PKS-ALOG", "Exception on exception:" + tag +"," + message, exception);
            Log.e("7PKS-ALOG", ex.getMessage(), ex);
        }
    }

    /**
     * All three handled values start the same export and differ only in what they log to logcat.
     * Any other value of storagePermission exports nothing.
     */
    public static void export(Activity activity) {

            if (storagePermission == 0) {
                Log.i("7PKS-ALOG", "no need permission");
                startExport(activity);
            } else if (storagePermission == 2) {
                startExport(activity);
            } else if (storagePermission == 1) {
                // The permission check result is only logged; nothing here requests the
                // permission.
                Log.i("7PKS-ALOG", "should request permission "+ ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                startExport(activity);
            }

    }

    /**
     * Builds a non-cancelable horizontal progress dialog with a range of 0–100. It passes a
     * snapshot of the files directory listing to a new export task. Must be called on the UI
     * thread, since it creates a dialog and starts an AsyncTask.
     */
    public static void startExport(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Exporting...");
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);

        File[] files = ApplicationContext.getAppContext().getFilesDir().listFiles();

        LogExportTask task = new LogExportTask(activity);
        task.setDialog(dialog);


        task.execute(files);
    }

    /**
     * Background export. Its result string is null on success, or otherwise an error text that
     * showResult shows in a toast.
     */
    private static class LogExportTask extends AsyncTask<File[], String, String> {

        /**
         * Held weakly so a running export does not keep a finished activity in memory. The raw
         * reference is cast back to Activity when read.
         */
        private final WeakReference activityRef;
        private ProgressDialog dialog;

        public LogExportTask(Activity activity) {
            super();
            activityRef = new WeakReference(activity);
        }

        /**
         * Writes a listing of the files directory and the cache directory to file_data.txt and
         * adds that file to the list. exportFiles deletes the listing again after zipping.
         */
        private void addDataFile(ArrayList<File> files) throws Exception {
            String dataFileName = ApplicationContext.getAppContext().getFilesDir().getAbsolutePath() + "/file_data.txt";

            StringBuilder listing = new StringBuilder();

            // appendFilesDir fills in the files directory lines and returns the cache directory
            // listing, which is described next.
            File[] cached = appendFilesDir(listing);

            if (cached != null) {
                for (File file  :cached) {
                    listing.append(" - CacheDir => name:").append(file.getName())
                            .append(" path:").append(file.getAbsolutePath())
                            .append(" length:").append(file.length())
                            .append(" lastModified:").append(file.lastModified())
                            .append("\n")
                    ;
                }
            }

            FileUtils.writeFile(dataFileName, listing.toString());
            files.add(new File(dataFileName));
        }


        /**
         * Only the first array is used; AsyncTask wraps the single File[] passed to execute in an
         * outer array.
         */
        protected String runExport(File[]... files) {

            return exportFiles(files[0]);
        }

        @Override
        protected String doInBackground(File[]... files) {
            return runExport(files);
        }

        /**
         * Progress strings use a small protocol. A leading "@" means status text for the dialog
         * message; anything else is parsed as an integer percent for the bar.
         */
        protected void updateProgress(String... progress) {

            if (dialog != null) {
                String result = progress[0];
                if (result.startsWith("@")) {
                    dialog.setMessage(result.substring(1));

                } else {
                    dialog.setProgress(Integer.parseInt(result));
                }

            }

        }

        /**
         * Returns null on success or an error text. Below API 26 it returns "ERROR" before
         * creating anything, because it relies on java.nio.file.Files.
         */
        private String createZip(ArrayList<File> files, long totalBytes) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                return "ERROR";
            }
            File zipFile;

            // Modes 0 and 2 use cache/logs/mdm_kiosk_log.zip, which showResult shares in mode 0.
            // Mode 1 writes to the external log directory.
            if (AppLogger.storagePermission != 1) {
                File f = new File(ApplicationContext.getAppContext().getCacheDir(), "logs");

                Log.i("7PKS-ALOG", "mkdir:" + f.mkdirs());
                zipFile = new File(f, "mdm_kiosk_log.zip");
            } else {
                zipFile = new File(LogStorage.logDirectory(), "mdm_kiosk_log.zip");
            }
            Log.w("7PKS-ALOG", "==>" + zipFile.getAbsolutePath());
            // Removes any zip left by a previous export before the new one is written.
            ZipHelper.delete(zipFile);

            ZipOutputStream output = null;

            try {

                output = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile.toPath())));
                // The zip holds a single entry. Every file is concatenated into it, each preceded
                // by a header line with its absolute path.
                ZipEntry zipEntry = new ZipEntry("mdm_kiosk.log");
                output.putNextEntry(zipEntry);

                long totalReadBytes = 0;
                long lastPublishMillis = 0;
                InputStream io = null;
                for (int i = 0; i < files.size(); i++) {

                    // In mode 2, readLogFile only echoes the file's lines to logcat. The io
                    // variable is reassigned below before any bytes are copied.
                    if (AppLogger.storagePermission == 2) {
                        io = readLogFile(files, i);
                    }

                    try {
                        output.write(("================"
                                + files.get(i).getAbsolutePath()
                                + "===============" + LINE_SEPARATOR).getBytes());
                        // Holding the logging lock stops write from appending to a trace file
                        // while it is being copied.
                        synchronized (lock) {

                            try {
                                io = Files.newInputStream(files.get(i).toPath());

                                byte[] data = new byte[8192];
                                int count;

                                while ((count = io.read(data)) > 0) {
                                    output.write(data, 0, count);
                                    totalReadBytes += count;

                                    long currentMillis = System.currentTimeMillis();
                                    // Progress is published at most once every 250 ms, plus once
                                    // after each file.
                                    if (currentMillis - lastPublishMillis > 250) {
                                        // Percent of the summed file lengths. For example, 300
                                        // bytes read of 1,200 total gives 25. Lengths were summed
                                        // before copying, so a file that grew since then can push
                                        // the value past 100.
                                        publishProgress("" + (int) (totalReadBytes * 100.0 / totalBytes));
                                        lastPublishMillis = currentMillis;
                                    }
                                }
                            } finally {
                                if (io != null) {
                                    try {
                                        io.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }

                            int percent = (int) (totalReadBytes * 100.0 / totalBytes);
                            publishProgress("" + percent);

                            // Three blank lines separate one file's contents from the next header.
                            output.write((LINE_SEPARATOR + LINE_SEPARATOR + LINE_SEPARATOR).getBytes());
                        }

                    } catch (Throwable ex)  {
                        // The first failing file ends the export, and its exception message
                        // becomes the result.
                        return ex.getMessage();
                    }
                }
                try {
                    // Waits one second before closing the zip. An interrupt cuts the wait short
                    // and restores the thread's interrupt flag.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }

                try {
                    output.close();
                } catch (IOException ex) {
                    return ex.getMessage();
                }

            } catch (Throwable ex) {
                // Any failure not caught inside the loop, including failing to open the zip for
                // writing, is reported with this fixed text.
                return "Invalid output file";
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }


            }
            return null;
        }

        /**
         * Logs every listed path and keeps only files named trace_*.log, in their original order.
         */
        private ArrayList<File> filterTraceFiles(File[] files) {
            ArrayList<File> result = new ArrayList<>();
            for (File file : files) {
                Log.i("7PKS-ALOG", "file:" + file.getAbsolutePath());
                if (!file.getName().startsWith("trace_") || !file.getName().endsWith(".log")) continue;
                result.add(file);
            }
            return result;
        }

        /**
         * Appends name, path, length and modification time for each file in the files directory.
         * For .flag files under 2,048 bytes it adds only a "GETTING CONTENT:" line, with no file
         * content. Returns the cache directory listing, which may be null.
         */
        private static File[] appendFilesDir(StringBuilder listing) {
            File[] internal = ApplicationContext.getAppContext().getFilesDir().listFiles();
            if (internal != null) {
                for (File file  :internal) {
                    listing.append(" - FilesDir => name:").append(file.getName())
                            .append(" path:").append(file.getAbsolutePath())
                            .append(" length:").append(file.length())
                            .append(" lastModified:").append(file.lastModified())
                            .append("\n")
                    ;

                    if (file.length() < 2048) {
                        if (file.getName().endsWith(".flag")) {
                            listing.append("GETTING CONTENT:" + "\n");
                        }
                    }
                }
            }

            return ApplicationContext.getAppContext().getCacheDir().listFiles();
        }

        private void publishPostDataStatus() {
            publishProgress("@Building post data...");
        }

        /**
         * Besides updating the dialog, each status is logged as a warning through AppLogger, so it
         * lands in today's trace file.
         */
        private void publishStatus(String status)
        {
            AppLogger.warn("7PKS-ALOG", "log-backup:" + status);
            publishProgress(status);
        }

        /**
         * Order of steps: filter and sort the trace files, write the listing file, publish
         * statuses, and append the listing after the trace files. Then it sums the lengths, builds
         * the zip, and deletes only the generated listing. The trace files themselves are kept.
         */
        private String exportFiles(File[] files) {
            ArrayList<File> traceFiles = filterTraceFiles(files);
            ArrayList<File> others = new ArrayList<>();
            long totalBytes = 0;

            // totalBytes is still 0 here, so sortFiles logs 0. Sorting puts the oldest file first,
            // so the zip reads in time order.
            sortFiles(traceFiles, totalBytes);

            try {
                // If the listing cannot be written it is only logged, and the export continues
                // without it.
                addDataFile(others);
            } catch (Throwable ex)  {
                Log.e("7PKS-ALOG", ex.getMessage(), ex);
            }

            publishStatus("@Building device configuration...");

            publishPostDataStatus();

            publishStatus("@Exporting database contents...");

            traceFiles.addAll(others);

            // The total includes the listing file. For example, logs of 1,000 and 500 bytes plus a
            // 100-byte listing give 1,600.
            for (File f : traceFiles) {
                totalBytes += f.length();
            }

            publishStatus("@Merging files...");
            String out = createZip(traceFiles, totalBytes);
            publishStatus("@Deleting files...");
            for (File f : others) {
                boolean deleted = f.delete();
                if (!deleted) {
                    Log.e("7PKS-ALOG", "Can't delete file:" + f.getAbsolutePath());
                }
            }
            return out;
        }

        /**
         * Echoes a file line by line to logcat as UTF-8, after a header with its path. Errors are
         * logged, never thrown. Returns the stream it opened, already closed, or null on old APIs
         * or when opening fails.
         */
        private InputStream readLogFile(ArrayList<File> files, int i) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }

            Log.w("7PKS-ALOG", "================" + files.get(i).getAbsolutePath() + "===============" + LINE_SEPARATOR);

            InputStream io = null;
            try {
                try {
                    io = Files.newInputStream(files.get(i).toPath());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(io, StandardCharsets.UTF_8));

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        Log.w("7PKS-ALOG", line);
                    }

                    reader.close();
                } finally {
                    if (io != null) {
                        try {
                            io.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }

                }

            } catch (Throwable ex)  {
                String error = ex.getMessage() == null ? "NO EXCEPTION" : ex.getMessage();

                Log.w("7PKS-ALOG", error);

            }
            return io;
        }

        /**
         * Runs on the UI thread. The dialog is dismissed before the activity check, so it closes
         * even when no result can be shown.
         */
        protected void showResult(String error) {

            try {
                dialog.dismiss();


                Activity activity = (Activity) activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return; // Guard if activity is destroyed
                }
                if (error == null)  {
                    // Only the cache-dir zip is shared through the FileProvider; the other modes
                    // report the export on external storage.
                    if (AppLogger.storagePermission == 0) {
                        // Must match the cache path that createZip uses for modes 0 and 2.
                        File zipFile = new File(new File(ApplicationContext.getAppContext().getCacheDir(), "logs"), "mdm_kiosk_log.zip");

                        Log.i("7PKS-ALOG", "zip file:" + zipFile);

                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("application/zip");

                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority is the package name plus ".fileprovider". It has to match
                        // a FileProvider declared with that authority, otherwise getUriForFile
                        // throws, and the catch below logs the error.
                        Uri contentUri = FileProvider.getUriForFile(
                                ApplicationContext.getAppContext(),
                                ApplicationContext.getAppContext().getPackageName() + ".fileprovider",
                                zipFile);
                        emailIntent.setClipData(ClipData.newRawUri("", contentUri));
                        emailIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        // The chooser target is not known in advance, so every activity that can
                        // handle the share intent is granted read and write access to the URI.
                        List<ResolveInfo> resInfoList = ApplicationContext.getAppContext().getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                        activity.startActivity(Intent.createChooser(emailIntent, "Share ZIP file"));
                    } else {
                        ToastHelper.show(2, activity, "Logs exported in SD Card successfully");
                    }
                } else {
                    ToastHelper.show(2, activity, error);
                }

            } catch (Throwable ex)  {
                Log.e("7PKS-ALOG", ex.getMessage(), ex);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        public void setDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Shows the dialog on the UI thread before the background work starts. If setDialog was
         * never called, the export runs with no visible progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }
        /**
         * Sorts in place by modification time, oldest first, from API 24 on. On older APIs the
         * filtered order is kept. totalBytes is only logged.
         */
        private void sortFiles(ArrayList<File> traceFiles, long totalBytes) {
            Log.i("7PKS-ALOG", "total bytes:" + totalBytes);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    traceFiles.sort(
                            Comparator.comparingLong(File::lastModified)
                    );
                }
            } catch (Throwable ignored) {
                Log.w("7PKS-ALOG", "error while sorting");
            }
        }
    }


}
