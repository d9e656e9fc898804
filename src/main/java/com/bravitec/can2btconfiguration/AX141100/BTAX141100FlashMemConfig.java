/*
 * Shows the flash memory commands screen. Erasing all blocks sends eflash straight to the host's
 * CommandListener. Download, erase block and set address instead open an
 * EditParameterDialogFragment whose paramedittype argument names the command to complete. The
 * static listener comes from newInstance and is refreshed in onAttach, so the attached activity
 * must implement this class's CommandListener, and all instances share whichever activity set it
 * last.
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

public class BTAX141100FlashMemConfig extends BTBravitecMessageFragment {

    /**
     * This is a separate type from the other screens' CommandListener interfaces, so the host must
     * implement this one too.
     */
    public interface CommandListener {
        void onCommand(String commandStr);
    }

    /**
     * Shared by every instance of this class and null until newInstance or onAttach assigns it.
     */
    static CommandListener mListener;

    private BTAX141100FlashMemConfigMessage _btBravitecMessage;

    View _currView;

    /**
     * Command words passed to onCommand or, as char arrays, to the dialog; eflashStr is both sent
     * directly by its button and mapped in ShowEditParameterDialog.
     */
    public static String dflashStr = "dflash";
    public static String eblocksStr = "eblocks";
    public static String eflashStr = "eflash";
    public static String sflashaddrStr = "sflashaddr";
    public static String dflashackStr = "dflashack";

    private String TAG = this.getClass().getName();

    Button _bDownloadFlash;
    Button _bEraseFlashBlock;
    Button _bEraseAllFlashBlocks;
    Button _bSetFlashAddress;

    /**
     * Selectors for ShowEditParameterDialog, matched with == only, so they just need to be
     * distinct.
     */
    private final int DOWNLOAD_FLASH_CONTENTS = 1;
    private final int ERASE_FLASH_BLOCK = 2;
    private final int ERASE_ALL_FLASH_BLOCKS = 4;
    private final int SET_FLASH_ADDRESS = 8;

    public DialogFragment newFragment;
    public Bundle dialogArgs;

    /**
     * Throws ClassCastException if hostActivity does not implement
     * BTAX141100FlashMemConfig.CommandListener.
     */
    public static BTAX141100FlashMemConfig newInstance(BTAX141100FlashMemConfigMessage axiomMessage, Activity hostActivity) {
        BTAX141100FlashMemConfig fragment = new BTAX141100FlashMemConfig();
        fragment.setBTAX141100ConfigMsg(axiomMessage);
        mListener = (BTAX141100FlashMemConfig.CommandListener)hostActivity;

        return fragment;
    }

    public void setBTAX141100ConfigMsg(BTAX141100FlashMemConfigMessage axiomMessage) {
        _btBravitecMessage = axiomMessage;
    }



    /**
     * Frames reported to this screen are ignored.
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
        _currView = inflater.inflate(R.layout.fragment_ax141100_flashmem_config, container, false);

        // These lookups must follow the inflate; an id absent from the layout yields null and a
        // NullPointerException when its listener is set.
        _bDownloadFlash = _currView.findViewById(R.id.button_dflash);
        _bEraseFlashBlock = _currView.findViewById(R.id.button_eblocks);
        _bEraseAllFlashBlocks = _currView.findViewById(R.id.button_eflash);
        _bSetFlashAddress = _currView.findViewById(R.id.button_sflashaddr);
        
        _bDownloadFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(DOWNLOAD_FLASH_CONTENTS);
            }
        });
        _bEraseFlashBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(ERASE_FLASH_BLOCK);
            }
        });
        // This is the only direct command here: erasing all blocks needs no parameter, so no
        // dialog is shown.
        _bEraseAllFlashBlocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCommand(eflashStr);
            }
        });
        _bSetFlashAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowEditParameterDialog(SET_FLASH_ADDRESS);
            }
        });

        return _currView;
    }
    
    /**
     * Maps type to its command word, stores it as a char array under paramedittype and shows the
     * dialog tagged parameter_edit. Example: SET_FLASH_ADDRESS (8) fails the first three tests,
     * matches the fourth and stores sflashaddr. Any other value returns early, after newFragment
     * and dialogArgs have already been replaced by new objects that are never shown.
     */
    public void ShowEditParameterDialog(int type) {
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();

        if (type == DOWNLOAD_FLASH_CONTENTS) {
            dialogArgs.putCharArray("paramedittype", dflashStr.toCharArray());
        }
        else if (type == ERASE_FLASH_BLOCK) {
            dialogArgs.putCharArray("paramedittype", eblocksStr.toCharArray());
        }
        else if (type == ERASE_ALL_FLASH_BLOCKS) {
            dialogArgs.putCharArray("paramedittype", eflashStr.toCharArray());
        }
        else if (type == SET_FLASH_ADDRESS) {
            dialogArgs.putCharArray("paramedittype", sflashaddrStr.toCharArray());
        }
        else {
            return;
        }
        // setArguments must come before show so the dialog reads its type when created.
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
    }
}
