package com.evterio.khaibaharmp3.khaibaharvideos;

/** State of a PlaylistStore or PlaylistExpander task. CANCELLED is set from another thread. */
public enum TaskState
{
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
