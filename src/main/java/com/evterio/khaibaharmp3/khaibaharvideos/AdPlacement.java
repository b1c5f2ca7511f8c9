package com.evterio.khaibaharmp3.khaibaharvideos;

/** Where ActivityHooks places an ad; NONE places none. */
public enum AdPlacement
{
    NONE
}
