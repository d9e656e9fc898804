/*
 * Holds the CAN scope frames as a fixed array of slots, one per
 * BTApplication.getCANScopeFrameListNumber() at construction time. Each slot has a command string
 * and a data string that both start empty, and an empty data string marks a free slot. The
 * accessors index the array directly, so a position outside 0 to count-1 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTApplication;
import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

public class BTAX141100CANScopeMessage extends BTBravitecMessage
{
    public class ax141100CANFrames {
        private String _frameCommand;
        public void set_frameCommand(String _frameCommand) {
            this._frameCommand = _frameCommand;
        }
        public String get_frameCommand() {
            return _frameCommand;
        }

        private String _frameData;
        public void set_frameData(String _frameData) {
            this._frameData = _frameData;
        }
        public String get_frameData() {
            return _frameData;
        }

        public ax141100CANFrames(){
            _frameCommand = "";
            _frameData = "";
        }
    }
    /**
     * The array length is fixed when the message is created, and a later change in the
     * application's count does not resize it.
     */
    private ax141100CANFrames ax141100CANFramesArray[] = new ax141100CANFrames[BTApplication.getApplication().getCANScopeFrameListNumber()];

    /**
     * Fills every slot so that the getters never return from a null element.
     */
    public BTAX141100CANScopeMessage()
    {
        super();
        for (int i = 0; i < BTApplication.getApplication().getCANScopeFrameListNumber(); i++ )
            ax141100CANFramesArray[i] = new ax141100CANFrames();
    }

    protected void setCANFrameCommand(int position, String command) {
        ax141100CANFramesArray[position].set_frameCommand(command);
    }
    protected String getCANFrameCommand(int position) {
        return ax141100CANFramesArray[position].get_frameCommand();
    }

    protected void setCANFrameData(int position, String command) {
        ax141100CANFramesArray[position].set_frameData(command);
    }
    protected String getCANFrameData(int position) {
        return ax141100CANFramesArray[position].get_frameData();
    }
}
