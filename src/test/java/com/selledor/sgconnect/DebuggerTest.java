/*
 * Checks that Debugger's log reaches linked Android views. A vertical LinearLayout inside a
 * ScrollView gets one TextView row per message, newest first and capped at fifty, and a lone
 * TextView shows only the latest message. Each test links views in a fresh Robolectric activity
 * and logs, then idles the main looper, because rows appear only after that looper runs. The
 * @After step replaces both static links and restores the static debug level, so no test logs into
 * another test's views.
 */
package com.selledor.sgconnect;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Glove;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The library's log in an app's views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Glove.DeviceShadow.class, Glove.AdapterShadow.class})
public class DebuggerTest
{
    private AppCompatActivity activity;
    private ScrollView scrollView;
    private LinearLayout list;
    // Read once per test instance before any test changes the static level, so that Unlink can put
    // it back.
    private final DebugLvl level = Debugger.debugLevel;

    @Before
    public void SetUp()
    {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        scrollView = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Makes the list far taller than the 100-pixel viewport used in ListScrollsBackToTheTop,
        // so a scroll to 500 is possible.
        list.setMinimumHeight(2000);
        scrollView.addView(list);
        activity.setContentView(scrollView);
    }

    @After
    public void Unlink()
    {
        // The links are static: later tests must not log into these views.
        Debugger.LinkDebugger((TextView) null);
        // A throwaway layout takes the place of this test's list in the static link.
        Debugger.LinkDebugger(null, new LinearLayout(activity));
        Debugger.debugLevel = level;
    }

    private static void Idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String Row(int index)
    {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void ListShowsNewestOnTopAtMostFifty()
    {
        Debugger.LinkDebugger(activity, list);
        for (int i = 0; i < 60; i++)
        {
            Debugger.Log("message " + i, DebugLvl.ERRORSONLY);
        }
        Idle();
        // Sixty messages against a cap of fifty leave messages 59 down to 10, so the ten oldest (0
        // to 9) were dropped from the bottom.
        assertEquals(50, list.getChildCount());
        assertEquals("message 59", Row(0));
        assertEquals("message 10", Row(49));
    }

    @Test
    public void ListScrollsBackToTheTop()
    {
        Debugger.LinkDebugger(activity, list);
        Idle();
        // Measure and layout give the ScrollView a 200 by 100 viewport. Without them ScrollView
        // clamps scrollTo to zero, and the later check of scroll 0 would prove nothing.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 200, 100);
        scrollView.scrollTo(0, 500);
        assertEquals(500, scrollView.getScrollY());

        Debugger.Log("newest", DebugLvl.ERRORSONLY);
        Idle();
        assertEquals("newest", Row(0));
        // A new top row must bring the view back to the top, so the newest message is in sight.
        assertEquals(0, scrollView.getScrollY());
    }

    @Test
    public void LevelLeavesOutMessages()
    {
        Debugger.LinkDebugger(activity, list);
        Debugger.debugLevel = DebugLvl.NEWDEVICES;
        Debugger.Log("new device", DebugLvl.NEWDEVICES);
        Debugger.Log("tick", DebugLvl.ALL);
        Idle();
        // Only the top row is checked by content: the ALL-level message must not sit above the
        // NEWDEVICES one.
        assertEquals(2, list.getChildCount());
        assertEquals("new device", Row(0));
    }

    @Test
    public void TextViewShowsTheLatestMessage()
    {
        TextView text = new TextView(activity);
        activity.setContentView(text);
        Debugger.LinkDebugger(text);
        Debugger.Log("first", DebugLvl.ERRORSONLY);
        Debugger.Log("latest", DebugLvl.ERRORSONLY);
        Idle();
        assertEquals("latest", text.getText().toString());
    }
}
