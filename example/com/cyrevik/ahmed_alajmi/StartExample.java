/*
 * Drives one start of the app. AppHost is built first so the services and bindings exist;
 * Audio23503 is then brought through setup and the started services are drained. Finally it prints
 * the toolbar title, each row the recycler creates, and the player's track title. The list is
 * measured and laid out by hand at 480 by 800 so that it creates the rows to print.
 */
package com.cyrevik.ahmed_alajmi;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen under Robolectric, lets the services that it starts run, and
 * prints what the screen shows. Run it with the start command of the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio23503 screen = Robolectric.buildActivity(Audio23503.class).setup().get();
        // Run after setup so that services started during the activity's creation, and those they
        // start in turn, finish before the screen is read.
        host.runStartedServices();

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Player: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }

    /**
     * Joins the texts of a row depth-first with " - ", skipping empty ones; for example a row with
     * title "A", an empty subtitle and "3:00" gives "A - 3:00".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    line.append(line.length() > 0 ? " - " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
