/*
 * Directory picker whose current folder is stored in the arguments bundle under SAVED_FOLDER. The
 * list holds the sorted subdirectory names, headed by ".." unless the folder is the root. A tap
 * resolves the new path and stores it; updateFolders then canonicalizes it, falls back to external
 * storage when the folder is missing or not a directory, sets the dialog title and refills the
 * list. The chosen folder is read with getActiveFolder after OK reaches the listener.
 */
package com.gmail.sikambr.alib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderDialogFragment extends CustomDialogFragment {
    private static final String PARENT_FOLDER = "..";
    private static final String SAVED_FOLDER = "folderDialog:folder";
    private static final String ROOT_FOLDER = File.separator;
    private ArrayAdapter<String> subfolderAdapter;
    private final List<String> subfolderList = new ArrayList<>();
    private boolean fullScreenFlag = false; // full-screen layout not yet applied

    public FolderDialogFragment() {
        super();
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        // The adapter wraps subfolderList itself, so updateFolders edits the list in place and
        // then calls notifyDataSetChanged.
        subfolderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, subfolderList);
        builder.setSingleChoiceItems(subfolderAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                String folder = listView.getAdapter().getItem(which).toString();
                if (PARENT_FOLDER.equals(folder)) {
                    // getParent returns null for the root, so ROOT_FOLDER is used instead.
                    folder = new File(getActiveFolder()).getParent();
                    if (TextUtils.isEmpty(folder)) folder = ROOT_FOLDER;
                } else {
                    // e.g. active "/storage" and item "emulated" give "/storage/emulated".
                    folder = new File(getActiveFolder(), folder).getPath();
                }
                setActiveFolder(folder);
                updateFolders();
                // Scrolls the refreshed list back to the top.
                if (subfolderList.size() > 0) listView.setSelection(0);
            }
        });
        Dialog result = builder.create();
        // getDialog is not set yet inside onCreateDialog, so the new dialog is passed in to
        // receive the title.
        updateFolders(result);
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        setFullScreen();
    }

    private void setFullScreen() {
        if (fullScreenFlag) return;
        fullScreenFlag = true;
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            View listView = alertDialog.getListView();
            if (listView == null) return;
            ViewParent parent = listView.getParent();
            // Only LinearLayout ancestors are stretched; the walk stops at the first parent of
            // another type.
            while (parent instanceof LinearLayout) {
                listView = (View)parent;
                ViewGroup.LayoutParams lp = listView.getLayoutParams();
                if (lp != null) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                listView.setLayoutParams(lp);
                parent = listView.getParent();
            }
            setDialogWindowFullScreen();
        }
    }

    private void updateFolders() {
        updateFolders(null);
    }

    private void updateFolders(Dialog dialog) {
        String folder = getActiveFolder();
        // An unset folder falls back to external storage.
        if (TextUtils.isEmpty(folder)) {
            folder = getDefaultFolder();
        } else {
            File f = new File(folder);
            if (!f.exists() || !f.isDirectory()) folder = getDefaultFolder();
        }
        folder = getCanonicalFolder(folder);
        setActiveFolder(folder);
        if (dialog == null) dialog = getDialog();
        if (dialog != null) dialog.setTitle(folder);
        List<String> list = subfolderList;
        if (list != null) {
            list.clear();
            try {
                File folderFile = new File(folder);
                // listFiles returns null for an unreadable folder; the resulting exception is
                // caught and the list stays empty.
                File[] childFiles = folderFile.listFiles();
                for (File file : childFiles) {
                    if (file.isDirectory()) {
                        list.add(file.getName());
                    }
                }
            } catch (Exception e) {
            }
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            // ".." is inserted after sorting so it stays first.
            if (!isRootFolder(folder)) list.add(0, PARENT_FOLDER);
            // Relies on onCreateDialog having already created subfolderAdapter.
            subfolderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An exact string comparison with the path separator, so only a canonical "/" counts as root.
     */
    public boolean isRootFolder(String folder) {
        return ROOT_FOLDER.equals(folder);
    }

    /**
     * If canonicalization throws IOException, the input is returned unchanged.
     */
    public String getCanonicalFolder(String folder) {
        try {
            folder = new File(folder).getCanonicalPath();
        } catch (IOException e) {
        }
        return folder;
    }

    public String getDefaultFolder() {
        return getCanonicalFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public String getActiveFolder() {
        return getArguments().getString(SAVED_FOLDER);
    }

    public void setActiveFolder(String value) {
        getArguments().putString(SAVED_FOLDER, value);
    }

}
