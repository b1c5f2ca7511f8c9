package com.evterio.khaibaharmp3.khaibaharvideos;

/** How an expandable playlist is refreshed: only when the user or the screen asks for it. */
public enum ExpandMode
{
    MANUAL
}
