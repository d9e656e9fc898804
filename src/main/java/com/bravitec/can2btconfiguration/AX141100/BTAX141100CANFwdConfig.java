/*
 * Shows four buttons for managing which PGNs are forwarded and for polling a PGN. The read button
 * sends gfwdpgns straight to the host activity through the static CommandListener that newInstance
 * and onAttach assign. Add, remove and poll open EditParameterDialogFragment with the matching
 * string under paramedittype, and the dialog is shown through the base class's
 * hostFragmentManager. No command is sent when the view is created; every request starts from a
 * button press.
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

public class BTAX141100CANFwdConfig extends BTBravitecMessageFragment {
    /**
     * Android uses this on recreation, which skips newInstance and leaves _btBravitecMessage
     * unset.
     */
    public BTAX141100CANFwdConfig() {
        // Required empty public constructor
    }

    /**
     * Holds the runtime class name and serves as the log tag.
     */
    private String TAG = this.getClass().getName();
    /**
     * Set only by setBTAX141100ConfigMsg; this file never reads it.
     */
    private BTAX141100CANFwdConfigMessage _btBravitecMessage;
    View _currView;
    public DialogFragment newFragment;
    Button _bAddFwdPGN, _bRemoveFwdPGN, _bGetFwdPGNs, _bPollPGN;
    public Bundle dialogArgs;
    /**
     * The codes are powers of two, but ShowEditParameterDialog compares them one at a time with
     * ==, so each call handles a single code. GET_FORWARDED_PGNS has no branch there, because its
     * button calls the listener instead.
     */
    final private int ADD_PGN_TO_FORWARD = 1, REMOVE_PGN_TO_FORWARD = 2, GET_FORWARDED_PGNS = 4,
        POLL_PGN = 8;

    /**
     * Each string is both the onCommand argument and the dialog's paramedittype value.
     */
    static public String afwdpgnStr = "afwdpgn";
    static public String rfwdpgnStr = "rfwdpgn";
    static public String gfwdpgnsStr = "gfwdpgns";
    static public String pollpgnStr = "pollpgn";

    /**
     * Builds the fragment, stores the message and replaces the shared static listener with the
     * activity; a non-listener activity causes ClassCastException.
     */
    static public BTAX141100CANFwdConfig newInstance(BTAX141100CANFwdConfigMessage msg,
                                                         Activity activity) {
        BTAX141100CANFwdConfig f = new BTAX141100CANFwdConfig();
        f.setBTAX141100ConfigMsg(msg);
        mListener = (CommandListener) activity;
        return f;
    }

    public void setBTAX141100ConfigMsg(BTAX141100CANFwdConfigMessage m) {
        _btBravitecMessage = m;
    }

    /**
     * Empty override, so entered frames have no effect here.
     */
    @Override
    public void onFrameEntered(String frameID, String frameData) {
    }

    /**
     * Static and shared by all instances; the most recent newInstance or onAttach call decides
     * which activity receives commands.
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
        // The cast fails with ClassCastException if the host does not implement this
        // CommandListener.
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
        // attachToRoot is false because the fragment manager attaches the returned view.
        _currView = inflater.inflate(R.layout.fragment_ax141100_canfwd_config,
                container, false);

        _bAddFwdPGN = _currView.findViewById(R.id.button_afwdpgn);
        _bRemoveFwdPGN = _currView.findViewById(R.id.button_rfwdpgn);
        _bGetFwdPGNs = _currView.findViewById(R.id.button_gfwdpgns);
        _bPollPGN = _currView.findViewById(R.id.button_pollpgn);

        // Adding a PGN needs a value from the user, so this opens the dialog.
        _bAddFwdPGN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(ADD_PGN_TO_FORWARD);
            }
        });

        _bRemoveFwdPGN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(REMOVE_PGN_TO_FORWARD);
            }
        });

        _bGetFwdPGNs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Needs mListener, which newInstance and onAttach assign.
                mListener.onCommand(gfwdpgnsStr);
            }
        });

        _bPollPGN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ShowEditParameterDialog(POLL_PGN);
            }
        });

        return _currView;
    }

    /**
     * Returns a fresh, empty anonymous BTBravitecMessage on every call; it holds nothing from
     * _btBravitecMessage.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage(){};
    }

    /**
     * Example: POLL_PGN (8) puts "pollpgn" into the arguments. GET_FORWARDED_PGNS (4) reaches the
     * else branch and returns before anything is shown.
     */
    public void ShowEditParameterDialog(int BTCommand) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (BTCommand == ADD_PGN_TO_FORWARD) {
            dialogArgs.putCharArray("paramedittype", afwdpgnStr.toCharArray());
        }
        else if (BTCommand == REMOVE_PGN_TO_FORWARD) {
            dialogArgs.putCharArray("paramedittype", rfwdpgnStr.toCharArray());
        }
        else if (BTCommand == POLL_PGN) {
            dialogArgs.putCharArray("paramedittype", pollpgnStr.toCharArray());
        }
        else {
            return;
        }
        newFragment.setArguments(dialogArgs);
        // Uses the same parameter_edit tag as the other config screens.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
