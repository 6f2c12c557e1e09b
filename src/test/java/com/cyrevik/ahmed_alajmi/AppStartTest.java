/*
 * Starts the player screen and checks what it first shows: the toolbar title, one row per entry of
 * the track title array with the matching description, and "No track" as the now-playing title
 * before anything plays.
 */
package com.cyrevik.ahmed_alajmi;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void screenShowsTheRowsBuiltFromTheTrackArrays() {
        AppHost host = new AppHost();
        Audio23503 screen = Robolectric.buildActivity(Audio23503.class).setup().get();
        // Lets the services that the starting screen launched run before anything is checked.
        host.runStartedServices();

        assertEquals("Audio Player", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 480 x 800 so that it creates its child
        // rows; otherwise there would be no children to count.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] titles = screen.getResources().getStringArray(R.array.Audio23503_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio23503_track_descriptions);
        // Holds only while every row fits in 800 pixels, because the RecyclerView creates children
        // only for the rows it lays out.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        }
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
