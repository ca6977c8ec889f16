/*
 * Launches the app through the manifest's launcher entry with one bonded Bluetooth device. The
 * first test then walks the main screen: the started service, both tab pages, a rendered
 * screenshot and the settings screen. The second test checks that the runtime permission requests
 * come in a fixed order, and that granting them starts location, shows a dialog and lets the
 * message list show a contact name. Robolectric only records the activities and services that get
 * started, so each test builds them itself from the recorded intents.
 */
package com.ctc.csmsv2bluetooth;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.db.ConversationDaoTest;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.ContactNameResolverTest;
import com.ctc.csmsv2bluetooth.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Starts the app as Android would: the manifest's launcher activity, with a paired terminal. Writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * The platform's permission-request intent carries the requested permission names under this
     * extra key; the test reads the names from each request and echoes them back in the result.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @Test
    public void launcherShowsBothPagesAndOpensSettings() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A paired device is faked so that the app sees a bonded terminal at startup.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Resolving the launcher from the manifest, rather than naming MainActivity, makes the
        // test fail if the manifest points elsewhere; the cast on the next line checks that it is
        // MainActivity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(CtcService.class.getName(), service.getComponent().getClassName());
        // The recorded intent is replayed into a real CtcService, so the service receives the same
        // extras it would get on a device.
        Robolectric.buildService(CtcService.class, service).create().startCommand(0, 1);
        // Idles the main looper for one second so that messages posted with a delay during startup
        // get to run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(main.getSupportFragmentManager().findFragmentByTag("location").isVisible());
        main.findViewById(R.id.tab_sms).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("sms").isVisible());
        main.findViewById(R.id.tab_location).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("location").isVisible());

        View root = main.getWindow().getDecorView();
        // No real window lays the views out, so they are measured and laid out at exactly 480×800;
        // the NATIVE graphics mode makes the draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the test's working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());

        main.findViewById(R.id.btn_settings).performClick();
        // The settings button only records an intent, and building the activity from that intent
        // lets the test check its title.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.settings), settings.getTitle().toString());
    }

    @Test
    public void permissionsAskedInTurn() {
        // The contacts provider is installed here, but READ_CONTACTS is not granted until the loop
        // below.
        Robolectric.setupContentProvider(ContactNameResolverTest.Contacts.class, ContactsContract.AUTHORITY);
        ConversationDaoTest.msg("13800138000", 2, "你好", 1, 1, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each pass takes the next recorded request and checks that its first permission is the
        // expected one, in the order location, contacts, storage. It then grants that permission
        // and returns a result with code 0, the granted value.
        for (String asked : new String[] {ACCESS_FINE_LOCATION, READ_CONTACTS, WRITE_EXTERNAL_STORAGE}) {
            Intent ask = shadowOf(main).getNextStartedActivity();
            String[] names = ask.getStringArrayExtra(PERMISSION_NAMES);
            assertEquals(asked, names[0]);
            shadowOf(main.getApplication()).grantPermissions(asked);
            shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        }
        ShadowLooper.idleMainLooper();
        // Granting location leads to the location client being started.
        assertTrue(MyApplication.instance.isLocationClientStarted());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_not_show).isShown());
        ListView list = main.findViewById(R.id.listview);
        // Row 0 shows 张三 rather than the stored number, because contacts can be read by this
        // point.
        assertEquals("张三", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText());
    }
}
