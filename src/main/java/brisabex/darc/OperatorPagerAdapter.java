/*
 * Supplies a fixed number of pages, each a new SkuListFragment that is given its position and
 * shares the same operator and drawable ids.
 */
package brisabex.darc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.recharge.SkuListFragment;

public class OperatorPagerAdapter extends FragmentPagerAdapter {
    private int count;
    private int operatorId;
    private int drawableId;

    OperatorPagerAdapter(FragmentManager fragmentManager, int count, int operatorId, int drawableId) {
        super(fragmentManager);
        this.count = count;
        this.operatorId = operatorId;
        this.drawableId = drawableId;
    }

    /**
     * The page count is the value given at construction and does not change afterwards.
     */
    @Override
    public int getCount() {
        return count;
    }

    /**
     * Builds a fresh fragment for each request; only position differs between pages, and the
     * bundle is handed to the fragment through setArguments.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("operatorId", operatorId);
        args.putInt("drawableId", drawableId);
        Fragment fragment = SkuListFragment.newInstance();
        fragment.setArguments(args);
        return fragment;
    }
}
