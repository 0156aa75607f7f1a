// Stand-in for the support library's LinearLayoutManager (v7): the platform's internal copy, a
// vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }
}
