package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

/**
 * Adds nothing to BTBravitecMessage; it gives the misc screen its own message type.
 */
public class BTAX141100MiscConfigMessage extends BTBravitecMessage {
    public BTAX141100MiscConfigMessage() {

    }
}
