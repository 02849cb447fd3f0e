/*
 * Shows a list of diagnostic groups in an expandable list: info, network, storage, GPS,
 * application and developer log. Each Group holds a name, a code, a status, a message and action
 * buttons, and the adapter turns these into header and child rows. onResume registers a broadcast
 * receiver, starts Diagnostic.autoRefresh and calls updateStatus. Each matching broadcast calls
 * updateStatus again, which pulls progress or the latest result per code, then rebuilds the log
 * and application groups, then redraws and expands failing groups. The options menu reruns tests,
 * clears the cache after confirmation, opens app settings or emails a text report built from the
 * same groups.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.brinorio.CodeError;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.diagnostics.DiagnosticsResult;
import com.brinorio.android.impl.AndroidLog;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.DevLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnosticsActivity extends AppCompatActivity {

    /**
     * Used by the anonymous listeners and the receiver below to log failures to open settings
     * screens or to refresh.
     */
    public static final Logger log = Logger.get("StatusActivity");

    private Group info;
    private Group network;
    private Group storage;
    private Group gps;
    private Group devlog;
    private Group application;
    /**
     * Backs the adapter; onCreate adds the groups in a fixed order (info 0, network 1, storage 2,
     * gps 3, application 4, devlog 5), and updateViews relies on those positions.
     */
    private List<Group> groups = new ArrayList<Group>();
    /**
     * Looked up in onCreate and again in updateViews, so it always refers to the list in the
     * current layout.
     */
    ExpandableListView expandableListView;

    /**
     * Expands a group when its status is 2 (error) and collapses it otherwise, using hard-coded
     * positions 1 to 5 that must stay in step with the add order in onCreate; the info group at
     * position 0 is never expanded or collapsed here.
     */
    private void updateViews() {
    	expandableListView = (ExpandableListView) findViewById(R.id.diagnostics_list);
        adapter.notifyDataSetChanged();

        if (network.status == 2)
            expandableListView.expandGroup(1);
        else
            expandableListView.collapseGroup(1);

        if (storage.status == 2)
            expandableListView.expandGroup(2);
        else
            expandableListView.collapseGroup(2);

        if (gps.status == 2)
            expandableListView.expandGroup(3);
        else
            expandableListView.collapseGroup(3);

        if (application.status == 2)
            expandableListView.expandGroup(4);
        else
            expandableListView.collapseGroup(4);

        if (devlog.status == 2) {
            expandableListView.expandGroup(5);
            // Calls markAllAsRead on the log each time this runs while the log group is in error,
            // not only when the user opens it.
            DevLog.getInstance().markAllAsRead();
        }
        else
            expandableListView.collapseGroup(5);

        // Set after the expand calls, so the new values take effect in the group click listener
        // and in the expander icon drawn by getGroupView. Network is locked only when status is 0
        // and message is null, which updateStatus produces for an ok result with no description;
        // application is locked when updateApplicationErrors found no errors.
        network.allowExpand = network.status != 0 || network.message != null;
        application.allowExpand = application.message != null;
        
    }
    /**
     * Opens the system details screen for this package: on Gingerbread and later through the
     * details action with a "package" URI; on older releases by naming the settings class
     * directly.
     */
    public static void showInstalledAppDetails(Context context) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        String packageName = context.getPackageName();
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else {
            // The extra key holding the package name differs between Froyo and earlier releases.
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        // The only caller here passes this activity, so no new-task flag is needed to start from
        // this context.
        context.startActivity(intent);
    }

    /**
     * For each group with a positive code, shows in-progress text if Diagnostic reports progress,
     * otherwise the latest result. An ok result gives status 0 with its description as the
     * message; a failure gives status 2 with "code. description", e.g. code 3 and description X
     * give "3. X".
     */
    private void updateStatus() {

        for (Group group : groups) {
            // info and devlog have code 0, so they are skipped here and filled by onCreate and
            // updateLogs.
            if (group.code <= 0)
                continue;

            String progress = Diagnostic.getProgress(group.code);
            if (progress != null) {
                group.status = -1;
                group.message = progress;
                continue;
            }

            DiagnosticsResult result = Diagnostic.getLatestResult(group.code);
            // With no result yet, the group keeps its earlier status and message, such as the
            // defaults set in onCreate.
            if (result == null)
                continue;

            String description = result.getDescription(this);

            if (result.isOk()) {
                group.status = 0;
                if (description != null)
                    group.message = description;
                else
                    group.message = null;
            }
            else {
                group.status = 2;
                group.message = result.getCode() + ". " + description;
            }
        }

        // The application group has a positive code, so the loop may have set it, but
        // updateApplicationErrors then overwrites both its status and its message. Both calls must
        // come before updateViews, which reads the statuses they set.
        updateLogs();
        updateApplicationErrors();
        updateViews();
    }

    /**
     * Sets the application group to status 2 with one error message per line when the latest
     * application has errors, e.g. errors A and B give "A\nB\n". No application, or an IOException
     * while loading it, gives status 2 with "Application not loaded".
     */
    private void updateApplicationErrors() {
        String message = "";
        int status = 0;
        Application app;
        try {
            app = Env.getLatestApplication(this);

            if (app == null) {
            	application.message = "Application not loaded";
            	application.status = 2;
                return;
            }
            List<CodeError> errors = app.getAllErrors();

            if (errors.size() > 0) {
                status = 2;
                for (CodeError err : errors)
                    message += err.getMessage() + "\n";
            }
            else {
                // A null message makes updateViews mark the application group as not expandable.
                message = null;
                status = 0;
            }
        } catch (IOException e) {
        	application.message = "Application not loaded";
        	application.status = 2;
            return;
        }

        application.message = message;
        application.status = status;
     }
    /**
     * Builds the log group from the messages returned by getMessages(50), in reversed order, one
     * per line. Status stays -2 (no tick or cross) unless any message has ERROR severity, which
     * makes it 2.
     */
    private void updateLogs() {

        List<DevLog.Message> messages = DevLog.getInstance().getMessages(50);
        Collections.reverse(messages);


        String message = "";
        int status = -2;
        for (DevLog.Message logMessage : messages) {
            message += logMessage.toString() + "\n";
            if (logMessage.getSeverity() == DevLog.Severity.ERROR)
                status = 2;
        }
        // An empty log shows a placeholder string instead of an empty row.
        if (messages.size() == 0)
            message = getString(R.string.empty_parenthesis);

        devlog.message = message;
        devlog.status = status;
    }


    /**
     * Builds every group and the adapter wiring; it runs before onResume, whose updateStatus needs
     * all groups to be non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar_widget);
        setSupportActionBar(toolbar);


        // Code 0 keeps updateStatus away from this group, so its version and server text is set
        // only once here.
        info = new Group(getString(R.string.application_info), 0);
        info.status = -2;
        SharedPreferenceSettings settings = Env.getSettings(this);
        String appVersion = DeviceData.getApplicationVersion(this);
        info.message = getString(R.string.diagnostics_application_details, appVersion, settings.getBaseURL());

        if (Env.getSettings(this).isDevelopmentMode()) {
            info.message += "\n" + getString(R.string.development_indication);
        }


        // The code passed to each Group is what updateStatus gives to Diagnostic to find that
        // group's progress and results.
        network = new Group(getString(R.string.diagnostics_network), 100);
        network.status = 0;
        network.message = "";
        // Network settings are opened through enableData, which has its own fallback screen.
        network.addAction(getString(R.string.diagnostics_network_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableData();
            }
        });

        storage = new Group(getString(R.string.diagnostics_storage), 200);
        storage.message = getString(R.string.ok);
        storage.status = 0;
        storage.addAction(getString(R.string.diagnostics_manage_applications), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure to start the settings screen is logged and shown as a toast
                    // instead of ending the activity.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

                    startActivity(intent);
                } catch (Exception e) {
                    log.warn("Unable to open application management settings", e);
                    toast("Unable to open application management settings");
                }
            }
        });

        gps = new Group(getString(R.string.diagnostics_gps), 300);
        gps.message = getString(R.string.ok);
        gps.status = 0;
        gps.addAction(getString(R.string.diagnostics_location_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(intent);
                } catch (Exception e) {
                    log.warn("Unable to open location settings", e);
                    toast("Unable to open location settings");
                }

            }
        });
        // Starts with no result (-2) until updateApplicationErrors runs from updateStatus.
        application = new Group( "4. Application", 400);
        application.message = "";
        application.status = -2;


        // Code 0 keeps updateStatus from querying Diagnostic for this group; updateLogs fills it
        // instead.
        devlog = new Group(getString(R.string.logs), 0);
        devlog.message = "";
        devlog.status = -2;

        // Clearing refreshes the log group and the list at once rather than waiting for the next
        // broadcast.
        devlog.addAction(getString(R.string.clear), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DevLog.getInstance().clear();
                updateLogs();
                updateViews();
            }
        });


        // The order here fixes the list positions used by updateViews and the order of sections in
        // the emailed report.
        groups.add(info);
        groups.add(network);
        groups.add(storage);
        groups.add(gps);
        groups.add(application);
        groups.add(devlog);

        expandableListView = (ExpandableListView) findViewById(R.id.diagnostics_list);
        expandableListView.setAdapter(adapter);
        // Returning true consumes the click, so a group with allowExpand false cannot be opened or
        // closed by tapping; returning false lets the list toggle it.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Group group = groups.get(groupPosition);
                if (group != null && group.allowExpand) {
                    return false;
                }

                return true;
            }
        });
        // The default indicator is removed because getGroupView draws its own expander icon and
        // hides it for locked groups.
        expandableListView.setGroupIndicator(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts are handled only while the
        // activity is in the foreground.
        Util.safeUnregisterReceiver(this, broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before autoRefresh so that broadcasts caused by the refresh reach this
        // activity; updateStatus then shows the current state without waiting for one.
        registerReceiver(broadcastReceiver, Diagnostic.getBroadcastFilter());
        Diagnostic.autoRefresh(this);
        updateStatus();
    }

    /**
     * Any broadcast matching the diagnostics filter re-reads all groups; exceptions are logged so
     * a failed refresh does not crash the receiver.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateStatus();
            } catch (Exception e) {
                log.error(e);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == 1) {

            builder.setTitle(R.string.clear_cache)
                    .setMessage(R.string.confirm_clear_cache)
                    .setCancelable(true)
                    .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes,
                    clearCacheListener);
            dialog = builder.create();
        }

        return dialog;
    }

    /**
     * Runs only from the Yes button of the clear-cache dialog; No just closes it.
     */
    private final DialogInterface.OnClickListener clearCacheListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DatabaseHelper.purgeCache(DiagnosticsActivity.this);
            // The purge closed the database that the open views' stores use: they close, and the
            // app starts again from its main view.
            ViewCloser.requestRestart(DiagnosticsActivity.this);
            // Temporary sync data is dropped after the purge and before fullSync starts a new
            // sync.
            SyncImplementation.clearTemporaryData();
            Toast.makeText(DiagnosticsActivity.this, "Cache cleared",
                    Toast.LENGTH_LONG).show();
            Env.getSyncInterface(DiagnosticsActivity.this).fullSync();
        }
    };

    /**
     * Results of the rerun arrive later through the broadcast receiver, not from this call.
     */
    private void restartTests() {
        Diagnostic.refreshAll(this);
    }

    /**
     * The re-enroll item is hidden when sign-ups are in use, leaving the other items visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.diagnostics, menu);
        boolean signUps = Env.getSettings(this).getUseSignUps();
        if (signUps) {
            MenuItem item = menu.findItem(R.id.menu_re_enroll);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_restart_tests) {

            restartTests();
        } else if (itemId == R.id.menu_re_enroll) {
            new OptionsMenu(this).scanEnrollmentBarcode();
        } else if (itemId == R.id.menu_clear_cache) {
            showDialog(1);
        } else if (itemId == R.id.menu_application_info) {
            showInstalledAppDetails(this);
        } else if (itemId == R.id.menu_email_diagnostics) {
            emailDiagnostics();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Builds a plain-text report between two marker lines: account and device fields first, then
     * each group's name and current message in list order, then the system log. If the log cannot
     * be read, a single fallback line is written instead.
     */
    private String generateDiagnosticsReport() {
        String report = "";
        SharedPreferenceSettings settings = Env.getSettings(this);
        report += "\n\n\n";
        report += "\nPLEASE DO NOT MODIFY THE TEXT BELOW";
        report += "\n";
        report += "\nApplication: " + settings.getApplicationName();
        report += "\nServer: " + settings.getBaseURL();
        report += "\nAccount: " + settings.getAccountId();
        report += "\nUser ID: " + settings.getEnrollmentId();
        report += "\nUser: " + Env.getUserName(this);
        report += "\nJourney Version: " + DeviceData.getApplicationVersion(this);
        report += "\nPackage Name: " + DeviceData.getPackageName(this);
        report += "\nIMEI: " + DeviceData.getIMEI(this);
        report += "\nIMSI: " + DeviceData.getIMSI(this);
        report += "\nAndroid Version: " + Build.VERSION.RELEASE;
        report += "\nDevice Model: " + Build.BRAND + " - " + Build.MODEL;
        report += "\nFingerprint: " + Build.FINGERPRINT;
        report += "\n";

        // Uses whatever messages the groups hold now, so the report reflects the last refresh
        // rather than running the tests again.
        for (Group group : groups) {
            report += "\n## " + group.name;
            report += "\n" + group.message;
            report += "\n";
        }

        report += "\n# System Logs";
        try {
            report += "\n" + AndroidLog.readLog();
        } catch (IOException e) {
            report += "\nUnable to read logs";
        }

        report += "\n";
        report += "\nPLEASE DO NOT MODIFY THE TEXT ABOVE";
        report += "\n\n\n";
        return report;
    }

    /**
     * Sends the report as the mail body to the support address from resources; the chooser lets
     * the user pick the sending app.
     */
    private void emailDiagnostics() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        String[] to = new String[1];
        
        to[0] = getString(R.string.support_email);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                "Diagnostics Report for " + Env.getUserName(this));
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                generateDiagnosticsReport());
        startActivity(Intent.createChooser(intent,
                getString(R.string.send_report_using)));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * First tries the phone settings screen with the roaming action. A SecurityException falls
     * back to the wireless settings screen, and any other failure, including one from the
     * fallback, is logged and shown as a toast.
     */
    private void enableData() {
        try {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                intent.setClassName("com.android.phone","com.android.phone.Settings");
                startActivity(intent);
            } catch (SecurityException ex) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        } catch (Exception e) {
            toast("Unable open network settings");
            log.warn("Unable to open network settings", e);
        }

    }

    /**
     * One row of the list; actionNames and actionListeners are parallel lists kept the same length
     * by addAction, so index i names and handles the same button.
     */
    private class Group {
        String name;
        // 0 = ok, -1 = in progress, -2 = no result, 2 = error
        int status;
        /**
         * Null means no details; see updateViews for how this affects expanding.
         */
        String message = null;
        List<String> actionNames = new ArrayList<String>();
        List<View.OnClickListener> actionListeners = new ArrayList<View.OnClickListener> ();

        private Group(String name, int code) {
            status = 0;
            this.name = name;
            this.code = code;
        }

        /**
         * A code of 0 or less keeps updateStatus from querying Diagnostic for this group.
         */
        int code;
        /**
         * Only network and application have this recomputed in updateViews; the other groups can
         * always expand.
         */
        boolean allowExpand = true;


        private void addAction(String name, View.OnClickListener listener) {
            actionNames.add(name);
            actionListeners.add(listener);
        }

        int getActionCount() {
            return actionNames.size();
        }
    }

    /**
     * Each group has one status row followed by one row per action button.
     */
    private BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The extra 1 is the status row, e.g. network with one action has two children.
            return groups.get(groupPosition).getActionCount() + 1;
        }

        @Override
        public Group getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int id) {
            return id;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        // Reuses convertView when given. The status switcher shows child 0 only while in progress
        // (-1) and child 1 otherwise. The icon is a tick for status 0, nothing for -1 and -2, and
        // a cross for any other value such as 2.
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Group group = getGroup(groupPosition);

            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.diagnostics_group, parent, false);
            }

            TextView text = (TextView) view.findViewById(R.id.diagnostics_content);
            text.setText(group.name);
            ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.diagnostics_status_switcher);
            ImageView iconView = (ImageView) view.findViewById(R.id.diagnostics_status_icon);
            ImageView expandIconView = ((ImageView) view.findViewById(R.id.diagnostics_expand_icon));

            // Locked groups get no expander icon, matching the click listener that blocks
            // expanding them.
            if (group.allowExpand) {
                if (isExpanded)
                    expandIconView.setImageResource(R.drawable.expander_close_holo_light);
                else
                    expandIconView.setImageResource(R.drawable.expander_open_holo_light);
            }
            else {
                expandIconView.setImageDrawable(null);
            }

            if (group.status == 0) {
                iconView.setImageResource(R.drawable.icon_tick);
                switcher.setDisplayedChild(1);
            }
            else if (group.status == -1) {
                iconView.setImageDrawable(null);
                switcher.setDisplayedChild(0);
            }
            else if (group.status == -2) {
            	iconView.setImageDrawable(null);
                switcher.setDisplayedChild(1);
            }
            else {
                iconView.setImageResource(R.drawable.icon_cross);
                switcher.setDisplayedChild(1);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Two view types: 0 for the status row at position 0 and 1 for action buttons.
            return childPosition == 0 ? 0 : 1;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        // Inflates a new view on every call and does not use convertView.
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Group group = getGroup(groupPosition);

            View view;
            if (childPosition == 0) {
                view = getLayoutInflater().inflate(R.layout.diagnostics_status, parent, false);
                TextView text = (TextView) view.findViewById(R.id.diagnostics_content);
                text.setText(group.message);
            }
            else {
                // Child positions are shifted by the status row, e.g. childPosition 2 shows the
                // second action.
                int actionPosition = childPosition - 1;

                view = getLayoutInflater().inflate(R.layout.diagnostics_action, parent, false);
                Button button = (Button) view.findViewById(R.id.diagnostics_button);
                button.setText(group.actionNames.get(actionPosition));
                button.setOnClickListener(group.actionListeners.get(actionPosition));
            }

            return view;
        }

    };
}
