package app.stream;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import b.l.a.i_2;
import b.l.a.p;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChannelPagerAdapter extends p {
    public ArrayList<String> categories;
    public final SparseArray<WeakReference<Fragment>> fragmentRefs=new SparseArray<>();

    public ChannelPagerAdapter(i_2 fm,ArrayList<String> categories) {
        super(fm);
        this.categories=categories;
    }

    @Override
    public int a() {
        return categories.size();
    }

    @Override
    public Object a(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.a(container, position);
        fragmentRefs.put(position,new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.a(container, position, object);
    }

    public Fragment getFragment(int position){
        WeakReference<Fragment> ref=fragmentRefs.get(position);
        if(ref!=null){
            return ref.get();
        }
        return null;
    }
}
