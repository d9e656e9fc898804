/*
 * Shows the files in the app's configuration directory in a dialog, and lets the user share a file
 * with a tap or delete it with a long press. newInstance must run first: it makes sure the
 * activity has a root directory, creating one if needed, and stores the operation and context in
 * static fields that the dialog code reads later. onCreateDialog clears the activity's selected
 * file, fills the list, and wires two handlers. A tap stores the chosen File on the activity
 * before asking it to share. A long press hides the list behind a delete prompt and shows the list
 * again afterwards.
 */
package com.bravitec.can2btconfiguration.FileHandling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bravitec.can2btconfiguration.BTEngine.BravitecBTHandler;
import com.bravitec.can2btconfiguration.BTEngine.MainActivity;
import com.bravitec.can2btconfiguration.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AxioReadDirectoryFragment extends DialogFragment
{
    /**
     * These static fields are set by newInstance and shared by every instance, so the most recent
     * call decides the operation and context for any open dialog.
     */
    static MainActivity topLevelActivity;
    private static int _operation;
    private ListView configFileListView;
    /**
     * Holds bare file names, not paths; the adapter wraps this same list, so a row position is
     * also an index into it.
     */
    private List<String> configFileList = new ArrayList<String>();
    private AlertDialog _alertDialog;
    private static Context _context;

    /**
     * Returns null when the directory cannot be created, so callers must check for null. An
     * existing root directory on the activity is kept as it is.
     */
    public static AxioReadDirectoryFragment newInstance(int operation, Context context)
    {
        topLevelActivity = BravitecBTHandler._mainActivity;
        if (topLevelActivity.getBravitecRootDirectory() == null)
        {
            File configurationDirectory;
            // Falls back to the device data directory when external storage gives no directory.
            if (Environment.getExternalStorageDirectory() != null)
                configurationDirectory = new File(Environment.getExternalStorageDirectory() + topLevelActivity.getString(R.string.can2bt_config_dir));
            else
                configurationDirectory = new File(Environment.getDataDirectory().getAbsolutePath() + topLevelActivity.getString(R.string.can2bt_config_dir));
            if (!configurationDirectory.exists()) {
                if (!configurationDirectory.mkdirs()) {
                    Toast.makeText(topLevelActivity, "Cannot Open File at This Time...", Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
            topLevelActivity.setBravitecRootDirectory(configurationDirectory);
        }

        _operation = operation;
        _context = context;
        return (new AxioReadDirectoryFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dirDialog = new Dialog(getActivity());
        dirDialog.setContentView(R.layout.read_axdir_files);
        dirDialog.setCanceledOnTouchOutside(true);
        dirDialog.setCancelable(true);

        // Clears any earlier selection, so a file is selected only after a row is tapped.
        topLevelActivity.setBravitecConfigFile(null);

        configFileListView = dirDialog.findViewById(R.id.axFileList);
        // The list is filled before the handlers are attached, because both handlers index
        // configFileList by position.
        displayBravitecConfigFiles();

        configFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Builds the full path by joining the root directory, a separator and the tapped
                // name.
                topLevelActivity.setBravitecConfigFile(new File(topLevelActivity.getBravitecRootDirectory() + File.separator + configFileList.get(position)));
                MainActivity activity = (MainActivity) getActivity();
                // Only OPERATION_SHARE shares the file. Any other value just shows a toast.
                if (_operation == MainActivity.OPERATION_SHARE)
                    activity.shareConfigurationFile();
                else
                    Toast.makeText(_context, "File reading not supported", Toast.LENGTH_SHORT).show();
                // Runs after either branch, so a tap always closes the list.
                AxioReadDirectoryFragment.this.dismiss();
            }
        });

        configFileListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // hide keeps the list dialog alive, so each button handler below can show it
                // again.
                dirDialog.hide();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete File: " + configFileList.get(position) + "?").setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                        // The result of delete is ignored; the list is rebuilt from the disk, so a
                        // failed delete leaves the name visible.
                        new File(topLevelActivity.getBravitecRootDirectory() + File.separator +configFileList.get(position)).delete();
                        displayBravitecConfigFiles();
                        dirDialog.show();
                        if (_alertDialog != null)
                            _alertDialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                        //Cancel click
                        displayBravitecConfigFiles();
                        dirDialog.show();
                        if (_alertDialog != null)
                            _alertDialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Closed by back or a touch outside: the list comes back as after Cancel.
                        dirDialog.show();
                    }
                });
                _alertDialog = builder.create();
                _alertDialog.show();
                _alertDialog.setCanceledOnTouchOutside(true);
                // Returning true consumes the long press, so the tap handler does not also run for
                // the same touch.
                return true;
            }
        });

        return(dirDialog);
    }

    /**
     * Rebuilds the names from the directory and attaches a fresh adapter each time.
     */
    protected void displayBravitecConfigFiles()
    {
        File[] configFiles;

        // With no root directory the toast is shown and the list keeps its old contents.
        if (topLevelActivity.getBravitecRootDirectory() == null)
        {
            Toast.makeText(_context, "Permission to Storage was Denied...", Toast.LENGTH_SHORT).show();
            return;
        }

        configFiles = topLevelActivity.getBravitecRootDirectory().listFiles();
        // listFiles gives null when the folder can't be read, or is a plain file: the list is empty.
        if (configFiles == null)
            configFiles = new File[0];
        // Clearing first stops repeated refreshes from listing the same names twice.
        configFileList.clear();
        for (File configFile : configFiles)
            configFileList.add(configFile.getName());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_selectable_list_item, configFileList);
        configFileListView.setAdapter(adapter);
    }
}
