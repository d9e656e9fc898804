/*
 * Names and writes files that hold flash contents received as byte arrays, using either a plain
 * directory or a Storage Access Framework folder. The prompt stores a base name and resets the
 * file counter. The two setters pick the folder: a non-null Uri switches saving to the folder
 * branch, and that branch writes through the DocumentFile, so both setters are needed. Each save
 * adds a zero-padded counter to the base name, then writes the bytes and reports the result in a
 * toast. All of this state is static, so one sequence of names is shared across every caller.
 */
package com.bravitec.can2btconfiguration.FileHandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.bravitec.can2btconfiguration.BTEngine.BravitecBTHandler;
import com.bravitec.can2btconfiguration.BTEngine.MainActivity;
import com.bravitec.can2btconfiguration.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class BravitecFlashContentsStore extends BravitecBTHandler
{
    static String _saveAsTitle = "Save Flash Contents File As:";
    static String _newFlashFileDefaultName = "flash_data";
    /**
     * Any character in this string is rejected by the name field's input filter.
     */
    private static String _invalidCharList = "*&^%$#@!~`.,|/\\";
    private static String _newFlashFileBaseName;
    /**
     * Taken from the root directory on the first plain save and kept for all later saves.
     */
    private static String _newFlashFilePath;
    private static AlertDialog _ADConfigurationName;
    /**
     * Number for the next file name; it only grows until a new name is confirmed.
     */
    private static int _newFlashFileNumber;
    private static String TAG = BravitecFlashContentsStore.class.getSimpleName();
    private static String _fullFileName;
    private static Uri SAFSaveConfigFileUri;
    private static DocumentFile SAFDocumentFilePath;

    static Activity _appActivity;

    /**
     * Here the root directory comes from the app-specific external files directory, and it is set
     * only when the activity has none yet. The dialog only records the chosen name; nothing is
     * written until saveConfigurationFile runs.
     */
    public static void askUserForSaveAsFlashDataName()
    {
        _appActivity = _mainActivity;

        final EditText etConfigName = new EditText(_appActivity);
        etConfigName.setInputType(InputType.TYPE_CLASS_TEXT);
        File configurationDirectory = _mainActivity.getExternalFilesDir(_mainActivity.getString(R.string.can2bt_config_dir));
        if (_mainActivity.getBravitecRootDirectory() == null)
        {
            if (!configurationDirectory.exists())
            {
                if (!configurationDirectory.mkdirs())
                {
                    Toast.makeText(_mainActivity, "Cannot Open Directory at This Time...", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            _mainActivity.setBravitecRootDirectory(configurationDirectory);
        }

        InputFilter inputFilter = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Returning "" drops the inserted text and returning null keeps it. Inserted text
                // that holds any listed character, typed or pasted, is rejected.
                for (int c = start; c < end; c++)
                {
                    // Example: typing "a.b" or pasting it drops the whole insertion because '.' is
                    // listed, while "ab" is kept.
                    if (_invalidCharList.indexOf(source.charAt(c)) >= 0)
                    {
                        Toast.makeText(MainActivity._mainActivity, "Special Characters Not Allowed", Toast.LENGTH_SHORT).show();
                        return("");
                    }
                }
                return(null);
            }
        };
        // The 35-character limit applies after the character check.
        etConfigName.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(35)});
        etConfigName.setText(_newFlashFileDefaultName);
        etConfigName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        etConfigName.setTextSize(18);
        etConfigName.setSelectAllOnFocus(true);
        etConfigName.requestFocus();

        final AlertDialog.Builder builder = new AlertDialog.Builder(_appActivity);
        builder.setTitle(_saveAsTitle).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                //OK Click
                if (!etConfigName.getText().toString().isEmpty())
                {
                    _newFlashFileBaseName = etConfigName.getText().toString();
                    // A new base name starts numbering again at 000.
                    _newFlashFileNumber = 0;
                    _ADConfigurationName.dismiss();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                //Cancel click
                _ADConfigurationName.dismiss();
            }
        }).setView(etConfigName);

        _ADConfigurationName = builder.create();
        _ADConfigurationName.show();
        _ADConfigurationName.setCanceledOnTouchOutside(true);
    }

    /**
     * Uses the public Documents directory, or the data directory when that is unavailable. It
     * leaves the root unset if the directory cannot be made.
     */
    public static void createDirectoryOnStartup()
    {
        if (_mainActivity.getBravitecRootDirectory() == null)
        {
            File configurationDirectory;
            if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) != null)
                configurationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + _mainActivity.getString(R.string.can2bt_config_dir));
            else
                configurationDirectory = new File(Environment.getDataDirectory().getAbsolutePath() + _mainActivity.getString(R.string.can2bt_config_dir));
            if (!configurationDirectory.exists())
            {
                if (!configurationDirectory.mkdirs())
                {
                    Toast.makeText(_mainActivity, "Cannot Open Directory at This Time...", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            _mainActivity.setBravitecRootDirectory(configurationDirectory);
        }
    }

    /**
     * Returns this instance's own field; the static methods here use _mainActivity's accessor
     * instead.
     */
    @Override
    public File getBravitecRootDirectory()
    {
        return(bravitecRootDirectory);
    }

    public void saveConfigurationFile(byte[] flashContents) throws IOException
    {
        // Saving without first confirming a name falls back to the same default as the prompt.
        if (_newFlashFileBaseName == null)
            _newFlashFileBaseName = "flash_data";

        if (_newFlashFilePath == null)
            _newFlashFilePath = bravitecRootDirectory.getPath();

        // A null Uri selects the plain-file branch; any stored Uri selects the DocumentFile
        // branch.
        if (SAFSaveConfigFileUri == null)
        {
            try
            {
                // With base "flash_data" and counter 0 the name is "flash_data_000." plus the
                // extension resource. The format pads to at least three digits, so 7 becomes 007
                // and 1234 stays 1234.
                _fullFileName = _newFlashFileBaseName + String.format(Locale.US, "_%03d.", _newFlashFileNumber) + _mainActivity.getString(R.string.flash_data_file_extension);
                _newFlashFileNumber++;
                String pathName;
                String fileName;
                File flashDataFile = new File(_newFlashFilePath, _fullFileName);
                // Skips names already on disk: if 000 and 001 exist, the loop stops at 002 and
                // leaves the counter at 3.
                while (flashDataFile.exists())
                {
                    _fullFileName = _newFlashFileBaseName + String.format(Locale.US, "_%03d.", _newFlashFileNumber) + _mainActivity.getString(R.string.flash_data_file_extension);
                    flashDataFile = new File(_newFlashFilePath, _fullFileName);
                    _newFlashFileNumber++;
                }

                pathName = _newFlashFilePath;
                fileName = _fullFileName;

                // The counter is already one past the number in the file name.
                String message = "File " + String.format(Locale.US, "%03d", _newFlashFileNumber - 1) + " saved to " + pathName;
                // FileOutputStream creates or truncates the file, and try-with-resources closes it
                // even when write throws.
                try (FileOutputStream fos = new FileOutputStream(flashDataFile))
                {
                    fos.write(flashContents);
                }
                Toast.makeText(_mainActivity, message, Toast.LENGTH_SHORT).show();
                Log.i(TAG, fileName);
            }catch (Exception e)
            {
                // Failures are printed and shown in a toast; the caller gets no exception.
                e.printStackTrace();
                Toast.makeText(_mainActivity, "Flash contents not saved: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {
                // This branch does no existence check and takes one number per save. It relies on
                // createFile, or on findFile with the same name when createFile returns null.
                _fullFileName = _newFlashFileBaseName + String.format(Locale.US, "_%03d.", _newFlashFileNumber) + _mainActivity.getString(R.string.flash_data_file_extension);
                _newFlashFileNumber++;
                DocumentFile childFile = SAFDocumentFilePath.createFile("application/octet-stream", _fullFileName);
                if (childFile == null)
                    childFile = SAFDocumentFilePath.findFile(_fullFileName);
                // Reports the tree's document ID rather than a file system path.
                String message = "File " + String.format(Locale.US, "%03d", _newFlashFileNumber - 1) + " saved to " + DocumentsContract.getTreeDocumentId(SAFSaveConfigFileUri);
                // If both lookups gave null, childFile.getUri throws, and the catch below turns
                // that into a toast.
                try (OutputStream fos = _mainActivity.getContentResolver().openOutputStream(childFile.getUri(), "w"))
                {
                    fos.write(flashContents);
                }
                Toast.makeText(_mainActivity, message, Toast.LENGTH_SHORT).show();
                Log.i(TAG, _fullFileName);
            }catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(_mainActivity, "Flash contents not saved: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * A non-null Uri here sends every later save through the DocumentFile branch.
     */
    public static void setSAFSaveConfigFileUri(Uri SAFSaveFlashContentsFileUri)
    {
        SAFSaveConfigFileUri = SAFSaveFlashContentsFileUri;
    }

    /**
     * Must be set whenever the Uri is set, because the DocumentFile branch creates files in this
     * folder.
     */
    public static void setDocumentFilePath(DocumentFile axFlashFileDocumentPath)
    {
        SAFDocumentFilePath = axFlashFileDocumentPath;
    }
}
