package com.bravitec.can2btconfiguration.BTEngine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bravitec.can2btconfiguration.AX141100.BTAX141100CANScope;
import com.bravitec.can2btconfiguration.R;

/**
 * Asks for the value of the command named by the "paramedittype" argument and hands it to the
 * host activity. For BTAX141100CANScope.frameEditStr it is the CAN frame editor instead, pre-filled
 * from "canidtypevalue", "canidvalue", "canlenvalue" and "candatavalue" when they are given.
 */
public class EditParameterDialogFragment extends DialogFragment {
    NoticeDialogListener mListener;

    public EditParameterDialogFragment() {
    }

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, String selectedOptions, String valueEntered);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * The host activity must implement NoticeDialogListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (NoticeDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String command = getArgument("paramedittype");
        final boolean frameEdit = command.equals(BTAX141100CANScope.frameEditStr);
        final CheckBox cbExtendedID = new CheckBox(getActivity());
        final EditText etValue = new EditText(getActivity());
        final EditText etFrameLength = new EditText(getActivity());
        final EditText etFrameData = new EditText(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Values separated by spaces (stime, LEDstate, afwdpgn, pollpgn) pass as typed.
        etValue.setInputType(InputType.TYPE_CLASS_TEXT);
        if (frameEdit) {
            // The frame goes on as "<id> <len> <data>", the data bytes in one token.
            cbExtendedID.setText(R.string.extended_can_id);
            cbExtendedID.setChecked(getArgument("canidtypevalue").equals(BTAX141100CANScope.extFrameEditStr));
            etValue.setHint(R.string.can_id_hint);
            etValue.setText(getArgument("canidvalue"));
            etFrameLength.setHint(R.string.can_length_hint);
            etFrameLength.setInputType(InputType.TYPE_CLASS_NUMBER);
            etFrameLength.setText(getArgument("canlenvalue"));
            etFrameData.setHint(R.string.can_data_hint);
            etFrameData.setText(getArgument("candatavalue"));
            layout.addView(cbExtendedID);
            layout.addView(etValue);
            layout.addView(etFrameLength);
            layout.addView(etFrameData);
        }
        else {
            layout.addView(etValue);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(command).setView(layout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (frameEdit) {
                            String frameType = cbExtendedID.isChecked() ? BTAX141100CANScope.extFrameEditStr : BTAX141100CANScope.stdFrameEditStr;
                            mListener.onDialogPositiveClick(EditParameterDialogFragment.this, frameType,
                                    etValue.getText() + " " + etFrameLength.getText() + " " + etFrameData.getText());
                        }
                        else {
                            mListener.onDialogPositiveClick(EditParameterDialogFragment.this, command, etValue.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogNegativeClick(EditParameterDialogFragment.this);
                    }
                });
        return builder.create();
    }

    /**
     * Returns the char array argument under key as a String, or "" when it is absent.
     */
    private String getArgument(String key) {
        char[] value = requireArguments().getCharArray(key);
        return (value == null) ? "" : new String(value);
    }
}
