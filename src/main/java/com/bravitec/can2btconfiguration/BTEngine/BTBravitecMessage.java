/*
 * Empty abstract base type for the messages that screens store and return.
 */
package com.bravitec.can2btconfiguration.BTEngine;

abstract public class BTBravitecMessage {

    public BTBravitecMessage()
    {

    }

}
