/*
 * Checks the server's version string against the running one in the background. When the server's
 * is newer, it shows a toast, downloads the package to a file and, once the file is fully written,
 * asks in a dialog whether to install it. doInBackground fetches the version and downloads.
 * onProgressUpdate and onPostExecute run on the UI thread and read the newVersion and downloaded
 * fields it set. The target file and URL are static, so each new instance replaces them for all
 * instances.
 */
package kz.dalmelia.databaseutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;

import kz.dalmelia.databaseutils.comm.ComExchanger;

//new version updater
//сравнивает версию на сервере с текущей версией и предлагает установить новую

//exchanger - обмен с сервером
//current_version - текущая версия программы

public class ApkUpdater extends AsyncTask<Boolean, Void, Void> {
    /**
     * Running version, compared against the server's in both doInBackground and onPostExecute.
     */
    private final String version;
    private static Activity activity;
    private final ComExchanger exchanger;
    static File outputFile;
    /**
     * Taken from the first execute argument; when true, an up-to-date dialog appears if nothing
     * newer was found.
     */
    Boolean showResult = false;
    static String DOWNLOAD_URL;
    /**
     * Version string reported by the exchanger, set in doInBackground before the UI callbacks read
     * it.
     */
    String newVersion;
    // set once the whole package is written
    boolean downloaded;


    public ApkUpdater(Activity activity, ComExchanger exchanger, String current_version, final String fileName, final String fileUrl, final File downloadPath) {
        outputFile = new File(downloadPath, fileName);
        DOWNLOAD_URL = fileUrl;
        this.activity = activity;
        this.version = current_version;
        this.exchanger = exchanger;
    }


    private void downloadFile() {
        try {
            final URL url = new URL(DOWNLOAD_URL);
            final URLConnection c = url
                    .openConnection();

            // -1 when the server sends no length, which selects the chunked branch below.
            int fileLength = c.getContentLength();

            DataInputStream in = new DataInputStream(
                    url.openStream());
            byte[] fileData;
            if (fileLength >= 0) {
                fileData = new byte[fileLength];
                // Throws EOFException if the stream ends short of the announced length; the
                // IOException handler below catches it and downloaded stays false.
                in.readFully(fileData);
            } else {
                // no length given (a chunked reply): read to the end
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at end of stream.
                for (int n; (n = in.read(chunk)) > 0; )
                    buffer.write(chunk, 0, n);
                fileData = buffer.toByteArray();
            }
            in.close();

            DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(outputFile));
            out.write(fileData);
            out.flush();
            out.close();
            // Set only after the file is written and closed, so any exception above leaves it
            // false and onPostExecute offers no install.
            downloaded = true;

            Log.d("UPD", "Download complete");

        } catch (FileNotFoundException e) {
            Log.d("ERR", e.getMessage());
        } catch (IOException e) {
            Log.d("ERR", e.getMessage());
        }
    }

    private void installApplication(Context context, final String filePath) {
        File file = new File(filePath);
        // The authority is the package name plus ".provider" and has to match a FileProvider
        // declared for the app, otherwise getUriForFile throws IllegalArgumentException.
        Uri apkURI = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the installer read the content URI without file access of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    private void install() {
        installApplication(activity, outputFile.getPath());
        activity.finish();
    }

    /**
     * Compares part by part, a run of digits as a number: 1.10 is newer than 1.9.
     */
    static int compareVersions(String a, String b) {
        // Zero-width split at each boundary between a digit and a non-digit: "1.10" becomes ["1",
        // ".", "10"].
        String split = "(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)";
        String[] pa = a.split(split), pb = b.split(split);
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            // Digit runs compare as BigInteger so long runs cannot overflow; other parts compare
            // as strings. For "1.10" against "1.9", part 2 gives 10 against 9, so the result is
            // positive.
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
                    ? new BigInteger(pa[i]).compareTo(new BigInteger(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) return c;
        }
        // With an equal common prefix the longer one is newer: "1.2.1" against "1.2" gives 5 - 3 =
        // 2.
        return pa.length - pb.length;
    }

    @Override
    protected Void doInBackground(Boolean... param) {
        if (param.length > 0) {
            showResult = param[0];
        } else showResult = false;
        newVersion = exchanger.getVersion();
        if (compareVersions(newVersion, version) > 0) {
            // Shows the toast on the UI thread before the blocking download starts.
            publishProgress();
            downloadFile();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
        super.onProgressUpdate(values);
        Toast.makeText(activity, "Загружается обновление " + newVersion, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        // Repeats the comparison from doInBackground to tell the update case from the up-to-date
        // case.
        if (compareVersions(newVersion, version) > 0) {
            // a failed download was logged: there is nothing to install
            if (!downloaded) return;
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Получено обновление ПО." + newVersion)
                    .setMessage("Обновление ПО сбросит текущий сеанс работы, установить?")
                    .setPositiveButton("Да",
                            (dialog, which) -> install())
                    .setNegativeButton("Нет",
                            null)
                    .show();
        } else
            if (showResult) {
            new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Обновление ПО." + newVersion)
                    .setMessage("Установлена актуальная версия ПО")
                    .setPositiveButton("Ок",
                            null)
                    .show();
        }
    }
}
