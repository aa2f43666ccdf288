/*
 * Robolectric tests that drive the app the way a user does, through MainActivity and taps on
 * preference rows, and check the configure screen, the reset action and the written battery dump.
 * Each test starts from a folder of fake service dumps named by DUMPSYS_DIR, a deviceidle binder
 * that returns two white-listed packages, and mounted external storage. AsyncTasks go to a paused
 * executor, so a test decides when background work runs, and runTasks then drains the tasks
 * together with the main-looper posts they trigger. Other helpers find preference rows by key and
 * read the laid-out rows of the config list.
 */
package com.dortebex.batterystatsdumper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IDeviceIdleController;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Each job started from MainActivity and a tap, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The folder of services that stubs/dumpsys reads. */
    private static final File SERVICES = new File(System.getenv("DUMPSYS_DIR"));

    /**
     * Holds AsyncTask work until runTasks calls runAll, so a test can look at state in between,
     * such as a progress dialog still showing.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Installed before the activity starts, so every AsyncTask the app runs from then on lands
        // in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        SERVICES.mkdirs();
        // Removes files left by earlier tests, such as a batterystats file emptied by reset, so
        // each test sees the same five services.
        for (File service : SERVICES.listFiles()) {
            service.delete();
        }
        // Five services: meminfo is the one the config list hides, and the dump test looks for
        // these texts between CRLF lines.
        service("batterystats", "Battery History");
        service("deviceidle", "mState=ACTIVE");
        service("alarm", "Alarm Stats");
        service("meminfo", "Total RAM");
        service("wifi", "Wi-Fi is enabled");
        // This white-list is what the dump test expects in its "Battery optimization white-list
        // apps" section.
        ShadowServiceManager.addBinderService(Context.DEVICE_IDLE_CONTROLLER,
                IDeviceIdleController.class,
                new DeviceIdleControllerStandIn("com.android.phone", "com.example.keep"));
        // Storage starts mounted; dumpWithoutStorageWritesNoFile unmounts it only after setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the posted fragment transaction and the view work, so MainFragment's list exists
        // before any test reads it.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The executor is a per-instance field, so each test gets a fresh one and this shuts down
        // its own.
        executor.shutdown();
    }

    @Test
    public void startShowsTitleAndThreePreferences() {
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
        // Each adapter item is a Preference in display order, so the assertion also fixes the
        // order of the three rows.
        ListAdapter rows = preferenceList().getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            keys.add(((Preference) rows.getItem(i)).getKey());
        }
        assertEquals(Arrays.asList("pref_dump_battery_info", "pref_reset", "pref_config"), keys);
    }

    @Test
    public void configureListsLocksAndSavesServices() {
        tap("pref_config");
        assertEquals(activity.getString(R.string.fragment_title_config),
                activity.getActionBar().getTitle());
        RecyclerView rows = loadedServices();
        // meminfo is a hide_service name; batterystats and deviceidle are must_dump_service names.
        assertEquals(Arrays.asList("alarm", "batterystats", "deviceidle", "wifi"), labels(rows));
        // Only the four shown services are counted, not the five files, since meminfo is left out.
        assertEquals("4 services received", ((TextView) activity.findViewById(
                R.id.progressBarText)).getText().toString());
        // Only the must-dump rows start checked, and their boxes are disabled so they cannot be
        // unchecked; the alarm box in row 0 stays enabled.
        assertEquals(Arrays.asList(false, true, true, false), checked(rows));
        assertTrue(box(rows, 0).isEnabled());
        assertFalse(box(rows, 1).isEnabled());
        assertFalse(box(rows, 2).isEnabled());

        // Tapping the label toggles the box just as tapping the box does, so alarm becomes
        // checked.
        rows.getChildAt(0).findViewById(R.id.checkedItemText).performClick();
        // Two clicks take wifi back to unchecked, so it must not end up in the saved set.
        box(rows, 3).performClick();
        box(rows, 3).performClick();
        // Up navigation returns to MainFragment; by then the selection must already be in the
        // default preferences.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();

        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
        // The saved set holds the locked must-dump services as well as the user's alarm pick.
        assertEquals(new HashSet<>(Arrays.asList("alarm", "batterystats", "deviceidle")),
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getStringSet("dump_services", null));
        tap("pref_config");
        // Reopening reads the saved set back, so alarm now starts checked.
        assertEquals(Arrays.asList(true, true, true, false), checked(loadedServices()));
    }

    @Test
    public void resetRunsDumpsysReset() {
        tap("pref_reset");
        // Reset is seen only through the fake folder: setUp wrote 16 bytes ("Battery History" plus
        // a newline), and zero must remain.
        assertEquals(0, new File(SERVICES, "batterystats").length());
        assertEquals(activity.getString(R.string.toast_reset_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dumpWritesEverySection() throws IOException {
        // Granting storage beforehand skips the permission request, so the tap starts the dump at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only batterystats and alarm are selected, so wifi's text must stay out of the file.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putStringSet(
                "dump_services", new HashSet<>(Arrays.asList("batterystats", "alarm"))).commit();
        // These two settings feed the section on the power-save state and its white-listed
        // packages.
        Settings.System.putInt(activity.getContentResolver(), "openPowerSave", 1);
        Settings.System.putString(activity.getContentResolver(), "locked_packages",
                "com.example.locked;com.example.other");

        tap("pref_dump_battery_info");
        // The dialog is still showing while the paused executor holds the dump task, and it closes
        // once runTasks lets the task finish.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runTasks();
        assertFalse(progress.isShowing());

        // Exactly one batterystats_*.txt file must exist, and its path ends the success toast.
        File file = dumpFile();
        assertEquals(activity.getString(R.string.toast_save_file_success) + file.getPath(),
                ShadowToast.getTextOfLatestToast());
        String dump = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A service section is a header, an empty line and the service's text, joined with CRLF;
        // for device-dependent values only the label is checked.
        for (String part : new String[]{"Batterystats:\r\n\r\nBattery History\r\n",
                "adb shell dumpsys alarm:\r\n\r\nAlarm Stats\r\n",
                "adb shell dumpsys deviceidle:\r\n\r\nmState=ACTIVE\r\n",
                "Battery optimization white-list apps:\r\n\r\ncom.android.phone\r\ncom.example.keep\r\n",
                "3-party apps:\r\nName\tVersion\tPackage-Name\tApp-ID\r\n",
                "\tcom.dortebex.batterystatsdumper\t",
                "Agui Power Save:   ON\r\n\r\nWhite-list packages:\r\n\r\n"
                        + "com.example.locked\r\ncom.example.other\r\n",
                "Wifi: ", "Data network type: ", "active sim subscription info",
                "Airplane mode: OFF", "Bluetooth: ", "Location mode: ", "Model: ",
                "Project pull time:"}) {
            // The missing part doubles as the failure message.
            assertTrue(part, dump.contains(part));
        }
        // Services of the default set are dumped once, in their own sections; unselected not.
        assertFalse(dump.contains("adb shell dumpsys batterystats:"));
        assertFalse(dump.contains("Wi-Fi is enabled"));
    }

    @Test
    public void dumpAsksForStorageFirstAndStartsOnceGranted() {
        // Without the permission, the tap only starts a permission request, so no file appears
        // even after the tasks have run.
        tap("pref_dump_battery_info");
        runTasks();
        assertEquals(0, dumpFiles().length);
        // An interrupted request answers with empty arrays: no dump, and the user may ask again.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        runTasks();
        assertEquals(0, dumpFiles().length);

        // A second tap asks again, as a started-for-result intent that carries the permission
        // names as an extra.
        tap("pref_dump_battery_info");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(
                PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(names));
        // The answer mimics a grant: names and results are parallel arrays, one result per name.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        runTasks();
        // Called only for its assertion that the grant led to exactly one dump file.
        dumpFile();
    }

    @Test
    public void dumpWithoutStorageWritesNoFile() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set after setup, so MainActivity started with mounted storage and only the dump sees it
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap("pref_dump_battery_info");
        runTasks();
        assertEquals(activity.getString(R.string.toast_error_media_not_mounted),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, dumpFiles().length);
    }

    private static void service(String name, String dump) throws IOException {
        // Files.write truncates, so this replaces any file of that name.
        Files.write(new File(SERVICES, name).toPath(), (dump + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private ListView preferenceList() {
        // Works only while MainFragment fills the container, because the cast needs that fragment.
        return ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.container)).getListView();
    }

    /** Taps the preference's row in MainFragment's list. */
    private void tap(String key) {
        ListView list = preferenceList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // Clicks every row with a matching key; a key with no row clicks nothing and does
                // not fail.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        // Commits any fragment switch the click started, such as the one to the config screen,
        // before the looper runs.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the AsyncTasks and what they post until none is left. */
    private void runTasks() {
        // Each pass runs the main-looper posts, which may start tasks, then the queued tasks,
        // whose results post back; the loop stops after a pass that ran no task, and the last idle
        // delivers any final posts.
        do {
            shadowOf(getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Lets DumpConfigFragment's load finish, then lays its list out. */
    private RecyclerView loadedServices() {
        runTasks();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, rows.getVisibility());
        // Rows exist as child views only after a measure and layout pass, so the list gets an
        // exact 480 by 2000 pixel size here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    private static CheckBox box(RecyclerView rows, int i) {
        // The index follows child view order, which matches the adapter position only while no row
        // is scrolled off.
        return rows.getChildAt(i).findViewById(R.id.checkedItemBox);
    }

    private static List<String> labels(RecyclerView rows) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.checkedItemText))
                    .getText().toString());
        }
        return labels;
    }

    private static List<Boolean> checked(RecyclerView rows) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            checked.add(box(rows, i).isChecked());
        }
        return checked;
    }

    private static File[] dumpFiles() {
        // Only dump files count, so other files in external storage do not affect the count.
        return Environment.getExternalStorageDirectory().listFiles(
                (dir, name) -> name.startsWith("batterystats_") && name.endsWith(".txt"));
    }

    private static File dumpFile() {
        File[] files = dumpFiles();
        // Fails the test unless exactly one dump file was written.
        assertEquals(1, files.length);
        return files[0];
    }
}
