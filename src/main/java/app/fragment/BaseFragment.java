package app.fragment;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.prefs.RadioSettings;

import tw.com.privaza.macauradio.R;

/**
 * Common base of the channel, favourite and recorder tabs.
 */
public class BaseFragment extends Fragment {

	/**
	 * What the tabs' host activity implements (MainActivity, through MainCallbacks).
	 */
	public interface MyCallback extends FragmentCallback {
	}

	/**
	 * Marks the row of the channel playing now with the theme's highlight colour (night theme:
	 * colorAccentNight, else colorPrimary). Rows are recycled, so any other row is reset.
	 */
	public static void bindChannelItem(Context context, LinearLayout rowLayout, String channelId) {
		if (RadioSettings.getPlayChannelId(context).equals(channelId)) {
			int color = R.color.colorPrimary;
			if (RadioSettings.getCurrentTheme(context) == 1) {
				color = R.color.colorAccentNight;
			}
			rowLayout.setBackgroundColor(context.getResources().getColor(color));
		} else {
			rowLayout.setBackgroundResource(0);
		}
	}

}
