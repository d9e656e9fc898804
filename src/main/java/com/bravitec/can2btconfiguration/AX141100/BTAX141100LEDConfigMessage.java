package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

/**
 * Adds nothing to BTBravitecMessage; it gives the LED screen its own message type.
 */
public class BTAX141100LEDConfigMessage extends BTBravitecMessage {
    public BTAX141100LEDConfigMessage() {

    }
}
