package com.cyvilor.localservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the system's download service (not the app's code): complete() fetches a request's address into
 * its file, sets its status and sends ACTION_DOWNLOAD_COMPLETE, as Android does.
 */
public class DownloadSystem {
    public static void complete(Context context, long id) {
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        // Fetches at once on the calling thread, unlike the system service, which downloads in the
        // background.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
