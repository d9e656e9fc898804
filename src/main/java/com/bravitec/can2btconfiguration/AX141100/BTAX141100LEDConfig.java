/*
 * Shows the LED settings screen, where both buttons open an EditParameterDialogFragment whose
 * paramedittype argument is LEDmode or LEDstate, leaving the dialog to collect the value.
 * newInstance stores the host activity in a static listener, and onAttach stores it again. The
 * activity must therefore implement this class's CommandListener, and all instances share the last
 * one set.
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

public class BTAX141100LEDConfig extends BTBravitecMessageFragment {

    public interface CommandListener {
        void onCommand(String commandStr);
    }

    /**
     * Static, so setting it from any instance replaces it for all; it is null until newInstance or
     * onAttach runs.
     */
    static CommandListener mListener;

    private BTAX141100LEDConfigMessage _btBravitecMessage;

    View _currView;

    /**
     * Command words copied as char arrays into the dialog arguments; they keep their mixed case,
     * e.g. LEDmode.
     */
    public static String setLEDModeStr = "LEDmode";
    public static String setLEDStateStr = "LEDstate";

    private String TAG = this.getClass().getName();

    Button _bLEDMode;
    Button _bLEDState;

    /**
     * Selectors for ShowEditParameterDialog, compared with == only.
     */
    private final int SET_LED_MODE = 1;
    private final int SET_LED_STATE = 2;

    public DialogFragment newFragment;
    public Bundle dialogArgs;

    /**
     * Throws ClassCastException if hostActivity does not implement this class's CommandListener.
     */
    public static BTAX141100LEDConfig newInstance(BTAX141100LEDConfigMessage axiomMessage, Activity hostActivity) {
        BTAX141100LEDConfig fragment = new BTAX141100LEDConfig();
        fragment.setBTAX141100LEDMsg(axiomMessage);
        mListener = (BTAX141100LEDConfig.CommandListener)hostActivity;

        return fragment;
    }

    public void setBTAX141100LEDMsg(BTAX141100LEDConfigMessage axiomMessage) {
        _btBravitecMessage = axiomMessage;
    }

    /**
     * This screen does not react to incoming frames.
     */
    @Override
    public void onFrameEntered(String msgtype, String msgID) {}

    /**
     * Builds a new, empty anonymous message on every call.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage() {
        };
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

        // Inflate the layout for this fragment
        _currView = inflater.inflate(R.layout.fragment_ax141100_led_config, container, false);

        // These ids must exist in the LED layout; otherwise the lookup returns null and setting
        // the listener throws.
        _bLEDMode = _currView.findViewById(R.id.button_ledmode);
        _bLEDState = _currView.findViewById(R.id.button_ledstate);

        _bLEDMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(SET_LED_MODE);
            }
        });
        _bLEDState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(SET_LED_STATE);
            }
        });

        return _currView;
    }

    /**
     * Example: SET_LED_STATE (2) fails the first test and stores the characters of LEDstate under
     * paramedittype, then shows the dialog tagged parameter_edit. Values other than 1 and 2 return
     * early, although newFragment and dialogArgs have already been replaced with new objects.
     */
    public void ShowEditParameterDialog(int type) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (type == SET_LED_MODE) {
            dialogArgs.putCharArray("paramedittype", setLEDModeStr.toCharArray());
        }
        else if (type == SET_LED_STATE) {
            dialogArgs.putCharArray("paramedittype", setLEDStateStr.toCharArray());
        }
        else {
            return;
        }
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
