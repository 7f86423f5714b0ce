package com.app.free.studio.customer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of page modes 0 and 1.
 */
public class CustomerPager extends CustomerViewPager {

    public CustomerPager(Context context) {
        super(context);
    }

    public CustomerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
