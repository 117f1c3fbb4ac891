/*
 * Builds its list in code from the launcher titles array, and on a tap starts the class at the
 * same position in the classes array. The two arrays must be the same length and in the same
 * order.
 */
package com.mivorio.dev872461.app995822;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher and the screens' parent: lists the screens by title and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The tapped position indexes the classes array directly.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_screen_classes)[position]));
    }
}
