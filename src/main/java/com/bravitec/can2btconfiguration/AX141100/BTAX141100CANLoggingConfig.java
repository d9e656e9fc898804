/*
 * Shows five buttons for data-logging rules: three define a rule by PGN, ID or source address
 * through EditParameterDialogFragment, and two list or erase all rules by sending a command string
 * straight to the host activity. The activity is held as a static CommandListener, set by
 * newInstance and again by onAttach, so all instances share it. ShowEditParameterDialog turns an
 * integer code into the matching string and stores it under paramedittype before showing the
 * dialog with the base class's hostFragmentManager.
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

public class BTAX141100CANLoggingConfig extends BTBravitecMessageFragment {
    /**
     * Recreation by Android goes through here, not newInstance, so _btBravitecMessage stays null
     * afterwards.
     */
    public BTAX141100CANLoggingConfig() {
        // Required empty public constructor
    }

    /**
     * Holds the runtime class name and is used as the log tag.
     */
    private String TAG = this.getClass().getName();
    /**
     * Assigned only by setBTAX141100ConfigMsg and not read anywhere in this file.
     */
    private BTAX141100CANLoggingConfigMessage _btBravitecMessage;
    View _currView;
    public DialogFragment newFragment;
    Button _bLogPGN, _bLogID, _bLogSrcAddr, _bListLoggingRules, _bEraseLoggingRules;
    public Bundle dialogArgs;
    /**
     * Powers of two, though each is compared alone with ==. LIST_ALL_DATALOGGING_RULES and
     * ERASE_ALL_DATALOGGING_RULES have dialog branches, but their buttons send commands directly,
     * so those branches run only when another caller passes those codes.
     */
    final private int DEFINE_PGN_TO_STORE = 1, DEFINE_ID_TO_STORE = 2,
        DEFINE_SRCADDR_TO_STORE = 4, LIST_ALL_DATALOGGING_RULES = 8, ERASE_ALL_DATALOGGING_RULES = 16;

    /**
     * Each string is both the command for onCommand and the paramedittype value for the dialog.
     */
    static public String pgnStr = "lpgn";
    static public String idStr = "lid";
    static public String srcaddrStr = "lsrcaddr";
    static public String rulesStr = "lrules";
    static public String eraseStr = "erules";

    /**
     * Creates the fragment, stores the message and overwrites the shared listener with the
     * activity; the cast throws ClassCastException if the activity is not a CommandListener.
     */
    static public BTAX141100CANLoggingConfig newInstance(BTAX141100CANLoggingConfigMessage msg,
                                             Activity activity) {
        BTAX141100CANLoggingConfig f = new BTAX141100CANLoggingConfig();
        f.setBTAX141100ConfigMsg(msg);
        mListener = (CommandListener) activity;
        return f;
    }

    public void setBTAX141100ConfigMsg(BTAX141100CANLoggingConfigMessage m) {
        _btBravitecMessage = m;
    }

    /**
     * Empty override, so frames entered on this screen are ignored.
     */
    @Override
    public void onFrameEntered(String frameID, String frameData) {
    }

    /**
     * Static, so the listener set last by newInstance or onAttach serves every instance.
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
        // ClassCastException is thrown here if the host does not implement this CommandListener.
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
        // attachToRoot is false because the fragment manager adds the view to the container.
        _currView = inflater.inflate(R.layout.fragment_ax141100_canlogging_config, container, false);
        _bLogPGN = _currView.findViewById(R.id.button_lpgn);
        _bLogID = _currView.findViewById(R.id.button_lid);
        _bLogSrcAddr = _currView.findViewById(R.id.button_lsrcaddr);
        _bListLoggingRules = _currView.findViewById(R.id.button_lrules);
        _bEraseLoggingRules = _currView.findViewById(R.id.button_lerase);

        // Each of the three define buttons needs a value, so each opens the dialog.
        _bLogPGN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(DEFINE_PGN_TO_STORE);
            }
        });

        _bLogID.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(DEFINE_ID_TO_STORE);
            }
        });

        _bLogSrcAddr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(DEFINE_SRCADDR_TO_STORE);
            }
        });

        _bListLoggingRules.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Listing needs no input, so lrules goes straight to the listener.
                mListener.onCommand(rulesStr);
            }
        });

        _bEraseLoggingRules.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Erase is sent on a single press, with no dialog or confirmation step here.
                mListener.onCommand(eraseStr);
            }
        });
        return _currView;
    }

    /**
     * Returns a new, empty anonymous BTBravitecMessage each time, without any data from
     * _btBravitecMessage.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage(){};
    }

    /**
     * Example: DEFINE_SRCADDR_TO_STORE (4) puts "lsrcaddr" under paramedittype. Any code outside
     * the five constants returns early, so no dialog is shown.
     */
    public void ShowEditParameterDialog(int BTCommand) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();
        if (BTCommand == DEFINE_PGN_TO_STORE) {
            dialogArgs.putCharArray("paramedittype", pgnStr.toCharArray());
        }
        else if (BTCommand == DEFINE_ID_TO_STORE) {
            dialogArgs.putCharArray("paramedittype", idStr.toCharArray());
        }
        else if (BTCommand == DEFINE_SRCADDR_TO_STORE) {
            dialogArgs.putCharArray("paramedittype", srcaddrStr.toCharArray());
        }
        else if (BTCommand == LIST_ALL_DATALOGGING_RULES) {
            dialogArgs.putCharArray("paramedittype", rulesStr.toCharArray());
        }
        else if (BTCommand == ERASE_ALL_DATALOGGING_RULES) {
            dialogArgs.putCharArray("paramedittype", eraseStr.toCharArray());
        }
        else {
            return;
        }

        newFragment.setArguments(dialogArgs);
        // Shown through the base class's hostFragmentManager under the tag parameter_edit.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
