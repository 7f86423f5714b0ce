/*
 * Narrows the support ViewPager's page-change callbacks to a two-method interface:
 * setOnPageChangeListener wraps the given listener in a ViewPager.OnPageChangeListener that
 * forwards scroll and selection calls and drops scroll-state changes.
 */
package com.app.free.studio.customer;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * A SwipeViewPager whose page listener has only the two callbacks the lock screen uses.
 */
public class CustomerViewPager extends SwipeViewPager {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);
    }

    public CustomerViewPager(Context context) {
        super(context);
    }

    /**
     * The listener must not be null, since the wrapper calls it unchecked. The wrapper goes
     * through ViewPager's single-listener setter, so it replaces any listener set before.
     */
    public void setOnPageChangeListener(final CustomerViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            // Idle, dragging and settling states are not passed on.
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
