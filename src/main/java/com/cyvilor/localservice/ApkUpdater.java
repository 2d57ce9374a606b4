/*
 * Compares the installed app's version code with a number read from a remote text file and, when
 * the remote one is higher, downloads an APK and opens the system installer for it.
 * checkForNewVersion is the entry point: it reads both codes, then on the main thread shows a
 * toast and calls downloadApk. downloadApk enqueues the file with DownloadManager and registers a
 * receiver. When that download finishes, the receiver checks the file's package name and signers
 * with hasSameSigner, wraps it in a FileProvider URI and passes it to installApk. mDownloadId
 * links the enqueue step to the receiver.
 */
package com.cyvilor.localservice;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ApkUpdater {
    private static final String TAG = "ApkUpdater";

    // The update address: the system property agromobi.update.url points it elsewhere (a run or test on this machine)
    private static final String UPDATE_URL = System.getProperty("agromobi.update.url", "https://download.vendor.example/android");
    /**
     * Both URLs are built once when the class loads, so setting the system property after that has
     * no effect on them.
     */
    private static final String VERSION_CHECK_URL = UPDATE_URL + "/app-release.version";
    private static final String APK_DOWNLOAD_URL = UPDATE_URL + "/app-release.apk";
    /**
     * Id returned by DownloadManager.enqueue; the completion receiver compares each broadcast's id
     * with it, so completions of other downloads are ignored.
     */
    private long mDownloadId;

    private Context mContext;

    public ApkUpdater(Context context) {
        mContext = context;
    }

    public boolean checkForNewVersion() {
        // Permits all operations on the calling thread, so the blocking HTTP read in
        // getLatestVersionCode is not rejected by StrictMode even when this runs on the main
        // thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        long currentVersionCode = getCurrentVersionCode();
        // Both lookups return 0 on failure, and 0 is never greater than a non-negative installed
        // code, so a failed fetch never starts a download.
        long latestVersionCode = getLatestVersionCode();

        if (latestVersionCode > currentVersionCode) {
            // The toast and the download are posted to the main thread whatever thread called
            // this, and true is returned at once, before the download has even been enqueued.
            ContextCompat
                    .getMainExecutor(mContext)
                    .execute(() -> {
                        Toast.makeText(mContext, "Atualização encontrada", Toast.LENGTH_SHORT).show();
                        downloadApk();
                    });
            return true;
        }

        return false;
    }

    private long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // This is the full 64-bit code, while the remote value is parsed as an int and widened
            // to long for the comparison.
            return packageInfo.getLongVersionCode();
        } catch (Exception e) {
            Log.e(TAG, "Error getting current version code", e);
            return 0;
        }
    }

    /**
     * Reads only the first line of the response and parses it as a decimal int: a body of "42"
     * followed by a newline gives 42. A timeout (5 s to connect, 5 s to read), an HTTP error
     * status, an empty body (readLine gives null and parseInt throws) or text with spaces or
     * letters all end in the catch, which shows a toast and returns 0.
     */
    private int getLatestVersionCode() {
        try {
            URL url = new URL(VERSION_CHECK_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String latestVersionCodeStr = reader.readLine();
            reader.close();

            return Integer.parseInt(latestVersionCodeStr);
        } catch (Exception e) {
            Toast.makeText(mContext, "Não foi possível localizar atualizações, por favor verifique sua conexão com a internet.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error getting latest version code", e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Always returns true; whether the download and install succeed is reported only through
     * toasts and the receiver below.
     */
    private boolean downloadApk() {
        // Use DownloadManager to download the APK file
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(APK_DOWNLOAD_URL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file is requested under a fixed name in the public Downloads folder, but the
        // receiver finds it through the COLUMN_LOCAL_URI that DownloadManager reports instead of
        // assuming this name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app-release.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        mDownloadId = downloadManager.enqueue(request);

        // Show a toast message to indicate that the download has started
        Toast.makeText(mContext, "Baixando atualização...", Toast.LENGTH_LONG).show();

        // Register a BroadcastReceiver to listen for the download complete event
        BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
            // Each call to downloadApk registers a new anonymous receiver. Every branch that
            // handles the matching id unregisters it, while broadcasts for other ids leave it
            // registered.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get the download ID associated with the completed download
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download; the -1
                // default used when the extra is missing never equals an id from enqueue.
                if (downloadId == mDownloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // An empty cursor, which happens when the download entry is gone, counts as a
                    // failure, and so does any status other than successful.
                    if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(mContext, "Não foi possível baixar a atualização.", Toast.LENGTH_LONG).show();
                        mContext.unregisterReceiver(this);
                        return;
                    }
                    // Show a toast message to indicate that the download is complete
                    Toast.makeText(mContext, "Arquivo baixado com sucesso.", Toast.LENGTH_LONG).show();
                    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    System.out.print("Atualização baixada: ");
                    System.out.println(uriString);
                    Uri uri = Uri.parse(uriString);

                    // The path of the local URI gives the on-disk file that the signature check
                    // reads.
                    File apkFile = new File(uri.getPath());
                    if (!hasSameSigner(apkFile)) {
                        Log.e(TAG, "Downloaded APK is not signed with the application certificate");
                        Toast.makeText(mContext, "Não foi possível instalar a atualização.", Toast.LENGTH_LONG).show();
                        mContext.unregisterReceiver(this);
                        return;
                    }
                    // The authority is the package name plus ".provider" and must match a declared
                    // FileProvider; getUriForFile throws IllegalArgumentException if the file lies
                    // outside that provider's configured paths.
                    Uri apkUri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", apkFile);

                    // Install the new version of the app
                    installApk(apkUri);

                    // Unregister the BroadcastReceiver
                    mContext.unregisterReceiver(this);
                }
            }
        };
        mContext.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        return true;
    }

    /**
     * Returns true only if the archive parses, declares this app's package name, and every current
     * signer of the installed app appears among the downloaded signers. For a single-signer
     * archive, the signing certificate history is compared, so an APK signed with a rotated key
     * whose lineage includes the current certificate still matches. Example: installed {A} and
     * downloaded history {A, B} gives true, and downloaded {B} gives false. Any exception, such as
     * an unreadable file, gives false.
     */
    private boolean hasSameSigner(File apkFile) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive == null || archive.signingInfo == null || !mContext.getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] current = installed.signingInfo.getApkContentsSigners();
            Signature[] downloaded = archive.signingInfo.hasMultipleSigners()
                    ? archive.signingInfo.getApkContentsSigners()
                    : archive.signingInfo.getSigningCertificateHistory();
            // An empty current-signer array is rejected, because containsAll with an empty list
            // would otherwise pass for any download.
            return current != null && current.length > 0 && downloaded != null
                    && Arrays.asList(downloaded).containsAll(Arrays.asList(current));
        } catch (Exception e) {
            Log.e(TAG, "Error checking downloaded APK signature", e);
            return false;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the installer start from a non-Activity context. The read grant
     * lets the installer open the FileProvider URI.
     */
    public void installApk(Uri uri) {
        System.out.println("Instalando atualização...");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        System.out.println("APK URI: " + uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        mContext.startActivity(intent);
    }

    /**
     * Gives the path that the fixed download name would have in the public Downloads directory.
     */
    private File getDownloadedApkFile() {
        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        return new File(downloadPath + File.separator + "app-release.apk");
    }
}
