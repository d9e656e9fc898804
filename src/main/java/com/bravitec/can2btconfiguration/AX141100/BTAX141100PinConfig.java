/*
 * Shows three buttons for the pairing, configuration and remote pairing pins. Each tap passes a
 * setting code to ShowEditParameterDialog, which turns it into a name and opens an
 * EditParameterDialogFragment. Create the fragment through newInstance, which stores the given
 * message. Buttons exist only after onCreateView has run, and the inherited hostFragmentManager
 * must be set before any tap, because the dialog is shown through it. Incoming frames are ignored,
 * and writeMessage returns an empty message.
 */
package com.bravitec.can2btconfiguration.AX141100;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;
import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessageFragment;
import com.bravitec.can2btconfiguration.BTEngine.EditParameterDialogFragment;
import com.bravitec.can2btconfiguration.R;

public class BTAX141100PinConfig extends BTBravitecMessageFragment {
    private String TAG = this.getClass().getName();
    private BTAX141100PinConfigMessage _btBravitecMessage;

    Button _bPairingPin, _bConfigurationPin, _bRemotePairingPin;

    /**
     * Names passed to the dialog as char arrays under the key paramedittype, one per pin button;
     * being public static, they are shared by every instance and can be reassigned from outside.
     */
    public static String ppinStr = "ppin";
    public static String cpinStr = "cpin";
    public static String rpinStr = "rpin";

    /**
     * Codes passed from the button listeners to ShowEditParameterDialog; only these three values
     * open a dialog.
     */
    private final int PPIN_CODE_SETTING = 1;
    private final int CPIN_CODE_SETTING = 2;
    private final int RPIN_CODE_SETTING = 4;

    public DialogFragment newFragment;
    public Bundle dialogArgs;
    // Fragment generated View
    View _currView;

    /**
     * Use this rather than the no-argument constructor so the message is set; when Android
     * recreates the fragment it calls only the constructor, leaving _btBravitecMessage null.
     */
    public static BTAX141100PinConfig newInstance(BTAX141100PinConfigMessage btBravitecMessage)
    {
        BTAX141100PinConfig fragment = new BTAX141100PinConfig();
        fragment.setBTAX141100ConfigMsg(btBravitecMessage);
        return fragment;
    }

    public void setBTAX141100ConfigMsg(BTAX141100PinConfigMessage btBravitecMessage) {
        this._btBravitecMessage = btBravitecMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate Fragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart Fragment");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup layoutViewGroup, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView Fragment");
        // Inflate the layout for this fragment
        _currView = inflater.inflate(R.layout.fragment_ax141100_pin_config, layoutViewGroup, false);
        // These ids must exist in fragment_ax141100_pin_config, otherwise findViewById returns
        // null and setting the listeners below throws.
        _bPairingPin = _currView.findViewById(R.id.button_ppin);
        _bConfigurationPin = _currView.findViewById(R.id.button_cpin);
        _bRemotePairingPin = _currView.findViewById(R.id.button_rpin);

        _bPairingPin.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowEditParameterDialog(PPIN_CODE_SETTING);
                    }
                });

        _bConfigurationPin.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowEditParameterDialog(CPIN_CODE_SETTING);
                    }
                });

        _bRemotePairingPin.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowEditParameterDialog(RPIN_CODE_SETTING);
                    }
                });

        return _currView;
    }

    /**
     * This screen does not use frames from the device, so the abstract hook from
     * BTBravitecMessageFragment is left empty.
     */
    @Override
    public void onFrameEntered(String strFrameID, String strFrame)
    {
    }

    /**
     * Returns a new anonymous message with no content.
     */
    public BTBravitecMessage writeMessage()
    {
        return new BTBravitecMessage()
        {
        };
    }

    /**
     * Builds a fresh dialog and argument bundle on each call, replacing the public fields
     * newFragment and dialogArgs. For example, code 2 puts the chars of cpin under paramedittype,
     * while code 3 matches no branch and returns before setArguments, so nothing is shown.
     */
    public void ShowEditParameterDialog(int iParameterType)
    {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (iParameterType == PPIN_CODE_SETTING)
        {
            dialogArgs.putCharArray("paramedittype", ppinStr.toCharArray());
        }
        else if (iParameterType == CPIN_CODE_SETTING)
        {
            dialogArgs.putCharArray("paramedittype", cpinStr.toCharArray());
        }
        else if (iParameterType == RPIN_CODE_SETTING)
        {
            dialogArgs.putCharArray("paramedittype", rpinStr.toCharArray());
        }
        else
            return;
        newFragment.setArguments(dialogArgs);
        // hostFragmentManager is inherited from BTBravitecMessageFragment and is never assigned in
        // this class, so the host must set it before a button is tapped; the tag parameter_edit is
        // also used by the RTC screen.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
