package com.app.free.studio.customer;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Adapter base for CustomerPager: pages are removed by position alone.
 */
public abstract class CustomerPagerBase extends PagerAdapter {

    /**
     * Subclasses get no page object, so removal has to work from the position alone.
     */
    public abstract void destroyItem(View container, int position);

    @Override
    public void destroyItem(View container, int position, Object object) {
        destroyItem(container, position);
    }
}
