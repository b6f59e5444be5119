package app.fragment;

/**
 * Implemented by MainActivity, the host of the tabs.
 */
public interface MainCallbacks extends BaseFragment.MyCallback {
}
