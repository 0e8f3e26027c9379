// Stand-in for the Android support library's LinearLayoutManager: scrolls the stand-in
// RecyclerView to a row and finds the first row that is wholly on screen.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(final int position)
    {
        // Rows get their place at the next layout pass.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                View row = recyclerView.getRow(position);
                if (row != null)
                    recyclerView.scrollTo(0, row.getTop());
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition()
    {
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.getRowCount(); i++)
        {
            View row = recyclerView.getRow(i);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0)
                return i;
        }
        return -1;
    }
}
