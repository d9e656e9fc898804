/*
 * Builds a screen of four buttons for CAN bus settings and turns each press into either a command
 * string sent straight to the host activity or a parameter-edit dialog tagged with that string.
 * The activity, cast to CommandListener, is stored in a static field by newInstance and again by
 * onAttach, so all instances of this class share one listener. onCreateView sends the
 * read-baud-rate command as soon as the view is inflated, so the listener must already be set when
 * the view is built. ShowEditParameterDialog maps an integer code to its string and passes it to
 * EditParameterDialogFragment under the key paramedittype.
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

public class BTAX141100CANBusConfig extends BTBravitecMessageFragment {
    /**
     * Android recreates fragments through this constructor, so anything newInstance set, like
     * _btBravitecMessage, is not set again then.
     */
    public BTAX141100CANBusConfig() {
        // Required empty public constructor
    }

    /**
     * Holds the runtime class name and is used as the tag for every log call in this fragment.
     */
    private String TAG = this.getClass().getName();
    /**
     * Assigned only through setBTAX141100CANBusMsg; this file stores it but never reads it.
     */
    private BTAX141100CANBusConfigMessage _btBravitecMessage;
    View _currView;
    public DialogFragment newFragment;
    /**
     * Static, so one value is shared by every instance; nothing in this file changes it.
     */
    static public int currentBaudRateIndex = 6;
    Button _bSetCANBR, _bGetCANBR, _bSetTXEcho, _bMultiCANFrame;
    public Bundle dialogArgs;
    /**
     * Codes for ShowEditParameterDialog; GET_CAN_BAUDRATE is matched there, but the read button
     * sends its string directly.
     */
    final private int SET_CAN_BAUDRATE = 1, SET_TX_ECHO_STATUS = 2, GET_CAN_BAUDRATE = 3,
        MULTI_CAN_FRAME_STATUS = 4;

    /**
     * Each of these strings is both the command given to onCommand and the paramedittype value put
     * into the dialog arguments.
     */
    static public String canBRStr = "canbr";
    static public String setTXEchoStr = "txecho";
    static public String getcanBRStr = "getcanbr";
    static public String multiCANFrameStr = "multiframe";

    /**
     * Creates the fragment, stores the message and overwrites the shared listener with the
     * activity; the cast throws ClassCastException if the activity does not implement
     * CommandListener.
     */
    static public BTAX141100CANBusConfig newInstance(BTAX141100CANBusConfigMessage msg,
                                                             Activity activity) {
        BTAX141100CANBusConfig f = new BTAX141100CANBusConfig();
        f.setBTAX141100CANBusMsg(msg);
        mListener = (CommandListener) activity;
        return f;
        }
        public void setBTAX141100CANBusMsg(BTAX141100CANBusConfigMessage m) {
        _btBravitecMessage = m;
    }

    /**
     * Overrides the base hook with an empty body, so entered frames are ignored on this screen.
     */
    @Override
    public void onFrameEntered(String frameID, String frameData) {
    }

    /**
     * Static, so whichever activity was set last by newInstance or onAttach receives commands from
     * all instances.
     */
    static CommandListener mListener;

    /**
     * Callback through which buttons send their command strings to the host.
     */
    public interface CommandListener {
        public void onCommand(String command);
    }

    // Android recreates this fragment without newInstance, so the listener is set again from the
    // activity that it is attached to.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement this class's CommandListener.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _currView = inflater.inflate(R.layout.fragment_ax141100_canbus_config, container, false);
        _bSetCANBR = _currView.findViewById(R.id.button_canbr);
        _bGetCANBR = _currView.findViewById(R.id.button_getcanbr);
        _bSetTXEcho = _currView.findViewById(R.id.button_echotx);
        _bMultiCANFrame = _currView.findViewById(R.id.button_multiCanFrame);

        // Requests the baud rate each time the view is built. This needs mListener to have been
        // set by newInstance or onAttach first.
        mListener.onCommand(getcanBRStr);

        // Setting the rate needs a value, so this opens the dialog rather than sending a command.
        _bSetCANBR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ShowEditParameterDialog(SET_CAN_BAUDRATE);
            }
        });

        // Reading the rate needs no input, so the command goes straight to the listener.
        _bGetCANBR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                mListener.onCommand(getcanBRStr);
            }
        });

        _bSetTXEcho.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ShowEditParameterDialog(SET_TX_ECHO_STATUS);
            }
        });

        _bMultiCANFrame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ShowEditParameterDialog(MULTI_CAN_FRAME_STATUS);
            }
        });
        return _currView;
    }

    /**
     * Returns a new, empty anonymous BTBravitecMessage on each call; nothing from
     * _btBravitecMessage is copied into it.
     */
    public BTBravitecMessage writeMessage() {
        return new BTBravitecMessage(){};
    }

    /**
     * Example: SET_TX_ECHO_STATUS (2) selects "txecho", stored as a char array under
     * paramedittype. A code matching no branch returns early, leaving an unshown dialog in
     * newFragment.
     */
    public void ShowEditParameterDialog(int BTCommand) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (BTCommand == SET_CAN_BAUDRATE) {
            dialogArgs.putCharArray("paramedittype", canBRStr.toCharArray());
        }
        else if (BTCommand == GET_CAN_BAUDRATE) {
            dialogArgs.putCharArray("paramedittype", getcanBRStr.toCharArray());
        }
        else if (BTCommand == SET_TX_ECHO_STATUS) {
            dialogArgs.putCharArray("paramedittype", setTXEchoStr.toCharArray());
        }
        else if (BTCommand == MULTI_CAN_FRAME_STATUS) {
            dialogArgs.putCharArray("paramedittype", multiCANFrameStr.toCharArray());
        }
        else {
            return;
        }
        newFragment.setArguments(dialogArgs);
        // hostFragmentManager comes from BTBravitecMessageFragment; each of these config screens
        // uses the tag parameter_edit.
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
