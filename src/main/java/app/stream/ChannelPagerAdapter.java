/*
 * Supplies the pager's pages, with one page per entry in categories; those strings are also the
 * tab titles. Position 1 gets a favorites fragment, position 2 a recorder fragment, and every
 * other position a channel fragment. Weak references to the fragments the pager actually creates
 * or restores are kept by position. This lets getFragment reach a live page without keeping it in
 * memory.
 */
package app.stream;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragment.ChannelFragment;
import app.fragment.FavoriteChannelFragment;
import app.fragment.RecorderFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChannelPagerAdapter extends FragmentPagerAdapter {
    public ArrayList<String> categories;
    public final SparseArray<WeakReference<Fragment>> fragmentRefs=new SparseArray<>();

    public ChannelPagerAdapter(FragmentManager fm,ArrayList<String> categories) {
        super(fm);
        this.categories=categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem may hand back a fragment the FragmentManager restored instead of a
        // new one from getItem. That is why the reference is recorded here rather than in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position,new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before the base class detaches the fragment, so getFragment returns null for
        // pages that are no longer instantiated.
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        if(position==1) return new FavoriteChannelFragment();
        if(position==2) return new RecorderFragment();
        return new ChannelFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position);
    }

    public Fragment getFragment(int position){
        WeakReference<Fragment> ref=fragmentRefs.get(position);
        if(ref!=null){
            // This is also null once the fragment has been garbage-collected.
            return ref.get();
        }
        return null;
    }
}
