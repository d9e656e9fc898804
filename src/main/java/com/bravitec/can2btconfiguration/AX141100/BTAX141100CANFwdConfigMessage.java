package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

/**
 * Adds no fields to BTBravitecMessage; BTAX141100CANFwdConfig.newInstance takes this type.
 */
public class BTAX141100CANFwdConfigMessage extends BTBravitecMessage {
    public BTAX141100CANFwdConfigMessage() {
    }
}
