/*
 * Shows the connection commands screen. Each button either hands a fixed command word straight to
 * the host's CommandListener or opens an EditParameterDialogFragment that is told which command it
 * edits. The listener is a static field set by newInstance and again by onAttach. The host
 * activity must therefore implement this class's CommandListener, and every instance uses
 * whichever activity set it last. onCreateView must run before any button can fire, since it wires
 * all the clicks.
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

public class BTAX141100ConnectConfig extends BTBravitecMessageFragment {

    /**
     * Each screen nests its own CommandListener, so a host serving several screens implements each
     * of these interfaces separately even though they declare the same method.
     */
    public interface CommandListener {
        void onCommand(String commandStr);
    }

    /**
     * Static, so assigning it from any instance changes it for all instances of this class; it
     * stays null until newInstance or onAttach runs.
     */
    static CommandListener mListener;

    private BTAX141100ConnectConfigMessage _btBravitecMessage;

    View _currView;

    /**
     * The same command words go to onCommand for direct buttons and, as char arrays, into the
     * dialog arguments for parameter buttons; for example connStr becomes {'c','o','n','n'}.
     */
    public static String scanStr = "scan";
    public static String connStr = "conn";
    public static String disconnStr = "disconn";
    public static String aconnStr = "aconn";
    public static String disableAutoStr = "disaconn";
    public static String acceptBDADDRStr = "accaddr";

    private String TAG = this.getClass().getName();

    Button _bScan;
    Button _bConnect;
    Button _bDisconnect;
    Button _bSetAuto;
    Button _bDisableAuto;
    Button _bAccAddr;

    Button _bSetCANBR;
    Button _bSetTXEcho;

    /**
     * Selectors for ShowEditParameterDialog; they are only compared with ==, so these powers of
     * two just need to be distinct.
     */
    private final int SCAN_AVAILABLE_DEVICES = 1;
    private final int CONNECT_TO_REM_NODE = 2;
    private final int DISCONNECT_FROM_REM_NODE = 4;
    private final int SET_AUTOCONNECT = 8;
    private final int DEFINE_ACCEPTED_BDADDR = 16;

    public DialogFragment newFragment;
    public Bundle dialogArgs;

    /**
     * The cast throws ClassCastException when hostActivity does not implement this class's
     * CommandListener.
     */
    public static BTAX141100ConnectConfig newInstance(BTAX141100ConnectConfigMessage axiomMessage, Activity hostActivity) {
        BTAX141100ConnectConfig fragment = new BTAX141100ConnectConfig();
        fragment.setBTAX141100ConfigMsg(axiomMessage);
        mListener = (BTAX141100ConnectConfig.CommandListener)hostActivity;

        return fragment;
    }

    public void setBTAX141100ConfigMsg(BTAX141100ConnectConfigMessage axiomMessage) {
        _btBravitecMessage = axiomMessage;
    }

    /**
     * This screen ignores incoming frames.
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
        _currView = inflater.inflate(R.layout.fragment_ax141100_connect_config, container, false);

        // Each id must exist in the inflated layout; a missing one gives null here and a
        // NullPointerException at setOnClickListener below.
        _bScan = _currView.findViewById(R.id.button_scan);
        _bConnect = _currView.findViewById(R.id.button_conn);
        _bDisconnect = _currView.findViewById(R.id.button_disconn);
        _bSetAuto = _currView.findViewById(R.id.button_aconn);
        _bDisableAuto = _currView.findViewById(R.id.button_disaconn);
        _bAccAddr = _currView.findViewById(R.id.button_accaddr);

        // Scan, disconnect and disable-autoconnect take no parameter and go straight to the
        // listener; connect, autoconnect and accepted address open the dialog first.
        _bScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(scanStr);
            }
        });
        _bConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(CONNECT_TO_REM_NODE);
            }
        });
        _bDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(disconnStr);
            }
        });
        _bSetAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(SET_AUTOCONNECT);
            }
        });
        _bDisableAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(disableAutoStr);
            }
        });
        _bAccAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(DEFINE_ACCEPTED_BDADDR);
            }
        });

        return _currView;
    }


    /**
     * Builds fresh dialog arguments under the key paramedittype from the command word that matches
     * type, then shows the dialog through hostFragmentManager with tag parameter_edit. Example:
     * CONNECT_TO_REM_NODE (2) fails the first test, matches the second and stores the characters
     * of conn. Both fields are replaced before the check, so an unmatched type returns without
     * showing anything but still leaves a new, unshown fragment and bundle in them.
     */
    public void ShowEditParameterDialog(int type) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (type == SCAN_AVAILABLE_DEVICES) {
            dialogArgs.putCharArray("paramedittype", scanStr.toCharArray());
        }
        else if (type == CONNECT_TO_REM_NODE) {
            dialogArgs.putCharArray("paramedittype", connStr.toCharArray());
        }
        else if (type == DISCONNECT_FROM_REM_NODE) {
            dialogArgs.putCharArray("paramedittype", disconnStr.toCharArray());
        }
        else if (type == SET_AUTOCONNECT) {
            dialogArgs.putCharArray("paramedittype", aconnStr.toCharArray());
        }
        else if (type == DEFINE_ACCEPTED_BDADDR) {
            dialogArgs.putCharArray("paramedittype", acceptBDADDRStr.toCharArray());
        }
        else {
            return;
        }
        // Arguments are set before show so the dialog can read them when it is created.
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
