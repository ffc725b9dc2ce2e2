/*
 * Runs the licence flow under Robolectric against the application's AppSettings and LicenseThread.
 * The first test lets MainActivity start the check and follows the refusal into ActivationActivity
 * and its Buy button. The second installs the store package, so billing is set up and the trial
 * dialog appears. The third feeds hand-made Purchase objects to findOwnedPurchase and
 * handlePurchase, and the helpers poll the main looper and the queue of started activities.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velderex.receiver.app.ActivationActivity;
import com.velderex.receiver.app.AirReceiverService;
import com.velderex.receiver.app.MainActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Licence, trial and purchase: billing stays unpaid, the licence server refuses, and the gates hold. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;
    private LicenseThread license;

    @Before
    public void setUp() {
        VeldeRexAppImpl impl = VeldeRexAppImpl.getInstance();
        settings = impl.getPrefs();
        license = impl.getBackgroundService();
        // These settings and permissions are put in place before any activity is built in a test.
        settings.setOverlayWarningIgnored(true);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO");
    }

    @Test
    public void refusedLicenceOpensActivationWhichTurnsTheReceiversOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns once isLicensed reports true. The refusal is then seen through isLicenseValid
        // staying false and through the activation intent.
        waitFor(() -> license.isLicensed());
        Intent activation = nextStarted(ActivationActivity.class, 10000);
        assertFalse(settings.isLicenseValid());
        assertEquals("com.velderex.receiver.ACTIVATION", activation.getAction());
        // The flags are compared as a whole, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, activation.getFlags());

        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class, activation).setup().get();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy", expired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The checks that follow depend on this click: the store page for this package opens,
        // AirReceiverService is stopped, every receiver and auto start are switched off, and both
        // screens finish.
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // This sees only activities started after nextStarted drained the queue above.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(AirReceiverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(settings.isAirPlayEnabled() || settings.isDlnaRendererEnabled() || settings.isChromecastEnabled()
                || settings.isMirroringEnabled() || settings.isDialEnabled() || settings.isAutoStartEnabled());
        assertTrue(screen.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(license.isPurchased());
    }

    @Test
    public void withPlayBillingTheTrialDialogsBuyStaysUnpaid() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> license.isLicensed());
        // Advances the main looper clock by one second, so work posted with a delay of up to that
        // runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(trial.isShowing());
        assertEquals("Try it", trial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button is pressed, not Try it, so the copy must stay a trial and no
        // activation screen may start within 200 ms.
        trial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(license.billingClient);
        assertFalse(license.isPurchased());
        assertTrue(settings.isTrialVersion());
        assertNull(nextStarted(ActivationActivity.class, 200));
        assertFalse(main.isFinishing());
    }

    @Test
    public void onlyAnOwnedPurchaseOfTheProductMakesTheCopyPurchased() throws Exception {
        license.billingClient = BillingClient.newBuilder(app).build();
        String sku = PurchaseHelper.getSku(VeldeRexAppImpl.getInstance());
        Purchase other = new Purchase("{\"productIds\":[\"other.product\"],\"purchaseState\":0}", "");
        // The test treats state 4 as pending. Only the third object, with state 0, a token and the
        // product's sku, is expected to count as owned.
        Purchase pending = new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseState\":4}", "");
        Purchase owned = new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseState\":0,\"acknowledged\":false,\"purchaseToken\":\"t\"}", "");

        assertNull(license.findOwnedPurchase(Arrays.asList(other)));
        // From these two, the result of findOwnedPurchase is passed to handlePurchase as it is,
        // and the copy must stay unpurchased.
        license.handlePurchase(license.findOwnedPurchase(Arrays.asList(other, pending)));
        assertFalse(license.isPurchased());
        license.handlePurchase(license.findOwnedPurchase(Arrays.asList(owned)));
        assertTrue(license.isPurchased());
        assertFalse(settings.isTrialVersion());
    }

    /** Runs the main looper until the condition holds (the licence thread works on its own). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each round, so a condition that never holds fails
            // after 10 s with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle runs the work posted when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> cls, long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent next;
        do {
            // Drains the queue. Intents for other classes are consumed and dropped, so later reads
            // of started activities will not see them.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    return next;
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
