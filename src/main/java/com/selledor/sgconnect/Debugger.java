/*
 * Sends log messages, filtered by DebugLvl, to one Android view that the app links: either a
 * single TextView that shows only the latest message, or a LinearLayout inside a ScrollView that
 * keeps a newest-first history. Log is called from worker threads such as the scanner loop, so
 * every view change is posted to run on that view's UI thread.
 */
package com.selledor.sgconnect;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Debugger
{
    /**
     * Messages above this level are dropped; with ALLCONNECTIONS (4), messages at THREADS, SENT,
     * RECEIVED and ALL are not shown.
     */
    public static DebugLvl debugLevel = DebugLvl.ALLCONNECTIONS;

    private static TextView debugTxt;
    private static LinearLayout debugList = null;
    private static ScrollView scrollView = null;
    private static AppCompatActivity appContext = null;

    private static int maxListMessages = 50;

    public static void LinkDebugger(TextView debugElement)
    {
        debugTxt = debugElement;
        Log("SGConnect Debugger Linked to this element", DebugLvl.ERRORSONLY);
    }

    /**
     * The list's parent must be a ScrollView, or the cast below throws.
     */
    public static void LinkDebugger(AppCompatActivity context, LinearLayout debugElement)
    {
        debugList = debugElement;
        appContext = context;
        scrollView = (ScrollView) debugList.getParent();
        Log("SGConnect Debugger Linked to this element", DebugLvl.ERRORSONLY);
    }

    public static void Log(String message, DebugLvl level)
    {
        if (level.value <= debugLevel.value)
        {
            // A linked TextView takes precedence over a linked list, and with neither linked the
            // message is discarded.
            if (debugTxt != null)
            {
                debugTxt.post(new Runnable() {
                    @Override
                    public void run() {
                        debugTxt.setText(message);
                    }
                });
            }
            else if (appContext != null && debugList != null)
            {
                final TextView txtElement = new TextView(appContext);
                txtElement.setText(message);

                // Newest messages go on top; the oldest is dropped once the list is full.
                debugList.post(new Runnable() {
                    @Override
                    public void run() {

                        int childCount = debugList.getChildCount();
                        // With 50 children already present, the bottom (oldest) view is removed
                        // before the insert, so the list stays at 50.
                        if ((childCount + 1) > maxListMessages)
                        {
                            debugList.removeViewAt(childCount - 1);
                        }
                        debugList.addView(txtElement, 0);
                    }
                });
                if (scrollView != null)
                {
                    // Back to the top, where the new message is.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    });
                }
            }
        }
    }

}
