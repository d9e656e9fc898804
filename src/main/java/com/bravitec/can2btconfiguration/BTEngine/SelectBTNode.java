package com.bravitec.can2btconfiguration.BTEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravitec.can2btconfiguration.R;

import java.util.ArrayList;

/**
 * Dialog listing discovered Bluetooth nodes. The list, adapter and progress bar are static so scan
 * code can update them through addBTNode without an instance.
 */
public class SelectBTNode extends DialogFragment {
    //Variables for Bluetooth Node scan
    static ProgressBar loadingBTNodes;
    NoticeDialogListener mListener;

    /**
     * Shared by all instances and kept after dismissal, so nodes found while the dialog is closed
     * appear when it reopens.
     */
    static ArrayList<String> listBTNodes = new ArrayList<String>();
    static ArrayAdapter<String> adapter;

    private AlertDialog _AlertFloatDialog = null;

    public SelectBTNode() {
    }

    public interface NoticeDialogListener {
        void onDialogItemClick(DialogFragment dialog, String strBTNode);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The host activity must implement NoticeDialogListener. Otherwise attach fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ListView BTNodeDialogView;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_bt_node_dialog, null);
        // Initialization
        TextView headerBar = dialogView.findViewById(R.id.textView_btlist_header);
        BTNodeDialogView = dialogView.findViewById(R.id.listView_available_bt_devices);
        loadingBTNodes = dialogView.findViewById(R.id.progressbar_btlist_header);
        // A new adapter over the same static list replaces the static reference, so addBTNode
        // notifies the one currently shown.
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listBTNodes);
        BTNodeDialogView.setAdapter(adapter);

        Log.i("ContentValues", "onCreateDialog SelectBTNode");

        // The tag "list_of_devices" keeps the existing list and hides the progress bar. Any other
        // tag clears the list for a new scan.
        if("list_of_devices".equals(getTag()))
            ScanningComplete();
        else
            ScanningCommence();

        BTNodeDialogView.setOnItemClickListener
        (new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                String selectedFromList;

                // Falls back to a placeholder entry if the list is null.
                if (listBTNodes != null)
                    selectedFromList = (listBTNodes.get(i));
                else
                    selectedFromList = "empty 00:00:00:00:00:00";

                Toast.makeText(dialogView.getContext(), selectedFromList + "\nselected...", Toast.LENGTH_LONG).show();

                //Initial loading viewer
                LoadingConnection();

                //Notify the host activity of the selected BT node
                mListener.onDialogItemClick(SelectBTNode.this, selectedFromList);
                //Release dialog -- adapted to data when dialog opens once again
                getDialog().cancel();
                dismiss();
            }
        });

        builder.setView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Send the negative button event back to the host activity
                        mListener.onDialogNegativeClick(SelectBTNode.this);
                        getDialog().cancel();
                    }
                });

        _AlertFloatDialog = builder.create();
        _AlertFloatDialog.show();
        // Touches outside the dialog do not close it, so the user picks a node or presses Cancel.
        _AlertFloatDialog.setCanceledOnTouchOutside(false);
        // Create the AlertDialog object and return it
        return _AlertFloatDialog;
    }

    //Used to add a new BTNode when scan occurs outside of onCreateView
    public static void addBTNode(String str)
    {
        listBTNodes.add(str);

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Empties the shared list. Any adapter is not notified here.
     */
    public static void ScanningCommence()
    {
        listBTNodes.clear();
    }

    /**
     * Needs loadingBTNodes from onCreateDialog. Before that it is null and this throws
     * NullPointerException.
     */
    public static void ScanningComplete()
    {
        loadingBTNodes.setVisibility(View.INVISIBLE);
    }

    private void LoadingConnection()
    {
        loadingBTNodes.setVisibility(View.VISIBLE);
    }
}
