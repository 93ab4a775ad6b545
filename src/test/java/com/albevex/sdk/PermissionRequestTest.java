/*
 * Checks that AlbevexSDKManager.requestPermissions answers a listener with one grant result per
 * requested permission, in the caller's order, whether the permissions are already granted, asked
 * from the system, refused through the rationale dialog, or cut short. Plain Activity hosts are
 * driven through the PermissionDialogFragment they show, which answerSystem answers by hand.
 * Fragment hosts are driven through the AppCompatActivity shadow's record of requests. The static
 * permissionRequestInProgress flag is shared by every call, so only one request runs at a time.
 * Tests reset that flag and leave the looper idle before asserting, since most steps are posted to
 * the main thread.
 */
package com.albevex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runtime permission requests through AlbevexSDKManager.requestPermissions, with Activity and
 * Fragment hosts and the rationale dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    static final int G = 0;   // PackageManager.PERMISSION_GRANTED
    static final int D = -1;  // PackageManager.PERMISSION_DENIED
    static final String CAMERA = Manifest.permission.CAMERA;
    static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    static final String CONTACTS = Manifest.permission.READ_CONTACTS;

    /**
     * The host for most tests; one test replaces it with a newer activity after initializing the
     * SDK.
     */
    Activity activity;
    /**
     * Stays null until the listener fires, so a null check proves that no answer has been given
     * yet.
     */
    int[] answer;
    final PermissionRequestListener listener = new PermissionRequestListener() {
        @Override
        public void onRequestPermissionsResult(int[] grantResults) {
            answer = grantResults;
        }
    };

    @Before
    public void setUp() {
        // The flag is static and outlives each test; a request left unanswered in one test would
        // otherwise make every later request return false.
        AlbevexSDKManager.permissionRequestInProgress = false;
        // setup() takes the activity through create, start and resume, so it can show fragments
        // and dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that never initialize the SDK have no instance to shut down.
        if (AlbevexSDKManager.getInstance() != null) {
            AlbevexSDKManager.getInstance().shutdown();
        }
    }

    /** The system answers the invisible request fragment the Activity host shows. */
    String[] answerSystem(int... grants) {
        // Lets the posted fragment transaction commit so the fragment can be found by its tag.
        ShadowLooper.idleMainLooper();
        PermissionDialogFragment f = (PermissionDialogFragment) activity.getFragmentManager().findFragmentByTag(PermissionDialogFragment.TAG);
        assertNotNull("no system request", f);
        PermissionArgs args = new PermissionArgs(f.getArguments());
        // Calling the fragment directly stands in for the system prompt; grants line up with
        // args.permissions, which holds only the permissions actually asked, not the caller's full
        // list.
        f.onRequestPermissionsResult(args.requestCode, args.permissions, grants);
        ShadowLooper.idleMainLooper();
        // Returned so a test can check which subset of its permissions reached the system.
        return args.permissions;
    }

    void rationaleFor(String permission) {
        // Makes the rationale check return true for this permission, so the request shows the
        // rationale dialog first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    @Test
    public void allGrantedIsAnsweredAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
        // Everything is already granted, so the listener is answered before the call returns; the
        // next assertion needs no looper idling.
        assertTrue(AlbevexSDKManager.requestPermissions(activity, new String[]{CAMERA, AUDIO}, null, listener));
        assertArrayEquals(new int[]{G, G}, answer);
        ShadowLooper.idleMainLooper();
        // No system request was needed, so no request fragment was ever added.
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionDialogFragment.TAG));
    }

    @Test
    public void deniedAnswersFillTheCallersSlotsInOrder() {
        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        // AUDIO is already granted, so only CAMERA and CONTACTS go to the system. Answers G,D are
        // merged back by position: CAMERA=G, AUDIO=G (already held), CONTACTS=D, giving {G,G,D}.
        assertTrue(AlbevexSDKManager.requestPermissions(activity, new String[]{CAMERA, AUDIO, CONTACTS}, null, listener));
        // A second request while one runs is refused.
        assertFalse(AlbevexSDKManager.requestPermissions(activity, new String[]{CAMERA}, null, listener));
        // Neither the pending first request nor the refused second one has answered yet.
        assertNull(answer);

        assertArrayEquals(new String[]{CAMERA, CONTACTS}, answerSystem(G, D));
        assertArrayEquals(new int[]{G, G, D}, answer);
        // The flag is cleared once the answer is given, which lets a later request through.
        assertFalse(AlbevexSDKManager.permissionRequestInProgress);
    }

    @Test
    public void cancelledAnswerIsDeniedAndTheNextRequestIsAccepted() {
        assertTrue(AlbevexSDKManager.requestPermissions(activity, new String[]{CAMERA, AUDIO}, null, listener));
        // Android answers an interrupted request with no results.
        answerSystem();
        // An empty grant array fills every slot with D, in the caller's length.
        assertArrayEquals(new int[]{D, D}, answer);
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionDialogFragment.TAG));
        // Accepted only because the cancelled request also cleared the in-progress flag.
        assertTrue(AlbevexSDKManager.requestPermissions(activity, new String[]{CAMERA}, null, listener));
    }

    @Test
    public void rationaleShowsItsTextsAndOkGoesOnToTheSystemRequest() throws Exception {
        rationaleFor(CAMERA);
        // The JSON form names one permission and the four dialog texts under these keys.
        JSONObject data = new JSONObject().put("permission", CAMERA).put("rationaleText", "Needed for scans")
                .put("rationaleTitleText", "Camera").put("rationaleAcceptText", "Allow").put("rationaleDenyText", "Later");
        assertTrue(AlbevexSDKManager.requestPermissions(activity, data, listener));
        ShadowLooper.idleMainLooper();

        // A plain Activity host gets the platform AlertDialog, unlike the AppCompat dialog in the
        // fragment test.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Needed for scans", shadowOf(dialog).getMessage().toString());
        assertEquals("Camera", shadowOf(dialog).getTitle().toString());
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The system is not asked while the rationale is showing.
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionDialogFragment.TAG));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the rationale leads on to the system request for the same permission.
        answerSystem(G);
        assertArrayEquals(new int[]{G}, answer);
    }

    @Test
    public void rationaleCancelAnswersDeniedWithoutAsking() throws Exception {
        rationaleFor(CAMERA);
        // Only the message is set; the button texts are left to their defaults.
        JSONObject data = new JSONObject().put("permission", CAMERA).put("rationaleText", "Needed for scans");
        assertTrue(AlbevexSDKManager.requestPermissions(activity, data, listener));
        ShadowLooper.idleMainLooper();

        // Pressing the negative button must answer D without a system request or a leftover
        // fragment, and must release the flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[]{D}, answer);
        assertNull(activity.getFragmentManager().findFragmentByTag(PermissionDialogFragment.TAG));
        assertFalse(AlbevexSDKManager.permissionRequestInProgress);
    }

    @Test
    public void fragmentHostUnderAppCompat() {
        // An AppCompatActivity is needed to host an androidx Fragment through the support fragment
        // manager.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a host before the request is built.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        PermissionRequest request = new PermissionRequest.Builder(fragment, CAMERA, AUDIO)
                .setRationaleText("Needed for calls").setRationaleTitleText("Calls").build();
        assertTrue(AlbevexSDKManager.requestPermissions(request, listener));
        ShadowLooper.idleMainLooper();

        // The fragment path shows the AppCompat AlertDialog, so its title is found by the
        // AppCompat alertTitle id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Needed for calls", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Calls", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // With no accept or deny text given, the buttons read OK and CANCEL.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("CANCEL", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The request goes through the host activity, whose shadow records its code and
        // permissions.
        int code = shadowOf(host).getLastRequestedPermission().requestCode;
        assertArrayEquals(new String[]{CAMERA, AUDIO}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        // The result goes back through the activity by its request code; the listener must get D,G
        // in the same order.
        host.onRequestPermissionsResult(code, new String[]{CAMERA, AUDIO}, new int[]{D, G});
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[]{D, G}, answer);
    }

    @Test
    public void restoredRequestFragmentsDoNotAskTheSystemAgain() {
        // Each host is recreated, as on rotation, while the system prompt is up.
        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).setup();
        // A plain Activity host: the request is started as an activity for result.
        assertTrue(AlbevexSDKManager.requestPermissions(plain.get(), new String[]{CAMERA}, null, listener));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivityForResult consumes the recorded start, so the peek after
        // recreation sees only new requests.
        assertNotNull(shadowOf(plain.get()).getNextStartedActivityForResult());
        plain.recreate();
        ShadowLooper.idleMainLooper();
        // The restored request fragment must not start a second system request.
        assertNull(shadowOf(plain.get()).peekNextStartedActivityForResult());

        // The system's answer is not given here.
        AlbevexSDKManager.permissionRequestInProgress = false;
        // Repeats the check for a fragment host under AppCompat.
        ActivityController<AppCompatActivity> compat = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Fragment fragment = new Fragment();
        compat.get().getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        assertTrue(AlbevexSDKManager.requestPermissions(new PermissionRequest.Builder(fragment, CAMERA).build(), listener));
        ShadowLooper.idleMainLooper();
        // Each recreated activity is a new instance whose shadow starts with no recorded request.
        assertNotNull(shadowOf(compat.get()).getLastRequestedPermission());
        compat.recreate();
        ShadowLooper.idleMainLooper();
        // A null here means the restored fragment host did not ask again.
        assertNull(shadowOf(compat.get()).getLastRequestedPermission());
    }

    /** Initializes the SDK from the given context with one action that requests the camera. */
    CountDownLatch initializeWithCameraAction(Context context) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        AlbevexSDKConfiguration config = new AlbevexSDKConfiguration(context, "app", "secret");
        // Keeps initialization from fetching the online config, so only the permission action
        // holds it back.
        config.disableOnlineSdkConfig = true;
        // The action asks for CAMERA during initialization, through the given context.
        config.addInitializationAction(InitializationActionType.requestPermissions, new JSONObject().put("permission", CAMERA));
        // The listener counts the latch down; tests wait on it with a timeout.
        final CountDownLatch initialized = new CountDownLatch(1);
        AlbevexSDKManager.initialize(config, new InitializationListener() {
            @Override
            public void onSdkInitialized() {
                initialized.countDown();
            }
        });
        return initialized;
    }

    @Test
    public void initializationActionRequestsPermissionsBeforeInitFinishes() throws Exception {
        CountDownLatch initialized = initializeWithCameraAction(activity);

        // While the action's permission request is unanswered, the SDK reports that it is not
        // initialized yet.
        assertFalse(AlbevexSDKManager.getInstance().isInitialized());

        // Once the system's answer for CAMERA arrives, initialization completes within the wait.
        assertArrayEquals(new String[]{CAMERA}, answerSystem(G));
        assertTrue(initialized.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusedRetryFromTheApplicationStillFinishesInitialization() throws Exception {
        // An Application context is given here, not an activity.
        CountDownLatch initialized = initializeWithCameraAction(activity.getApplication());

        // An activity starts, and asks for a permission itself before the action's retry comes.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This request is left unanswered, so the in-progress flag stays set and the action's
        // retry is refused.
        assertTrue(AlbevexSDKManager.requestPermissions(activity, new String[]{AUDIO}, null, listener));
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper so retries posted there
        // can run.
        for (int i = 0; i < 500 && initialized.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Initialization must still finish even though its permission action never got to ask.
        assertEquals(0, initialized.getCount());
    }
}
