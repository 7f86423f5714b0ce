package com.app.free.studio.customer;

import android.content.Context;

/**
 * The pager of page modes 0 and 1.
 */
public class CustomerPager extends CustomerViewPager {

    /**
     * Behaves exactly as CustomerViewPager and only adds this constructor.
     */
    public CustomerPager(Context context) {
        super(context);
    }
}
