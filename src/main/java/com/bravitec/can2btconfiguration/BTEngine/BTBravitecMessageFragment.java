/*
 * Base for the device screens. Subclasses implement onFrameEntered to react to CAN frames, and the
 * host fills the public fields, such as the fragment manager used for dialogs and the text views
 * returned by the getters.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/*----------------------------------------------------------
    A class extending the Fragment class to create
    individual displays for specific types of input
    from Bravitec CAN IO Logic	Units and Power Adapters.
 ---------------------------------------------------------*/
abstract public class BTBravitecMessageFragment extends Fragment {
    public String CANMessageCommand;
    public String CANMessageData;
    /**
     * Left null by this class; subclasses show their dialogs through it, so the host must assign
     * it first.
     */
    public FragmentManager hostFragmentManager;
    public MainActivity hostActivity;
    public TextView axioMessageCANFrame, axioMessageConsole;
    public Boolean axioMessageConsoleDisabled;
    public BravitecBTHandler messageHandler;

	/**
	 * Called with a frame id and the frame text; both AX141100 screens leave it empty.
	 */
	abstract public void onFrameEntered(String strCANCommand, String strCANFrame);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public TextView getAxioMessageConsole() {
        return axioMessageConsole;
    }

    public TextView getAxioMessageCANFrame() {
        return axioMessageCANFrame;
    }

    public Boolean getAxioMessageConsoleDisabled() {
        return axioMessageConsoleDisabled;
    }
}
