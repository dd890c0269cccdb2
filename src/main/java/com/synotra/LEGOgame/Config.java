package com.synotra.LEGOgame;

public class Config
{

    // Set true if this build needs to work with GoogleConnect ( Google play etc )
    static final public boolean GOOGLEBUILD = true;

    /**
     * GPlusLogin checks this: when false, no achievements client is built and unlock calls are
     * skipped.
     */
    static final public boolean ENABLEACHIEVEMENTS = true;

    static final public boolean ENABLEGAMECICLE = false;


    static final public boolean ENABLEGPUDEBUGGING = false;

    // Support for expansion files ( patch, obb etc )
    static final public boolean ENABLEDOWNLOADER = true;

    static final public boolean DEBUG=false;      // Extra debug and logs

    /**
     * Settings are compile-time constants, so branches on them are fixed per build.
     */
    static final public boolean USINGGOOGLEPLAYSERVICES=true;
}
