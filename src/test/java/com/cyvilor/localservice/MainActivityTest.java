/*
 * Tests the launcher activity. With every permission granted, it shows Compose content, starts the
 * service and finishes. With two runtime permissions refused and no overlay right, it opens the
 * overlay settings and stays open. It then names the first refused permission and asks for the
 * next.
 */
package com.cyvilor.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ComposeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    private MainActivity launch() {
        // setup() takes the activity through create, start and resume before the test looks at it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void allGrantedStartsServiceAndCloses() throws Exception {
        Phone.grantAll();
        MainActivity activity = launch();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ComposeView);
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionIsNamedAndActivityStays() throws Exception {
        Phone.grantAll();
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.NEARBY_WIFI_DEVICES");
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        // Only the first asked permission is answered as denied; the other entries default to 0,
        // which is PERMISSION_GRANTED.
        answers[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, answers);
        assertEquals("Atenção! Permissão não encontrada: android.permission.BLUETOOTH_SCAN", ShadowToast.getTextOfLatestToast());
        // The activity asks again, and NEARBY_WIFI_DEVICES, still denied by the shadow, leads the
        // new request.
        assertEquals("android.permission.NEARBY_WIFI_DEVICES", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
