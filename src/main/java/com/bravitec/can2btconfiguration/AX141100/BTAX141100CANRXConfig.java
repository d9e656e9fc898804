/*
 * Shows five buttons for CAN receive settings. Entering or leaving promiscuous mode and reading
 * the filters each send a command string straight to the host activity through the static
 * CommandListener set by newInstance and onAttach. Adding or removing a filter opens
 * EditParameterDialogFragment with the matching string under paramedittype, shown through the base
 * class's hostFragmentManager. No command is sent when the view is created.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;
import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessageFragment;
import com.bravitec.can2btconfiguration.BTEngine.EditParameterDialogFragment;
import com.bravitec.can2btconfiguration.R;

public class BTAX141100CANRXConfig extends BTBravitecMessageFragment {
    /**
     * Android calls this when recreating the fragment, bypassing newInstance, so
     * _btBravitecMessage is then null.
     */
    public BTAX141100CANRXConfig() {
        // Required empty public constructor
    }

    /**
     * Holds the runtime class name and is used as the log tag.
     */
    private String TAG = this.getClass().getName();
    /**
     * Set only by setBTAX141100ConfigMsg; this file never reads it.
     */
    private BTAX141100CANRXConfigMessage _btBravitecMessage;
    View _currView;
    public DialogFragment newFragment;
    Button _bEnterPromiscPin, _bExitPromiscPin, _bAddCANRxFilterPin, _bRemoveCANRXFilterPin,
        _bGetCANRxFiltersPin;
    public Bundle dialogArgs;
    /**
     * Each code is compared alone with ==. ENTER_PROMISC_MODE and EXIT_PROMISC_MODE have dialog
     * branches, but their buttons call the listener directly. GET_CAN_FILTERS has no branch, so
     * passing it shows nothing.
     */
    final private int ENTER_PROMISC_MODE = 1, EXIT_PROMISC_MODE = 2, ADD_CAN_FILTER = 4,
        REMOVE_CAN_FILTER = 8, GET_CAN_FILTERS = 16;

    /**
     * Each string is both the onCommand argument and the dialog's paramedittype value.
     */
    static public String spromiscStr = "spromisc";
    static public String epromiscStr = "epromisc";
    static public String afilterStr = "afilter";
    static public String rfilterStr = "rfilter";
    static public String gfilterStr = "gfilter";

    /**
     * Builds the fragment, stores the message and replaces the shared static listener with the
     * activity; a non-listener activity causes ClassCastException.
     */
    static public BTAX141100CANRXConfig newInstance(BTAX141100CANRXConfigMessage msg,
                                                         Activity activity) {
        BTAX141100CANRXConfig f = new BTAX141100CANRXConfig();
        f.setBTAX141100ConfigMsg(msg);
        mListener = (CommandListener) activity;
        return f;
    }

    public void setBTAX141100ConfigMsg(BTAX141100CANRXConfigMessage m) {
        _btBravitecMessage = m;
    }

    /**
     * Empty override, so entered frames have no effect on this screen.
     */
    @Override
    public void onFrameEntered(String frameID, String frameData) {
    }

    /**
     * Static and shared; the most recent newInstance or onAttach decides which activity gets
     * commands from every instance.
     */
    static CommandListener mListener;

    public interface CommandListener {
        public void onCommand(String command);
    }

    // Android recreates this fragment without newInstance, so the listener is set again from the
    // activity that it is attached to.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host lacks this CommandListener.
        mListener = (CommandListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreate Fragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart Fragment");
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                      @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i(TAG, "onCreateView Fragment");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        _currView = inflater.inflate(R.layout.fragment_ax141100_canrx_config,
                container, false);

        _bEnterPromiscPin = _currView.findViewById(R.id.button_spromisc);
        _bExitPromiscPin = _currView.findViewById(R.id.button_epromisc);
        _bAddCANRxFilterPin = _currView.findViewById(R.id.button_afilter);
        _bRemoveCANRXFilterPin = _currView.findViewById(R.id.button_rfilter);
        _bGetCANRxFiltersPin = _currView.findViewById(R.id.button_gfilter);

        _bEnterPromiscPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Requires mListener, which newInstance and onAttach set.
                mListener.onCommand(spromiscStr);
            }
        });

        _bExitPromiscPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Leaving promiscuous mode takes no parameter, so epromisc is sent at once.
                mListener.onCommand(epromiscStr);
            }
        });

        _bAddCANRxFilterPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Adding or removing a filter needs user input, so both buttons open the dialog.
                ShowEditParameterDialog(ADD_CAN_FILTER);
            }
        });

        _bRemoveCANRXFilterPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(REMOVE_CAN_FILTER);
            }
        });

        _bGetCANRxFiltersPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reading the filters needs no input, so gfilter goes straight to the listener.
                mListener.onCommand(gfilterStr);
            }
        });

        return _currView;
    }

    /**
     * Returns a fresh, empty anonymous BTBravitecMessage on each call, carrying nothing from
     * _btBravitecMessage.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage(){};
    }

    /**
     * Example: REMOVE_CAN_FILTER (8) puts "rfilter" under paramedittype. GET_CAN_FILTERS (16)
     * falls to the else branch and returns before the dialog is shown.
     */
    public void ShowEditParameterDialog(int BTCommand) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();
        if (BTCommand == ENTER_PROMISC_MODE) {
            dialogArgs.putCharArray("paramedittype", spromiscStr.toCharArray());
        }
        else if (BTCommand == EXIT_PROMISC_MODE) {
            dialogArgs.putCharArray("paramedittype", epromiscStr.toCharArray());
        }
        else if (BTCommand == ADD_CAN_FILTER) {
            dialogArgs.putCharArray("paramedittype", afilterStr.toCharArray());
        }
        else if (BTCommand == REMOVE_CAN_FILTER) {
            dialogArgs.putCharArray("paramedittype", rfilterStr.toCharArray());
        }
        else {
            return;
        }

        newFragment.setArguments(dialogArgs);
        // Uses the parameter_edit tag, as the other config screens do.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
