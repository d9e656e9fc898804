/*
 * Shows get-time and set-time buttons for the real-time clock. Get time sends gtime straight to
 * the host activity through the static CommandListener. Set time opens an
 * EditParameterDialogFragment with stime as its parameter type. The host activity must implement
 * CommandListener, because both newInstance and onAttach cast it and throw ClassCastException
 * otherwise. As on the pin screen, the inherited hostFragmentManager must be set before the dialog
 * is shown.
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

public class BTAX141100RTCConfig extends BTBravitecMessageFragment {
    private String TAG = this.getClass().getName();
    private BTAX141100RTCConfigMessage _btBravitecMessage;
    /**
     * Lets the fragment hand a command name to its host activity; onCommand receives gtime when
     * the get-time button is tapped.
     */
    static public interface CommandListener
    {
        public void onCommand(String strCommand);
    }

    Button _bGetTime, _bSetTime;

    /**
     * stimeStr goes to the dialog as a char array under paramedittype, while gtimeStr is handed to
     * the listener as a plain string.
     */
    public static String gtimeStr = "gtime";
    public static String stimeStr = "stime";

    /**
     * Codes for ShowEditParameterDialog; the set-time button passes SET_TIME, and any other value
     * returns without a dialog.
     */
    private final int GET_TIME = 1;
    private final int SET_TIME = 2;

    /**
     * Static, so every instance sends commands to the activity passed most recently to
     * newInstance or onAttach.
     */
    static CommandListener mListener;

    public DialogFragment newFragment;
    public Bundle dialogArgs;
    // Fragment generated View
    View _currView;

    /**
     * Takes the activity as well as the message so that mListener is set at once; the cast throws
     * ClassCastException if the activity does not implement CommandListener.
     */
    public static BTAX141100RTCConfig newInstance(BTAX141100RTCConfigMessage btBravitecMessage, Activity activity)
    {
        BTAX141100RTCConfig fragment = new BTAX141100RTCConfig();
        fragment.setBTAX141100ConfigMsg(btBravitecMessage);
        mListener = (CommandListener) activity;
        return fragment;
    }

    public void setBTAX141100ConfigMsg(BTAX141100RTCConfigMessage btBravitecMessage) {
        this._btBravitecMessage = btBravitecMessage;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup layoutViewGroup, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView Fragment");
        // Inflate the layout for this fragment
        _currView = inflater.inflate(R.layout.fragment_ax141100_rtc_config, layoutViewGroup, false);
        _bGetTime = _currView.findViewById(R.id.button_gtime);
        _bSetTime = _currView.findViewById(R.id.button_stime);

        _bGetTime.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mListener is set by onAttach, which Android runs before onCreateView, so
                        // it is non-null when this button is tapped.
                        mListener.onCommand(gtimeStr);
                    }
                });

        _bSetTime.setOnClickListener
                (new View.OnClickListener() {
                    public void onClick(View view) {
                        ShowEditParameterDialog(SET_TIME);
                    }
                });

        return _currView;
    }

    /**
     * This screen ignores frames from the device.
     */
    @Override
    public void onFrameEntered(String strFrameID, String strFrame)
    {
    }

    /**
     * Returns a new anonymous subclass with no fields, because BTBravitecMessage is abstract and
     * declares nothing to fill.
     */
    public BTBravitecMessage writeMessage()
    {
        return new BTBravitecMessage()
        {
        };
    }

    /**
     * Creates a new dialog and bundle on each call. GET_TIME would send gtime to the dialog, but
     * the get-time button goes to the listener and does not call this method. SET_TIME sends
     * stime, and any other code returns before setArguments.
     */
    public void ShowEditParameterDialog(int iParameterType)
    {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

		if (iParameterType == GET_TIME)
        {
            dialogArgs.putCharArray("paramedittype", gtimeStr.toCharArray());
        }
        else if (iParameterType == SET_TIME)
        {
            dialogArgs.putCharArray("paramedittype", stimeStr.toCharArray());
        }
        else
            return;
        newFragment.setArguments(dialogArgs);
        // Requires the host to have set hostFragmentManager, which is not assigned in this class.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }

}
