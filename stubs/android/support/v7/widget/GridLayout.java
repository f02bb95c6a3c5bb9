// Stand-in for the support GridLayout (android.support.v7.widget.GridLayout, gridlayout-v7), which no registry serves: the framework's android.widget.GridLayout under the support name; LayoutParams and spec() are the framework's.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    /**
     * This reads android: attributes, unlike the support class, which reads app: ones.
     */
    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
