/*
 * Robolectric tests of PurchasePlugin's calls from Unity when billing is unavailable. Before each
 * test the singletons held in static fields of Purchase and PurchaseBilling are cleared and the
 * main activity is set up, so no manager survives from an earlier test. Each failure reaches Unity
 * as "Shop.CallBackFailed" with an error code: 100 before initPurchase, 101 for product ids that
 * are not JSON, and 1 when billing is unavailable. initPurchase's flag decides whether an alert
 * dialog is shown as well.
 */
package com.renralia.purchase.unity;

import static com.unity3d.player.UnityLog.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.renralia.g.hykoi_en.PortalUnityActivity;
import com.renralia.purchase.Purchase;
import com.renralia.purchase.billing.PurchaseBilling;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
    /**
     * Product ids are passed as a JSON array string.
     */
    private static final String IDS = "[\"gem_100\",\"gem_500\"]";
    private static final String FAILED_1 = "Shop.CallBackFailed {\"errorCode\":1}";

    /** A fresh start of the game's process: the managers are singletons that live as long as it. */
    @Before
    public void startTheGame() throws Exception {
        // A field whose type is its own class is treated as that class's singleton; setting it to
        // null with a null target works because such a field is static.
        for (Class<?> type : new Class<?>[] {Purchase.class, PurchaseBilling.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Setting up the main activity makes it UnityPlayer.currentActivity, as
        // PortalUnityActivityTest checks.
        Robolectric.buildActivity(PortalUnityActivity.class).setup();
    }

    @Test
    public void everyRequestReachesBillingWhoseUnavailabilityArrivesAsFailedWithAnAlert() {
        PurchasePlugin plugin = new PurchasePlugin();
        plugin.initPurchase(true);

        plugin.getProducts(IDS, "Shop");
        // With alerts on, the failure also shows a dialog with this message and an OK button.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The purchase could not be completed. Please try again later.",
                shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        plugin.checkPurchased(IDS, "Shop");
        plugin.startPurchase("gem_100", "u1", "Shop");
        plugin.finishPurchase("gem_100", true);
        // Each of the four requests fails on its own with code 1, so four identical messages are
        // expected.
        assertEquals(Collections.nCopies(4, FAILED_1), unityMessages());
    }

    @Test
    public void productIdsThatAreNotJsonFailWith101() {
        PurchasePlugin plugin = new PurchasePlugin();
        plugin.initPurchase(true);
        plugin.getProducts("not json", "Shop");
        assertEquals(List.of("Shop.CallBackFailed {\"errorCode\":101}"), unityMessages());
    }

    @Test
    public void requestBeforeInitFailsWith100() {
        // No initPurchase call, so the request fails with 100 before billing is involved.
        new PurchasePlugin().getProducts(IDS, "Shop");
        assertEquals(List.of("Shop.CallBackFailed {\"errorCode\":100}"), unityMessages());
    }

    @Test
    public void alertsOffShowNoDialog() {
        PurchasePlugin plugin = new PurchasePlugin();
        // With alerts off the same failure still reaches Unity, but no dialog is shown.
        plugin.initPurchase(false);
        plugin.getProducts(IDS, "Shop");
        assertEquals(List.of(FAILED_1), unityMessages());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
