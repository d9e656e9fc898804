/*
 * Shows two buttons for the device's configuration mode. Enter opens an
 * EditParameterDialogFragment whose paramedittype argument is "sconf", while Exit sends "econf"
 * straight to the activity through the static listener. newInstance stores the message and the
 * listener, and onAttach sets the listener again from the attaching context. Frames entered in the
 * dialog are ignored, since onFrameEntered does nothing.
 */
package com.bravitec.can2btconfiguration.AX141100;

import android.app.Activity;
import android.content.Context;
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

/**
 * This is the fragment that handles configuration mode
 */
public class BTAX141100ConfigMode extends BTBravitecMessageFragment {
    private String TAG = this.getClass().getName();
    public static String econfStr = "econf";
    public static String sconfStr = "sconf";

    /**
     * Selectors for ShowEditParameterDialog; any other value makes it return without showing a
     * dialog.
     */
    private final int ENTER_CONFIGURATION_MODE = 1;
    private final int EXIT_CONFIGURATION_MODE = 2;

    public interface CommandListener {   // The containing activity must implement this interface
        void onCommand(String msg);
    }

    private BTAX141100ConfigModeMessage _btBravitecMessage;

    View _currView;
    Button _bEnterConfigMode;
    Button _bExitConfigMode;
    /**
     * Static and shared by every instance. It must be set through newInstance or onAttach before the exit
     * button is tapped, since the button calls it directly.
     */
    static CommandListener mListener;

    public Bundle dialogArgs;
    public DialogFragment newFragment;

    public static BTAX141100ConfigMode newInstance(BTAX141100ConfigModeMessage msg, Activity listener) {
        BTAX141100ConfigMode btAx141100ConfigModeFragment = new BTAX141100ConfigMode();

        btAx141100ConfigModeFragment.setBTAX141100ConfigModeMsg(msg);
        mListener = (CommandListener) listener;
        return btAx141100ConfigModeFragment;
    }

    public void setBTAX141100ConfigModeMsg(BTAX141100ConfigModeMessage msg) {
        _btBravitecMessage = msg;
    }

    // Android recreates this fragment without newInstance, so the listener is set again from the
    // activity that it is attached to.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (CommandListener) context;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView Fragment");
        _currView = inflater.inflate(R.layout.fragment_ax141100_config_mode, container, false);
        _bEnterConfigMode = _currView.findViewById(R.id.button_sconfig);
        _bExitConfigMode = _currView.findViewById(R.id.button_econfig);
        _bEnterConfigMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowEditParameterDialog(ENTER_CONFIGURATION_MODE);
            }
        });
        // Exit bypasses the dialog and hands econf directly to the activity's onCommand.
        _bExitConfigMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCommand(econfStr);
            }
        });
        return _currView;
    }

    /**
     * Returns a new anonymous BTBravitecMessage that adds nothing of its own.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage() {
        };
    }

    /**
     * Picks the paramedittype for the dialog from option, then shows it through
     * hostFragmentManager under the tag parameter_edit.
     */
    public void ShowEditParameterDialog(int option) {
        // Create an instance of the dialog fragment and show it
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();
        switch (option) {
            case ENTER_CONFIGURATION_MODE: {
                dialogArgs.putCharArray("paramedittype", sconfStr.toCharArray());
                break;
            }
            case EXIT_CONFIGURATION_MODE : {
                dialogArgs.putCharArray("paramedittype", econfStr.toCharArray());
                break;
            }
            default:
                return;
        }
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
    }

    /**
     * Dialog results are not used by this fragment.
     */
    @Override
    public void onFrameEntered(String frameType, String frame) {
        return;
    }
}
