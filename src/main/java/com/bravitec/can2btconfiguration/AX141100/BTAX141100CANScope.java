/*
 * Lets the user compose CAN frames, keep them in the fixed slots of a BTAX141100CANScopeMessage,
 * list them, and send them over Bluetooth. Tapping the preview text opens an
 * EditParameterDialogFragment, and its result comes back through onFrameEntered as the pending
 * CANMessageCommand. Add copies the pending command into the first free slot, and Send transmits
 * it before every stored frame. Stored frames are packed from slot 0, so a list row's position
 * equals its slot index, which delete and edit rely on. The message is handed to BTApplication on
 * detach and after each delete, and onStart reloads it from there when one is stored.
 */
package com.bravitec.can2btconfiguration.AX141100;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravitec.can2btconfiguration.BTEngine.BTApplication;
import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;
import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessageFragment;
import com.bravitec.can2btconfiguration.BTEngine.EditParameterDialogFragment;
import com.bravitec.can2btconfiguration.BTEngine.MainActivity;
import com.bravitec.can2btconfiguration.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class BTAX141100CANScope extends BTBravitecMessageFragment implements
		View.OnClickListener
{
    private String TAG = this.getClass().getName();
    /**
     * Value sent as paramedittype by ShowEditParameterDialog to select the frame editor in the
     * dialog.
     */
    public static String frameEditStr = "txcanframe";
    public static String stdFrameEditStr = "txcanframe_std";
    public static String extFrameEditStr = "txcanframe_ext";

	public interface CommandListener {   // The containing activity must implement this interface
        void onCommand(String msg);
    }

	private BTAX141100CANScopeMessage _btBravitecMessage;

	View _currView;
	TextView _tvTxMsg;
	Button _bSendButton;
    Button _bAddButton;
    View _scrollView;

    ListView _lvCANFrame;
    /**
     * Display strings behind _lvAdapter; onMessageChanged and removeCANFrameFromList rebuild it
     * from the used slots, and UpdateFrameList appends to it.
     */
    ArrayList<String> _lvList = new ArrayList<>();
    ArrayAdapter<String> _lvAdapter;

    CheckBox _cbUse29bitID;


    /**
     * Static, so every instance shares the activity passed to the latest newInstance call; the Add
     * and Send checks and clearTemporaryMessage read its prompt string.
     */
    static MainActivity topLevelActivity;
	static CommandListener mListener;

    public Bundle dialogArgs;
    public DialogFragment newFragment;

    public static BTAX141100CANScope newInstance(BTAX141100CANScopeMessage msg, Activity listener) {
        BTAX141100CANScope btAx141100CANScopeFragment = new BTAX141100CANScope();

        btAx141100CANScopeFragment.setBTAX141100CANScopeMsg(msg);
        mListener = (CommandListener) listener;
        topLevelActivity = (MainActivity) listener;
        return btAx141100CANScopeFragment;
    }

    public void setBTAX141100CANScopeMsg(BTAX141100CANScopeMessage msg) {
        _btBravitecMessage = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate Fragment");
        super.onCreate(savedInstanceState);
    }

    /**
     * A record stored in the application wins over the message given to newInstance, so frames
     * outlive a replaced fragment; with neither, an empty message is created and the list is left
     * as it is.
     */
    @Override
    public void onStart() {
        Log.i(TAG, "onStart Fragment");
        if(BTApplication.getApplication().get_btCANFrameRecord() != null) {
            _btBravitecMessage = (BTAX141100CANScopeMessage) BTApplication.getApplication().get_btCANFrameRecord();
            onMessageChanged(_btBravitecMessage);
        }else if(_btBravitecMessage != null) {
            onMessageChanged(_btBravitecMessage);
        }else
            _btBravitecMessage = new BTAX141100CANScopeMessage();
        super.onStart();
    }

    /**
     * Stores the message in BTApplication so that the next onStart can restore the same frames.
     */
    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach Fragment");
        super.onDetach();
        BTApplication.getApplication().set_btCANFrameRecord(_btBravitecMessage);
        mListener = null; // No longer need access the parent activity
    }

    /**
     * Rebuilds the rows from every slot whose data is non-empty, each appended by UpdateFrameList;
     * the final notify still refreshes the view when no slot is used.
     */
    public void onMessageChanged(BTBravitecMessage msg) {
        _lvList.clear();
        for (int i = 0; i < BTApplication.getApplication().getCANScopeFrameListNumber(); i++)
            if(!((BTAX141100CANScopeMessage)msg).getCANFrameData(i).isEmpty())
                UpdateFrameList(i, ((BTAX141100CANScopeMessage)msg).getCANFrameCommand(i));
        if (_lvAdapter != null)
            _lvAdapter.notifyDataSetChanged();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView Fragment");
        _currView = inflater.inflate(R.layout.fragment_ax141100_can_scope, container, false);
        _scrollView = _currView.findViewById(R.id.can_scope_scroll);
        // Auto-scroll of the console starts enabled; the touch listener below turns it off only
        // while a finger is down.
        axioMessageConsoleDisabled = false;
        axioMessageConsole = _currView.findViewById(R.id.can_scope);
        _bSendButton = _currView.findViewById(R.id.button_msgsend);
        _bAddButton = _currView.findViewById(R.id.button_addmsgsend);
        _tvTxMsg = _currView.findViewById(R.id.can_txmsg);
        _cbUse29bitID = _currView.findViewById(R.id.cb_use_29bit_id);
        _lvCANFrame = _currView.findViewById(R.id.llax141100CANScopeFrame);
        _lvAdapter = new ArrayAdapter<>(BTApplication.getContext(), R.layout.can_scope_frame_list_view, _lvList);
        _lvCANFrame.setAdapter(_lvAdapter);

        axioMessageCANFrame = _tvTxMsg;

        _tvTxMsg.setOnClickListener(this);
        _bSendButton.setOnClickListener(this);
        _bAddButton.setOnClickListener(this);
        _scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:   // On down disable auto scrolling so user can browse data
					axioMessageConsoleDisabled = true;
							return true;
				case MotionEvent.ACTION_UP:     // Re-enable auto scroll
					axioMessageConsoleDisabled = false;
							return true;
				}
						return false;
					}
				});
        // A long press offers Delete, which packs the remaining slots, or Edit, which loads the
        // frame back into the pending command and opens the editor; positionToRemove serves as
        // both the row and the slot index.
        _lvCANFrame.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int positionToRemove, long id)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Options for CAN Frame:");
                builder.setMessage(_lvList.get(positionToRemove));
                builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        removeCANFrameFromList(positionToRemove);
                        _lvAdapter.notifyDataSetChanged();
                    }

                });

                builder.setNeutralButton("Edit", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        PrepareCANFrameEditField(positionToRemove);
                    }

                });
                builder.show();
                return false;
            }
        });

		return _currView;
	}
	
    /**
     * Prefills the editor by splitting the pending command on whitespace: for 'T 1A2 2 AABB' the
     * keys canidtypevalue, canidvalue, canlenvalue and candatavalue get 'T', '1A2', '2' and
     * 'AABB'. A key whose token is missing is not set, and tokens past the fourth are dropped.
     */
    public void ShowEditParameterDialog() {
        // Create an instance of the dialog fragment and show it
        newFragment = new EditParameterDialogFragment();
        dialogArgs = new Bundle();
        dialogArgs.putCharArray("paramedittype", frameEditStr.toCharArray());
       if(CANMessageCommand != null && CANMessageCommand.length()>0) {
           StringTokenizer st = new StringTokenizer(CANMessageCommand);
           for (int i = 0; i < 4; i++) {
               String token;
               if (st.hasMoreTokens()) {
                   token = st.nextToken();
                   switch (i) {
                       case 0:
                           dialogArgs.putCharArray("canidtypevalue", token.toCharArray());
                           break;
                       case 1:
                           dialogArgs.putCharArray("canidvalue", token.toCharArray());
                           break;
                       case 2:
                           dialogArgs.putCharArray("canlenvalue", token.toCharArray());
                           break;
                       case 3:
                           dialogArgs.putCharArray("candatavalue", token.toCharArray());
                           break;
                   }
               }
           }
       }
        newFragment.setArguments(dialogArgs);
        newFragment.show(hostFragmentManager, "parameter_edit");
	}

	/**
	 * Receives the editor's result; the stored command is the frame type followed by the frame,
	 * the preview shows it without a row number, and Add becomes usable.
	 */
	@Override
	public void onFrameEntered(String frameType, String frame) {
		// Put the CAN frame into the temporary can message string
		CANMessageCommand = frameType + " " + frame;
        CANMessageData = frame;
        _tvTxMsg.setText(UpdateFrameList(-1,CANMessageCommand));
        _bAddButton.setEnabled(true);
	}


    /**
     * Puts the prompt text back in the preview and drops the pending frame.
     */
    private void clearTemporaryMessage() {
        _tvTxMsg.setText(topLevelActivity.getString(R.string.tap_to_define_txmsg));
        CANMessageCommand = null;
        CANMessageData = null;
    }
    /**
     * Copies slot i into the pending command, then fires the preview's click so the editor opens
     * prefilled. The slot itself stays stored, so Add after editing stores the edited frame in
     * another free slot.
     */
    private void PrepareCANFrameEditField(final int i) {
        _tvTxMsg.setText(UpdateFrameList(-1, _btBravitecMessage.getCANFrameCommand(i)));
        CANMessageCommand = _btBravitecMessage.getCANFrameCommand(i);
        CANMessageData = _btBravitecMessage.getCANFrameData(i);
        _tvTxMsg.callOnClick();
    }

	/**
	 * Add and Send both ignore a pending command that is null, empty or equal to the prompt text.
	 */
	@Override
	public void onClick(View src) 
	{
	    if(src == _bAddButton) {
	        if(CANMessageCommand != null && CANMessageCommand.length()>0 &&
                    !CANMessageCommand.equals(topLevelActivity.getString(R.string.tap_to_define_txmsg)))
            {
                // Takes the first slot with empty data; when every slot is used, slot ends equal
                // to the slot count, nothing is stored or listed, and the pending frame is still
                // cleared.
                int slot = 0;
                for(; slot< BTApplication.getApplication().getCANScopeFrameListNumber(); slot++)
                    if(_btBravitecMessage.getCANFrameData(slot).isEmpty())
                    {
                        _btBravitecMessage.setCANFrameCommand(slot, CANMessageCommand);
                        _btBravitecMessage.setCANFrameData(slot, CANMessageData);
                        break;
                    }
                // Only list the frame if a free slot was found
                if(slot < BTApplication.getApplication().getCANScopeFrameListNumber())
                    UpdateFrameList(slot, _btBravitecMessage.getCANFrameCommand(slot));
                clearTemporaryMessage();

            }
        }else if (src == _bSendButton) {
            // The pending frame goes out first, then each used slot in slot order; the pending
            // frame stays set afterwards, so pressing Send again resends it.
            if (hostActivity != null) {

                // sending first the temporary;
                if(CANMessageCommand != null && CANMessageCommand.length()>0 &&
                        !CANMessageCommand.equals(topLevelActivity.getString(R.string.tap_to_define_txmsg)))
                    hostActivity.bravitecBTHandler.sendBTMessage(CANMessageCommand);
                // sending the rest
                for (int i = 0; i < BTApplication.getApplication().getCANScopeFrameListNumber(); i++)
                    if (!_btBravitecMessage.getCANFrameData(i).isEmpty())
                        hostActivity.bravitecBTHandler.sendBTMessage(_btBravitecMessage.getCANFrameCommand(i));
            }
        }else if (src == _tvTxMsg) {
                ShowEditParameterDialog();
            }
	}

	/**
	 * Formats a command as a row and, for pos >= 0, appends it to the list; token 0, the frame
	 * type, only resets the text to the index. For pos 0 and 'T 1A2 2 AABB' the row is '1.   ID:
	 * 0x1A2  Len: 2  Data: AABB', and pos -1 gives the same text without '1. ' for the preview.
	 */
	private String UpdateFrameList(int pos, String CANFrameCommand)
    {
        String index = "";
        if (pos >= 0)
            index = String.valueOf(pos + 1) + ". ";
        String listItem = index;
        // A null command adds no row and returns only the index text.
        if( CANFrameCommand != null) {
            if (CANFrameCommand.length() > 0) {
                StringTokenizer st = new StringTokenizer(CANFrameCommand);
                for (int i = 0; i < 4; i++) {
                    String token;
                    if (st.hasMoreTokens()) {
                        token = st.nextToken();
                        switch (i) {
                            case 0:
                                listItem = index;
                                break;
                            case 1:
                                listItem += "  ID: 0x" + token;
                                break;
                            case 2:
                                listItem += "  Len: " + token;
                                break;
                            case 3:
                                listItem += "  Data: " + token;
                                break;
                        }
                    }
                }
            }
            if(pos >= 0) // this is the request to update list
            {
                _lvList.add(listItem);
                // Once a row is added and the adapter exists, an empty string is returned; the
                // callers that add rows ignore the result.
                if (_lvAdapter != null) {
                    _lvAdapter.notifyDataSetChanged();
                    listItem = "";
                }
            }
        }
        return listItem;
    }

    /**
     * Closes the gap at hole by moving each later slot down one: with four slots and hole 1, slots
     * 2 and 3 move to 1 and 2 and slot 3 is emptied. The rows are then rebuilt from the non-empty
     * commands and the message is saved to BTApplication.
     */
    private void removeCANFrameFromList(int hole)
    {
        int i = hole;
        for(; i< BTApplication.getApplication().getCANScopeFrameListNumber()-1; i++)
        {
            _btBravitecMessage.setCANFrameCommand(i, _btBravitecMessage.getCANFrameCommand(i + 1));
            _btBravitecMessage.setCANFrameData(i, _btBravitecMessage.getCANFrameData(i+1));
        }
        // Free the last slot after shifting the frames down
        _btBravitecMessage.setCANFrameCommand(i, "");
        _btBravitecMessage.setCANFrameData(i, "");
        _lvList.clear();
        for (int j = 0; j < BTApplication.getApplication().getCANScopeFrameListNumber(); j++)
            if(!_btBravitecMessage.getCANFrameCommand(j).isEmpty())
                UpdateFrameList(j, _btBravitecMessage.getCANFrameCommand(j));
        BTApplication.getApplication().set_btCANFrameRecord(_btBravitecMessage);
    }
}
