/*
 * Shows the miscellaneous device commands screen. Reset, bootloader and default settings send
 * their fixed command word straight to the host's CommandListener. Bluetooth ID and CAN config
 * frame open an EditParameterDialogFragment, which learns the command to complete from its
 * paramedittype argument. newInstance and onAttach both store the host activity in a static
 * listener, so it must implement this class's CommandListener, and every instance shares the last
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

public class BTAX141100MiscConfig extends BTBravitecMessageFragment {

    /**
     * This type is distinct from the other screens' CommandListener types, so the host implements
     * each one separately.
     */
    public interface CommandListener {
        void onCommand(String commandStr);
    }

    /**
     * Static and shared by every instance; it is null until newInstance or onAttach runs, so no
     * click should arrive before then.
     */
    static CommandListener mListener;

    private BTAX141100MiscConfigMessage _btBravitecMessage;

    View _currView;

    /**
     * Command words: reset, bl and defaults go to onCommand as they are, while btid and
     * canconfigframe become the dialog's char-array argument.
     */
    public static String resetStr = "reset";
    public static String bootloaderStr = "bl";
    public static String defaultSettingsStr = "defaults";
    public static String bluetoothIDStr = "btid";
    public static String enableCanConfigStr = "canconfigframe";

    private String TAG = this.getClass().getName();

    Button _bReset;
    Button _bBootloader;
    Button _bDefaults;
    Button _bLEDMode;
    Button _bLEDState;
    Button _bBTID;
    Button _bCanConfigFrame;

    /**
     * Selectors matched with == in ShowEditParameterDialog, so only distinctness matters, which
     * holds for 1, 2, 4 and 5.
     */
    private final int SW_RESET = 1;
    private final int START_BOOTLOADER = 2;
    private final int SET_BLUETOOTH_ID = 4;
    private final int ENABLE_CAN_CONFIG_FRAMES = 5;

    public DialogFragment newFragment;
    public Bundle dialogArgs;

    /**
     * Throws ClassCastException when hostActivity does not implement
     * BTAX141100MiscConfig.CommandListener.
     */
    public static BTAX141100MiscConfig newInstance(BTAX141100MiscConfigMessage axiomMessage, Activity hostActivity) {
        BTAX141100MiscConfig fragment = new BTAX141100MiscConfig();
        fragment.setBTAX141100ConfigMsg(axiomMessage);
        mListener = (BTAX141100MiscConfig.CommandListener)hostActivity;

        return fragment;
    }

    public void setBTAX141100ConfigMsg(BTAX141100MiscConfigMessage axiomMessage) {
        _btBravitecMessage = axiomMessage;
    }

    /**
     * Incoming frames are ignored here.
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
        _currView = inflater.inflate(R.layout.fragment_ax141100_misc_config, container, false);

        // The ids that get listeners below must be present in the misc layout; a null from a
        // missing one fails at the setOnClickListener call that uses it.
        _bReset = _currView.findViewById(R.id.button_swreset);
        _bBootloader = _currView.findViewById(R.id.button_bootloader);
        _bDefaults = _currView.findViewById(R.id.button_defaultsettings);
        _bLEDMode = _currView.findViewById(R.id.button_ledmode);
        _bLEDState = _currView.findViewById(R.id.button_ledstate);
        _bBTID = _currView.findViewById(R.id.button_bluetoothid);
        _bCanConfigFrame = _currView.findViewById(R.id.button_canConfigFrame);

        // Reset, bootloader and defaults need no parameter, so each click goes straight to the
        // listener.
        _bReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(resetStr);
            }
        });
        _bBootloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(bootloaderStr);
            }
        });
        _bDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(defaultSettingsStr);
            }
        });

        _bBTID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(SET_BLUETOOTH_ID);
            }
        });

        _bCanConfigFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(ENABLE_CAN_CONFIG_FRAMES);
            }
        });

        return _currView;
    }


    /**
     * Stores the command word chosen by type as a char array under paramedittype and shows the
     * dialog through hostFragmentManager, tagged parameter_edit. Example: ENABLE_CAN_CONFIG_FRAMES
     * (5) fails the 1, 2 and 4 tests and stores canconfigframe. Unmatched values return early,
     * though newFragment and dialogArgs already hold new objects by then.
     */
    public void ShowEditParameterDialog(int type) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (type == SW_RESET) {
            dialogArgs.putCharArray("paramedittype", resetStr.toCharArray());
        }
        else if (type == START_BOOTLOADER) {
            dialogArgs.putCharArray("paramedittype", bootloaderStr.toCharArray());
        }
        else if (type == SET_BLUETOOTH_ID) {
            dialogArgs.putCharArray("paramedittype", bluetoothIDStr.toCharArray());
        }
        else if (type == ENABLE_CAN_CONFIG_FRAMES) {
            dialogArgs.putCharArray("paramedittype", enableCanConfigStr.toCharArray());
        }
        else {
            return;
        }
        // Arguments go in before show so the dialog sees them on creation.
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
