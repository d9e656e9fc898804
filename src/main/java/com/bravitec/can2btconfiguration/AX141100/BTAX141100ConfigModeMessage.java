/*
 * Message type for configuration mode, adding nothing to its BTBravitecMessage base.
 */
package com.bravitec.can2btconfiguration.AX141100;

import com.bravitec.can2btconfiguration.BTEngine.BTBravitecMessage;

public class BTAX141100ConfigModeMessage extends BTBravitecMessage
{
    public BTAX141100ConfigModeMessage() {

        super();

    }

}
