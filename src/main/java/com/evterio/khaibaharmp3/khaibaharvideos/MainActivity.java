/*
 * Builds its list from ActionBarHelper's section table: row i shows getTitle(this, i), and a click
 * on row i starts the activity named by SECTION_CLASSES[i].
 */
package com.evterio.khaibaharmp3.khaibaharvideos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/** The start: lists the app's sections by title and opens the one clicked. */
public class MainActivity extends SherlockListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // There is one title per section class, so a row's position is also its index into
        // SECTION_CLASSES, which onListItemClick relies on.
        String[] titles = new String[ActionBarHelper.SECTION_CLASSES.length];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = ActionBarHelper.getTitle(this, i);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        startActivity(new Intent().setClassName(this, ActionBarHelper.SECTION_CLASSES[position]));
    }
}
