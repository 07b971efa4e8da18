/*
 * Shows and edits where the app's database file lives: a switch turns on a custom folder, and a
 * row opens a folder picker. On a fresh start the widgets and `customFolderString` are loaded from
 * the `database` shared preferences. After recreation the widgets restore themselves and only the
 * folder string comes back from the saved state. A folder chosen in the picker returns through
 * `onDialogClick` and is kept only in memory. `save()` compares it with the stored config,
 * test-opens the database at the new location, then writes the preferences and reopens the
 * provider.
 */
package com.gmail.sikambr.alarmius.database;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gmail.sikambr.alarmius.CustomActivity;
import com.gmail.sikambr.alarmius.Misc;
import com.gmail.sikambr.alarmius.R;
import com.gmail.sikambr.alarmius.Setup;
import com.gmail.sikambr.alib.AppUtils;
import com.gmail.sikambr.alib.CustomDialogFragment;
import com.gmail.sikambr.alib.FolderDialogFragment;
import com.gmail.sikambr.alib.QuickToast;

import java.io.File;

public class DatabaseActivity extends CustomActivity {

    /**
     * When unchecked, `customEnabledChanged` disables the folder row.
     */
    private Switch customEnabledSwitch;
    private LinearLayout customFolderLayout;
    private TextView currentFolderTextView;
    private TextView customFolderTextView;
    /**
     * Folder picked on this screen but not yet saved; null or empty means none. It is not a
     * widget, so it is carried across recreation by `onSaveInstanceState`.
     */
    private String customFolderString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database);

        displayHomeAsUp(R.drawable.action_database);

        this.customEnabledSwitch = (Switch) findViewById(R.id.database_custom_enabled_switch);
        this.customFolderLayout = (LinearLayout) findViewById(R.id.database_custom_folder_layout);

        this.customFolderTextView = (TextView) findViewById(R.id.database_custom_folder_summary);
        this.currentFolderTextView = (TextView) findViewById(R.id.database_current_folder_summary);

        // Fields load only on a fresh start. After recreation the switch and text views restore
        // their own state, and customFolderString comes back from the saved state.
        if (savedInstanceState != null) {
            this.customFolderString = savedInstanceState.getString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER);
        } else {

            String currentDatabaseName = DatabaseProvider.getCurrentDatabaseName(this);
            // Only the folder part is shown. A plain name such as `alarmius.db` has no parent, so
            // this gives null and the "by default" text is shown; `/x/alarmius.db` gives `/x`.
            currentDatabaseName = new File(currentDatabaseName).getParent();
            if (currentDatabaseName == null) {
                currentDatabaseName = getString(R.string.by_default);
            }
            this.currentFolderTextView.setText(currentDatabaseName);

            TextView version = (TextView) findViewById(R.id.database_current_version_summary);
            version.setText(String.valueOf(DatabaseManager.DATABASE_VERSION));

            SharedPreferences prefs = DatabaseManager.getConfig(this);
            this.customEnabledSwitch.setChecked(prefs.getBoolean(DatabaseManager.CONFIG_KEY_CUSTOM_ENABLED, false));
            this.customFolderString = prefs.getString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER, null);
            // In debug builds an empty stored folder is replaced by the debug default, so the row
            // is prefilled.
            if (Setup.isDebug() && TextUtils.isEmpty(this.customFolderString))
                this.customFolderString = DatabaseManager.DEFAULT_DEBUG_FOLDER;
            if (!TextUtils.isEmpty(this.customFolderString)) {
                this.customFolderTextView.setText(this.customFolderString);
            } else {
                this.customFolderTextView.setText(getText(R.string.select_folder));
            }
        }

        this.customFolderLayout.setOnClickListener(new ClickListener());

        this.customEnabledSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The config key is reused as the bundle key read back in `onCreate`.
        outState.putString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER, customFolderString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the switch state to the folder row each time the screen returns. On a fresh
        // start `setChecked` runs before the listener is attached, so nothing else would disable
        // the row.
        customEnabledChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modal_action_bar, menu);
        return true;
    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the picker at the current folder and tags it with the row id as `action`, so
            // `onDialogClick` can recognise its result.
            switch (v.getId()) {
                case R.id.database_custom_folder_layout:
                    FolderDialogFragment folderDialogFragment = new FolderDialogFragment();
                    folderDialogFragment.setListener(DatabaseActivity.this);
                    folderDialogFragment.setActiveFolder(customFolderString);
                    folderDialogFragment.action = R.id.database_custom_folder_layout;
                    folderDialogFragment.show(getFragmentManager());
                    break;
            }
        }
    }

    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            switch (compoundButton.getId()) {
                case R.id.database_custom_enabled_switch:
                    customEnabledChanged();
                    break;
            }
        }
    }

    private void customEnabledChanged() {
        // The folder row is enabled only while the switch is on.
        AppUtils.setEnabledView(customFolderLayout, customEnabledSwitch.isChecked());
    }

    @Override
    public boolean onDialogClick(CustomDialogFragment dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            switch (dialog.action) {
                case R.id.database_custom_folder_layout:
                    if (dialog instanceof FolderDialogFragment) {
                        customFolderString = ((FolderDialogFragment) dialog).getActiveFolder();
                        customFolderTextView.setText(customFolderString);
                        return true;
                    }
                    break;
            }
        }
        return super.onDialogClick(dialog, which);
    }

    @Override
    protected boolean save() {
        SharedPreferences config = DatabaseManager.getConfig(this);
        final boolean newCustomEnabled = customEnabledSwitch.isChecked();
        // Null becomes "", so `equals` below cannot throw and the stored folder is never null.
        final String newCustomFolder = customFolderString == null ? "" : customFolderString;
        // Example: prefs never written and no folder chosen gives false == false, but
        // `"".equals(null)` is false. So `isChanged` is true, and false with "" is written and the
        // database reopened.
        boolean isChanged = config.getBoolean(DatabaseManager.CONFIG_KEY_CUSTOM_ENABLED, false) != newCustomEnabled
                || !newCustomFolder.equals(config.getString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER, null));
        if (isChanged) {
            // Switching the custom location off needs no check, because the default name is used
            // then.
            if (newCustomEnabled) {
                // Enabling without a folder shakes the label, shows a hint and blocks saving.
                if (newCustomFolder.isEmpty()) {
                    Misc.shakeView(this.customFolderTextView);
                    QuickToast.show(this, getText(R.string.select_folder));
                    return false;
                }
                // Creates or opens the database at the new path; on failure an error has already
                // been shown and nothing is written.
                if (!DatabaseManager.checkDatabase(this, newCustomEnabled, newCustomFolder)) {
                    return false;
                }
            }
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean(DatabaseManager.CONFIG_KEY_CUSTOM_ENABLED, newCustomEnabled);
            editor.putString(DatabaseManager.CONFIG_KEY_CUSTOM_FOLDER, newCustomFolder);
            // `commit` writes synchronously, so the new values are stored before the provider is
            // reopened.
            editor.commit();
            DatabaseProvider.reopenDatabase(this);
        }
        return true;
    }

}
