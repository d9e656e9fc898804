/*
 * Empty message type for the pin screen, adding nothing to BTBravitecMessage.
 */
package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

public class BTAX141100PinConfigMessage extends BTBravitecMessage {
}
