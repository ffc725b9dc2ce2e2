/*
 * Builds a dialog with a path field, a folder label and a file list. Clicking a folder row lists
 * that folder in place. Clicking a file row, or pressing OK with a non-blank typed path, passes
 * the path to the listener through select, which then closes the dialog. showFolder fills the
 * entries list and the adapter's rows together, so a row's position indexes the File it shows.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velderex.receiver.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lets the user pick a subtitle: browse local folders for .srt files, or type a path or URL. The
 * listener gets the choice; closing the dialog in any way reports onDismiss.
 */
public class SubtitleDialog extends DialogFragment {

    public interface SubtitleListener {
        void onSubtitleSelected(String path);

        void onDismiss();
    }

    private SubtitleListener listener;
    private File folder;
    /**
     * Files behind the list rows, in the same order as the adapter's names; onItemClick relies on
     * that pairing.
     */
    private final ArrayList<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private TextView folderView;

    public void setSubtitleListener(SubtitleListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.subtitle_dialog, null);
        final EditText pathView = (EditText) view.findViewById(R.id.subtitle_path);
        folderView = (TextView) view.findViewById(R.id.subtitle_folder);
        ListView listView = (ListView) view.findViewById(R.id.subtitle_files);
        adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory()) {
                    showFolder(f);
                } else {
                    select(f.getAbsolutePath());
                }
            }
        });
        // Only the first build starts at external storage; a later build by the same fragment
        // reopens the last folder browsed.
        if (folder == null)
            folder = Environment.getExternalStorageDirectory();
        showFolder(folder);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.subtitle_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String path = pathView.getText().toString().trim();
                        // A blank or whitespace-only entry selects nothing, yet the dialog still
                        // closes and onDismiss is reported.
                        if (!TextUtils.isEmpty(path))
                            select(path);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void select(String path) {
        if (listener != null)
            listener.onSubtitleSelected(path);
        // The listener hears of the choice before the dismissal, so within select
        // onSubtitleSelected comes before the onDismiss that closing triggers.
        if (getDialog() != null && getDialog().isShowing())
            dismiss();
    }

    /**
     * Lists the sub-folders and .srt files of a folder; the first row goes up, if there is a parent.
     */
    private void showFolder(File dir) {
        folder = dir;
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        // The parent row comes first and only when the parent is readable; at the root
        // getParentFile is null and no ".." row appears.
        File parent = dir.getParentFile();
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            names.add("..");
        }
        // listFiles gives null for a folder that cannot be read; the list then holds only the ".."
        // row, if any.
        File[] files = dir.listFiles();
        if (files != null) {
            // Two passes over the sorted array put the sub-folders (with a trailing "/") before
            // the .srt files; the first pass skips hidden entries.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isHidden())
                    continue;
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                // The extension test lowercases in Locale.US, so "Movie.SRT" matches too.
                if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".srt")) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }
        // The none text appears only when there is no parent row and nothing was listed; otherwise
        // the label shows the folder's absolute path.
        folderView.setText(names.isEmpty() ? getString(R.string.subtitle_dialog_none) : dir.getAbsolutePath());
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismiss();
    }
}
