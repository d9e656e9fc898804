package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

/**
 * Adds nothing to BTBravitecMessage; it gives the flash memory screen its own message type.
 */
public class BTAX141100FlashMemConfigMessage extends BTBravitecMessage {
    public BTAX141100FlashMemConfigMessage() {

    }
}
