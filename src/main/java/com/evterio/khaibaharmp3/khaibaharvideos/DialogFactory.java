package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Builds dialog id 0, the one every screen leaves to this factory. */
public final class DialogFactory
{
    private DialogFactory()
    {
    }

    public static Dialog createDialog(Context context)
    {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
