/*
 * Shows a preference screen with three entries: one writes diagnostic output into a timestamped
 * text file on external storage, one resets battery statistics with a shell command, and one opens
 * a configuration fragment. A click on the dump entry checks the storage write permission and asks
 * for it if needed, and startDumpInfo then starts a background task. That task runs dumpsys
 * commands and reads system services and settings on its worker thread. It writes every line
 * through printLineToFile and reports the running byte count to a progress dialog, which it shares
 * with the fragment's onPause. When the task ends, the preference is enabled again and the dialog
 * is dismissed; on success the saved file is also handed to the media scanner.
 */
package com.dortebex.batterystatsdumper;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IDeviceIdleController;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens for clicks on its own three keyed preferences and holds the single dump task, which
 * reads this fragment's fields and context while it runs.
 */
public class MainFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener{

    private final String TAG = "AguiBatteryStatsDumper";
    private final String KEY_RESET = "pref_reset";
    private final String KEY_CONFIG = "pref_config";
    private final String KEY_DUMP_BATTERY_STATS = "pref_dump_battery_info";
    /**
     * Lines are ended with CR LF, which is two bytes, so each written line adds two bytes to the
     * size count.
     */
    private final String NEW_LINE = "\r\n";
    /**
     * Byte length of the line ending in the platform default charset, used by the task's running
     * size total.
     */
    private int mNewLineBytesLength = NEW_LINE.getBytes().length;
    private final String DASH_LINE="------------------------------***--------------------------------";
    /**
     * Shared between this fragment, which dismisses it in onPause, and the task, which creates it
     * in onPreExecute and dismisses it in onPostExecute or onCancelled.
     */
    private ProgressDialog mProgressDialog;
    private Preference mResetPreference;
    private Preference mBatteryStatsPreference;
    private Preference mConfigPreference;
    /**
     * Holds the latest task; startDumpInfo cancels any earlier one before replacing it, so only
     * one task is expected to be writing a file at a time.
     */
    private DumpInfoTask mDumpInfoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[MainFragment] onCreate");
        super.onCreate(savedInstanceState);
        // The keys looked up in onResume come from this resource; a missing key makes
        // findPreference return null, which the null checks there skip.
        addPreferencesFromResource(R.xml.preference);
        // A retained instance survives configuration changes, so the running task's links to this
        // fragment's fields stay with the same object.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(R.string.app_name);
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        // Listeners are attached again on every resume. A key that is absent gives null and is
        // left without a listener.
        mBatteryStatsPreference = findPreference(KEY_DUMP_BATTERY_STATS);
        if (mBatteryStatsPreference != null) {
            mBatteryStatsPreference.setOnPreferenceClickListener(this);
        }

        mResetPreference = findPreference(KEY_RESET);
        if (mResetPreference != null) {
            mResetPreference.setOnPreferenceClickListener(this);
        }

        mConfigPreference = findPreference(KEY_CONFIG);
        if (mConfigPreference != null) {
            mConfigPreference.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "[MainFragment] onPause");
        super.onPause();
        // After this the dialog field is null, so the task's later progress updates and end
        // callbacks find no dialog to change.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "[MainFragment] onStop");
        super.onStop();
        // cancel(true) interrupts the worker thread and sets the flag that doInBackground and
        // execAndDump poll; onCancelled then runs instead of onPostExecute.
        if (mDumpInfoTask != null ) {
            mDumpInfoTask.cancel(true);
        }
    }
    /**
     * Preference.OnPreferenceClickListener
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(KEY_DUMP_BATTERY_STATS)) {
                Log.i(TAG, "dump battery stats preference clicked.");
                // A runtime permission check; request code 0 here is the code that
                // onRequestPermissionsResult accepts.
                int permissionState = getActivity().checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(permissionState == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "has permission.");
                    startDumpInfo();
                }else{
                    Log.i(TAG, "no permission.");
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            return true;
        } else if (preference.getKey().equals(KEY_RESET)) {
            Log.i(TAG, "reset preference clicked.");
            // This runs on the UI thread and blocks until the command's output ends. The output is
            // only logged. The toast is shown only when the command could be run.
            if (execAndLog("dumpsys batterystats --reset")) {
                Toast.makeText(getContext(), R.string.toast_reset_ok, Toast.LENGTH_SHORT).show();
            }
        }else if(preference.getKey().equals(KEY_CONFIG)){
            Log.i(TAG, "config preference clicked.");
            // Puts a new config fragment in place of the content of the container view. The back
            // stack entry lets Back return to this screen.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            DumpConfigFragment configFragment = new DumpConfigFragment();
            ft.replace(R.id.container, configFragment, "tag_config_fragment");
            ft.addToBackStack(getTag());
            ft.commit();
        }
        return true;
    }

    /**
     * @param requestCode The request code passed in {@link #requestPermissions(
     * String[], int)}
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 0 and a grant of the first permission start the dump. An interrupted
        // request gives empty arrays.
        if(requestCode == 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startDumpInfo();
        }
    }

    /**
     * Runs cmd synchronously and logs each line of its standard output. Standard error is not
     * read. The process is destroyed, which also closes its output and reader, in every case.
     * @return false when cmd could not be run or its output could not be read
     */
    private boolean execAndLog(String cmd) {
        BufferedReader reader = null;
        Process process = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and starts it without a shell,
            // so "dumpsys batterystats --reset" becomes a program and two arguments.
            process = Runtime.getRuntime().exec(cmd);

            reader = new BufferedReader(new
                    InputStreamReader(process.getInputStream()));

            String tmp;
            // readLine returns null once the process closes its standard output, which ends the
            // loop.
            while ((tmp = reader.readLine()) != null) {
                Log.i(TAG, "exec '" + cmd + "' : " + tmp);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Cancels any earlier task first, and always builds a new one because an AsyncTask instance
     * can be executed only once.
     */
    private void startDumpInfo(){
        if (mDumpInfoTask != null) {
            mDumpInfoTask.cancel(true);
            mDumpInfoTask = null;
        }
        mDumpInfoTask = new DumpInfoTask();
        mDumpInfoTask.execute();
    }

    /**
     * The generic types are: no input, Long progress values carrying the running byte count, and a
     * Boolean result that is true when every section was reached.
     */
    private class DumpInfoTask extends AsyncTask<Void, Long, Boolean>{

        /**
         * Set in onPreExecute only when external storage is mounted; doInBackground treats null as
         * a reason to stop before writing anything.
         */
        File mFile;

        /**
         * Running total of bytes written, computed with String.getBytes and the line-ending
         * length, and sent to the dialog through publishProgress.
         */
        long mBytes = 0;

        /**
         * Created in onPreExecute, connected in onPostExecute after a successful dump, and
         * disconnected by the client below once the scan completes.
         */
        MediaScannerConnection mScannerConnection = null;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute().");
            // Disable the preference.
            if (mBatteryStatsPreference != null) {
                // Blocks a second click from starting another dump while this one runs;
                // onPostExecute or onCancelled turns it back on.
                mBatteryStatsPreference.setEnabled(false);
            }

            Context context = getContext();

            if (!isAdded()){
                Log.i(TAG, "onPreExecute() isAdd() false.");
                Toast.makeText(getContext(), R.string.toast_error_fragment_not_added,
                        Toast.LENGTH_SHORT).show();
                // cancel sets the task's cancelled state, so onCancelled rather than onPostExecute
                // will end it; the statements below still run.
                cancel(true);
            }
            String storageState = Environment.getExternalStorageState();
            if(storageState.equals(Environment.MEDIA_MOUNTED)){
                //create a file for saving battery info.
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_HHmmss");
                Date curDate = new Date(System.currentTimeMillis());//get current date and time
                // The file is placed at the root of external storage, which is why
                // onPreferenceClick checks the storage write permission before starting.
                mFile = new File(Environment.getExternalStorageDirectory(),
                        "batterystats_" + formatter.format(curDate) + ".txt");
            }else{
                Toast.makeText(getContext(), R.string.toast_error_media_not_mounted,
                        Toast.LENGTH_SHORT).show();
                cancel(true);
            }
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(getString(R.string.dialog_msg_working));
            // A non-cancelable dialog cannot be closed by the user; only the task's end callbacks
            // or onPause dismiss it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // Only builds the connection with the client defined below; connecting waits until
            // onPostExecute.
            mScannerConnection = new MediaScannerConnection(getContext(),
                    mScannerConnectionClient);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(TAG, "DumpInfoTask doInBackground start ");
            // mFile is null here when storage was not mounted in onPreExecute.
            if(null == mFile){
                Log.i(TAG, "mFile is NULL.");
                // Toasts must be shown on the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.toast_create_file_fail,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                cancel(true);
                return false;
            }
            FileOutputStream fos = null;
            OutputStreamWriter osw = null;
            BufferedWriter writer = null;
            try {
                // Creates the file, or truncates it if one with the same name exists.
                fos = new FileOutputStream(mFile);
                osw = new OutputStreamWriter(fos,
                        "UTF-8");
                writer = new BufferedWriter(osw);


                printDashlineSeparator(writer);
                //dump info and save to file.
                printLineToFile(writer, "Batterystats:\r\n");
                // execAndDump only prints an IOException, so a failed command leaves this section
                // short and the dump carries on.
                execAndDump(writer, "dumpsys batterystats");
                // A task cancelled in onStop ends here: its fragment, which the rest reads, may be
                // detached by now.
                if (isCancelled()) {
                    return false;
                }
                // The default set comes from resources, and the selected set comes from the
                // "dump_services" preference, falling back to the default set when it has not been
                // set. For example, with defaults A and B and a selection of B and C, only C gets
                // a section; a selection with nothing beyond the defaults adds no sections.
                Set<String> defaultDumpService = new HashSet<>(Arrays.asList(
                        getResources().getStringArray(R.array.default_dump_service)));
                Set<String> selectedServices = PreferenceManager.getDefaultSharedPreferences(
                        getContext()).getStringSet("dump_services", defaultDumpService);
                for (String service : selectedServices) {
                    // only services outside the default set are dumped here
                    if (defaultDumpService.contains(service)) {
                        continue;
                    }
                    printDashlineSeparator(writer);
                    printLineToFile(writer, "adb shell dumpsys " + service + ":\r\n");
                    execAndDump(writer, "dumpsys " + service);
                }
                printDashlineSeparator(writer);
                printLineToFile(writer, "adb shell dumpsys deviceidle:\r\n");
                execAndDump(writer, "dumpsys deviceidle");
                if (isCancelled()) {
                    return false;
                }
                printDashlineSeparator(writer);
                printLineToFile(writer, "Battery optimization white-list apps:\r\n");
                // A binder call to the device idle service; a RemoteException from
                // getFullPowerWhitelist is caught below and ends the dump with false.
                IDeviceIdleController deviceIdleController =
                        IDeviceIdleController.Stub.asInterface(ServiceManager
                                .getService(Context.DEVICE_IDLE_CONTROLLER));
                String whitelistApps[] = deviceIdleController.getFullPowerWhitelist();
                for(String app : whitelistApps){
                    printLineToFile(writer, app);
                }
                //3-party apps
                printDashlineSeparator(writer);
                printLineToFile(writer, "3-party apps:");
                printLineToFile(writer, "Name\tVersion\tPackage-Name\tApp-ID");
                PackageManager pm = getContext().getPackageManager();
                // Flag 0 asks for the basic application info of every installed package.
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                HashSet<String> removableSystemAppSet = Utils.getRemovableSystemApp();
                for(ApplicationInfo app : apps){
                    // Keeps only apps that are neither system apps nor updated system apps; a null
                    // removable set is treated as empty.
                    if (!app.isSystemApp() && !app.isUpdatedSystemApp()) {
                        //skip removable system app.
                        if(removableSystemAppSet != null &&
                                removableSystemAppSet.contains(app.packageName)){
                            continue;
                        }else{
                            // Builds one tab-separated row in the order of the header above. If
                            // getPackageInfo throws NameNotFoundException, for example for a
                            // package removed during the loop, the whole dump ends with false.
                            String pkgInfo = app.loadLabel(pm).toString() + "\t";
                            pkgInfo = pkgInfo + pm.getPackageInfo(app.packageName,
                                    0).versionName + "\t";
                            pkgInfo = pkgInfo + app.packageName + "\t";
                            // getAppId drops the user part of the uid, so uid 1010123 (user 10)
                            // gives app id 10123.
                            pkgInfo = pkgInfo + UserHandle.getAppId(app.uid);
                            printLineToFile(writer, pkgInfo);
                        }
                    }
                }

                // -1 is returned when the setting does not exist, and then this section is left
                // out; a value of 1 prints ON and any other value prints OFF.
                int taskClearState = Settings.System.getInt(getContext().getContentResolver(),
                        "openPowerSave", -1);
                if (-1 != taskClearState) {
                    printDashlineSeparator(writer);
                    printLineToFile(writer, "Agui Power Save:   " +
                            (taskClearState == 1 ? "ON" : "OFF") + "\r\n");
                    printLineToFile(writer, "White-list packages:\r\n");
                    String locked_packages_str = Settings.System.getString(
                            getContext().getContentResolver(), "locked_packages");
                    String[] locked_packages_array = null;
                    // The setting holds package names separated by semicolons, so "a;b" prints two
                    // lines; a missing or empty value prints none.
                    if ((locked_packages_str != null) && (locked_packages_str.length() > 0)) {
                        locked_packages_array = locked_packages_str.split(";");
                    }
                    if (locked_packages_array != null) {
                        for (String packageName : locked_packages_array) {
                            printLineToFile(writer, packageName);
                        }
                    }
                }
                printDashlineSeparator(writer);
                WifiManager wifiMgr = (WifiManager) getContext().getSystemService(
                        Context.WIFI_SERVICE);
                printLineToFile(writer, "Wifi: " + (wifiMgr.isWifiEnabled() ? "ON" : "OFF"));
                TelephonyManager telephonyMgr = (TelephonyManager) getContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
                printLineToFile(writer, "Data enabled: " +
                        (telephonyMgr.getDataEnabled() ? "true" : "false"));
                printLineToFile(writer, "Data network type: " +
                        telephonyMgr.getNetworkTypeName());
                SubscriptionManager subscriptionMgr = SubscriptionManager.from(getActivity());
                List<SubscriptionInfo> activeSubInfos =
                        subscriptionMgr.getActiveSubscriptionInfoList();
                // A null list is counted as zero active subscriptions.
                int sim_count = activeSubInfos == null ? 0 : activeSubInfos.size();
                printLineToFile(writer, "\r\nFind " + sim_count + " active sim subscription info");
                if (activeSubInfos != null) {
                    for (SubscriptionInfo subInfo : activeSubInfos) {
                        if (subInfo != null) {
                            // The slot index starts at zero and is printed plus one, so slot 0
                            // appears as "Sim 1".
                            printLineToFile(writer, "-- Sim " + (subInfo.getSimSlotIndex() + 1) +
                                    " , mcc: " + subInfo.getMcc() +
                                    " , mnc: " + subInfo.getMnc() +
                                    " , carrier name: " + subInfo.getCarrierName() +
                                    " , display name: " + subInfo.getDisplayName());
                        }
                    }
                }

                // The setting reads 1 when airplane mode is on; 0 is used when it is unset.
                int airplaneModeOn = Settings.Global.getInt(getContext().getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0);
                printLineToFile(writer, "\r\nAirplane mode: " + (airplaneModeOn == 1 ? "ON" : "OFF"));

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                printLineToFile(writer, "Bluetooth: " +
                        (adapter != null && adapter.isEnabled() ? "ON" : "OFF"));

                // Every location mode other than off is reported as ON.
                int locationMode = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                printLineToFile(writer, "Location mode: " +
                        (locationMode == Settings.Secure.LOCATION_MODE_OFF ? "OFF" : "ON"));

                printLineToFile(writer, "Model: " + Build.MODEL);
                printLineToFile(writer, "Build number: " + Build.DISPLAY);

                printLineToFile(writer, "\r\nProject pull time:");
                // getProjectPullTime returns an empty string when the file it reads does not
                // exist.
                printLineToFile(writer, getProjectPullTime());

                printDashlineSeparator(writer);


            } catch (IOException | PackageManager.NameNotFoundException
                    | RemoteException e) {
                e.printStackTrace();
                return false;
            }finally {
                // This also runs after the early false returns above, so a stopped dump still
                // leaves a closed file with the sections written so far. Closing writer flushes
                // its buffered text to the file; the later close calls find streams that are
                // already closed and have no effect.
                try {
                    if(writer != null) {
                        writer.close();
                    }
                    if(osw != null) {
                        osw.close();
                    }
                    if(fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // True once every section was reached; false above when the dump stopped partway.
            return true;
        }


        /**
         * execute a cmd and save it's output to file.
         * @param writer
         *          write stream
         * @param cmd
         *          cmd to exec.
         */
        private void execAndDump(BufferedWriter writer, String cmd){
            BufferedReader reader = null;
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(cmd);

                reader = new BufferedReader(new
                        InputStreamReader(process.getInputStream()));

                String tmp;
                // A cancelled task stops reading, and the process is destroyed below.
                while (!isCancelled() && (tmp = reader.readLine()) != null) {
                    printLineToFile(writer, tmp);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (process != null) {
                    // The process is destroyed before the reader is closed, which also ends a
                    // command that is still writing.
                    process.destroy();
                }
                try {
                    if(reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Writes CR LF, the dash line and CR LF, adding the dash line's byte length plus four to
         * mBytes. No progress is published here; the next printLineToFile reports the total,
         * including these bytes.
         */
        private void printDashlineSeparator(BufferedWriter writer){
            byte[] dashLineBytes;
            try {
                dashLineBytes = DASH_LINE.getBytes();
                writer.write(NEW_LINE);
                writer.write(DASH_LINE);
                writer.write(NEW_LINE);
                mBytes = mBytes + dashLineBytes.length + mNewLineBytesLength * 2;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends CR LF after content, so text that already ends in CR LF, such as
         * "Batterystats:\r\n", also leaves a blank line. That call adds 13 + 2 + 2 = 17 to mBytes.
         */
        private void printLineToFile(BufferedWriter writer, String content){
            byte[] contentBytes;
            try {
                contentBytes = content.getBytes();
                writer.write(content);
                writer.write(NEW_LINE);
                mBytes = mBytes + contentBytes.length + mNewLineBytesLength;
                // Called on the worker thread; onProgressUpdate receives the value on the UI
                // thread.
                publishProgress(mBytes);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads /etc/time as one joined line and inserts a line break before the first "end". If
         * the text has no "end", insert throws, the exception is caught, and the text as read is
         * returned; a missing file gives an empty string.
         */
        private String getProjectPullTime(){
            File fileTime = new File("/etc/time");
            String time = "";
            if(fileTime.exists()){
                try {
                    time = readFile(fileTime);
                    StringBuffer sbuf = new StringBuffer(time);
                    sbuf.insert(time.indexOf("end"), "\n");
                    time = sbuf.toString();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return time;
        }

        /**
         * Lines are joined with no separator, so a file holding "a" and "b" on two lines gives
         * "ab". A read error is printed and whatever was read before it is returned.
         */
        private String readFile(File file) {
            FileReader fileReader = null;
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder();
            try {
                fileReader = new FileReader(file);
                br = new BufferedReader(fileReader);
                String temp;
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    if(br != null){
                        br.close();
                    }
                    if(fileReader != null){
                        fileReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }
        @Override
        protected void onProgressUpdate(Long... values) {
            if(mProgressDialog != null){
                // values[0] is the latest mBytes total, formatted as a readable size and appended
                // to the working message.
                String size = Formatter.formatFileSize(getContext(), values[0]);
                mProgressDialog.setMessage(getContext().getString(R.string.dialog_msg_working)
                + size);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(TAG, "DumpInfoTask onPostExecute");
            if (mBatteryStatsPreference != null) {
                mBatteryStatsPreference.setEnabled(true);
            }
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // mFile is set whenever storage was mounted; result is false when the dump stopped
            // partway. The scan makes the file visible to apps that browse media storage.
            if(result && mFile != null){
                String path = mFile.getPath();
                Toast.makeText(getContext(),
                        getContext().getString(R.string.toast_save_file_success)
                                + path, Toast.LENGTH_SHORT).show();
                if(mScannerConnection != null){
                    mScannerConnection.connect();
                }
            }


        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "DumpInfoTask onCancelled");
            if (mBatteryStatsPreference != null) {
                mBatteryStatsPreference.setEnabled(true);
            }
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        /**
         * MediaScanner callback, to scan the saved file .
         * when the file is scanned, it will be shown in
         * file management like 'Es file explore',etc.
         */
        private MediaScannerConnection.MediaScannerConnectionClient mScannerConnectionClient =
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        if(mScannerConnection != null && mFile != null){
                            mScannerConnection.scanFile(
                                    mFile.getPath(), null);
                            Log.i(TAG, "scan start: " + mFile.getPath());
                        }
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "on scan complete!");
                        if(mScannerConnection != null){
                            mScannerConnection.disconnect();
                        }
                    }
                };
    }
}
