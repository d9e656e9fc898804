/*
 * Checks the file features behind the options buttons. These are choosing a save folder and file
 * name, sharing several picked files, and the saved-files list that a long press on fabShare
 * opens, where a file is shared or deleted. The tests play the system's part by passing results to
 * the activity with receiveResult, then reading the next intent it started. The helper chosen
 * unwraps the chooser that sharing starts. savedFilesList finds the list inside the dialog
 * fragment tagged axio_dir_files.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.bravitec.can2btconfiguration.R;
import com.bravitec.can2btconfiguration.stubs.AX141100Unit;
import com.bravitec.can2btconfiguration.stubs.LocalDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** Save folder, share files, and the saved files list. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /** The intent a chooser that the app started offers. */
    static Intent chosen(MainActivity main) {
        // The share intent must come wrapped in a chooser, with the real intent in EXTRA_INTENT;
        // this fails if the next started activity is anything else.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Long-presses fabShare and returns the list of saved files that it opens. */
    static ListView savedFilesList(MainActivity main) {
        App.click(main, R.id.fabOptions);
        main.findViewById(R.id.fabShare).performLongClick();
        // Idling lets the fragment transaction that shows the dialog run, so findFragmentByTag can
        // find it.
        App.idle();
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("axio_dir_files")).getDialog().findViewById(R.id.axFileList);
    }

    @Test
    public void pickedFolderAndNameTakeTheNextDump() throws Exception {
        MainActivity main = App.launch();
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabSave);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The folder is a real directory under the app's files dir that LocalDocumentsProvider
        // turns into a tree URI, so the test can look inside it afterwards.
        File folder = new File(main.getFilesDir(), "picked");
        assertTrue(folder.mkdirs());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.pickTree(folder)));
        App.idle();
        // The name dialog that follows the folder choice has an EditText as its view, and what is
        // typed becomes the file name's prefix, as engine_000.bin shows.
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("engine");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();

        // A unit connects only after the choice, so folder and name must still apply at the first
        // flash dump.
        AX141100Unit unit = App.connect(main, "00:80:25:41:11:00");
        App.showPage(main, R.id.ax141100FlashConfig);
        App.send(main, unit, R.id.button_dflash, "0");
        // The unit sends 22 chunks of 96 bytes, so a whole dump is 22 × 96 = 2112 bytes.
        assertEquals(2112, new File(folder, "engine_000.bin").length());
        // Once a folder was picked, the default folder and file name are not used.
        assertFalse(new File(main.getBravitecRootDirectory(), "flash_data_000.bin").exists());
    }

    @Test
    public void pickedFilesGoToAShareChooser() throws Exception {
        MainActivity main = App.launch();
        App.click(main, R.id.fabOptions);
        App.click(main, R.id.fabShare);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The GET_CONTENT intent is wrapped in the intent started for result, so it is read from
        // EXTRA_INTENT.
        Intent getContent = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri first = Uri.parse("content://documents/flash_data_000.bin");
        Uri second = Uri.parse("content://documents/flash_data_001.bin");
        // Several picked files come back in the result's ClipData, not in its data URI, and both
        // must reach the share intent in the order picked.
        ClipData picked = ClipData.newRawUri("files", first);
        picked.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, result);
        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(first, second), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savedFilesListSharesOrDeletesAFile() throws Exception {
        MainActivity main = App.launch();
        File folder = main.getBravitecRootDirectory();
        assertTrue(new File(folder, "flash_data_000.bin").createNewFile());
        assertTrue(new File(folder, "flash_data_001.bin").createNewFile());
        ListView files = savedFilesList(main);
        // Compared as sets, because the test does not fix the list's order.
        assertEquals(new HashSet<>(Arrays.asList("flash_data_000.bin", "flash_data_001.bin")),
                new HashSet<>(Arrays.asList(files.getAdapter().getItem(0), files.getAdapter().getItem(1))));

        // The name at index 0 is kept before deleting, since the adapter's items shift afterwards.
        String deleted = (String) files.getAdapter().getItem(0);
        // A long press asks for confirmation, and the positive button deletes the file and drops
        // it from the adapter, leaving 1 of 2.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(new File(folder, deleted).exists());
        assertEquals(1, files.getAdapter().getCount());

        String kept = (String) files.getAdapter().getItem(0);
        // A plain click on the item left shares that one file with ACTION_SEND.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.getPath().endsWith(File.separator + kept));
        // What the chosen app is given to read: a content URI, with the right to read it.
        assertEquals("content", shared.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI through the content resolver shows that a provider really serves it.
        main.getContentResolver().openInputStream(shared).close();
    }

    @Test
    public void savedFilesListOpensEmptyWhenTheFolderCannotBeListed() throws Exception {
        MainActivity main = App.launch();
        File folder = main.getBravitecRootDirectory();
        // A plain file now stands at the folder's path.
        assertTrue(folder.delete() && folder.createNewFile());
        ListView files = savedFilesList(main);
        assertEquals(0, files.getAdapter().getCount());
    }
}
