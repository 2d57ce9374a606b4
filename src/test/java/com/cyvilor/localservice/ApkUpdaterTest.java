/*
 * Tests the self-updater against a local HTTP server on port 8012. The server serves a version
 * number for paths ending in ".version" and the two bytes 'P','K' for anything else.
 * updateSignedBy drives the whole flow. It signs the installed app one way, offers version "2",
 * expects the service start to find it and queue the APK download, and gives the downloaded
 * archive a chosen signer. Completing the download then decides whether an install activity
 * starts.
 */
package com.cyvilor.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class ApkUpdaterTest extends AppTest {
    private HttpServer updates;

    /**
     * Only the path's ending matters; every other path, the APK one included, gets the same two
     * bytes.
     */
    private void serve(String version) throws Exception {
        updates = HttpServer.create(new InetSocketAddress("localhost", 8012), 0);
        updates.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".version") ? version.getBytes() : new byte[]{'P', 'K'};
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        updates.start();
    }

    /**
     * Frees port 8012 after each test, since serve binds the same port every time.
     */
    @After
    public void stopUpdates() {
        if (updates != null)
            updates.stop(0);
    }

    private static SigningInfo signedBy(String signer) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer.getBytes())});
        return info;
    }

    /** Update to an APK signed by signer (null: server gone); returns the activity started. */
    private Intent updateSignedBy(String signer) throws Exception {
        PackageManager pm = app.getPackageManager();
        // The installed package gets the signer that the install-expecting test also uses, so only
        // the archive's signer varies between tests.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy("agromobi");
        serve("2");
        start();
        idle();
        assertTrue(ShadowToast.showedToast("Atualização encontrada"));
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals("http://localhost:8012/app-release.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signedBy(String.valueOf(signer));
        // The archive info is keyed to the download's destination path, so it is what the package
        // manager reports for the downloaded file.
        shadowOf(pm).setPackageArchiveInfo(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath(), archive);
        shadowOf(app).clearNextStartedActivities();
        // Stopping the server here makes DownloadSystem.complete fail to fetch, so the request
        // ends as failed.
        if (signer == null)
            updates.stop(0);
        DownloadSystem.complete(app, 0);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerVersionSignedAsTheAppIsInstalled() throws Exception {
        Intent install = updateSignedBy("agromobi");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.cyvilor.localservice.provider/downloads/app-release.apk", install.getData().toString());
    }

    @Test
    public void newerVersionSignedByAnotherIsRefused() throws Exception {
        assertNull(updateSignedBy("another"));
        assertEquals("Não foi possível instalar a atualização.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadIsNotInstalled() throws Exception {
        assertNull(updateSignedBy(null));
        assertEquals("Não foi possível baixar a atualização.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionOrNoServerGivesNoUpdate() throws Exception {
        // No server is running yet, so the check cannot reach one. Then serving "1", which the
        // test treats as the installed version, gives no update and queues no download.
        assertFalse(new ApkUpdater(app).checkForNewVersion());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível localizar atualizações"));
        serve("1");
        assertFalse(new ApkUpdater(app).checkForNewVersion());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }
}
