/*
 * Holds process-wide state: a static reference to itself, a CAN frame list size of 10 with two
 * string arrays of that length, one shared frame record, and a static connection flag. Callers
 * reach it through the static getters, which depend on onCreate having run first.
 */
package com.bravitec.can2btconfiguration.BTEngine;

import android.app.Application;
import android.content.Context;

public class BTApplication extends Application {
    private static BTApplication currentApp;
    private short CANScopeFrameListNumber;

    private String[] CANMessageCommandArray, CANMessageDataArray;
    private BTBravitecMessage _btCANFrameRecord;
    /**
     * Static, so it is read without an instance and reset to false whenever onCreate runs.
     */
    private static boolean _ConnectionEstablished;
    @Override
    public void onCreate()
    {
        super.onCreate();
        currentApp = this;
        // The two arrays below take their length from this value, so it must be set before they
        // are created; getCANScopeFrameListNumber reports the same 10.
        CANScopeFrameListNumber = 10;
        CANMessageCommandArray = new String[CANScopeFrameListNumber];
        CANMessageDataArray = new String[CANScopeFrameListNumber];
        _btCANFrameRecord = null;
        _ConnectionEstablished = false;
    }

    public static BTApplication getApplication() {
        return currentApp;
    }

    public static Context getContext()
    {
        return currentApp.getApplicationContext();
    }

    public short getCANScopeFrameListNumber()
    {
        return CANScopeFrameListNumber;
    }

    public void set_btCANFrameRecord(BTBravitecMessage btCANFrameRecord)
    {
        _btCANFrameRecord = btCANFrameRecord;
    }

    public BTBravitecMessage get_btCANFrameRecord()
    {
        return _btCANFrameRecord;
    }

    public static boolean getConnectionEstablished()
    {
        return _ConnectionEstablished;
    }

    public static void setConnectionEstablished(boolean isEstablished)
    {
        _ConnectionEstablished = isEstablished;
    }

}
