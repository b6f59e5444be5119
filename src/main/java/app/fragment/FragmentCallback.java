package app.fragment;

/**
 * Callback type that DynamicListView.setCallback takes.
 */
public interface FragmentCallback {
}
