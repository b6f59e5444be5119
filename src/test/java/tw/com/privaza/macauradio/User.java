package tw.com.privaza.macauradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.function.BooleanSupplier;

/** What a user does on the phone in the tests: first start, starring and tapping stations. */
public final class User {

	/** A first start: day theme, storage granted, first sync, then the main screen. */
	public static MainActivity mainScreen(Phone phone) {
		Activity activity = phone.launch();
		for (int step = 0; !(activity instanceof MainActivity) && step < 6; step++) {
			phone.run(300);
			phone.answerDialog();
			if (activity instanceof ChoiceThemeActivity)
				phone.chooseTheme(false);
			activity = phone.follow(20000);
		}
		return (MainActivity) activity;
	}

	/** The row of the station whose title starts with name in the channels tab, scrolled into view. */
	public static View stationRow(MainActivity activity, String name) {
		ExpandableListView list = activity.findViewById(R.id.channelExpandableListView);
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
			list.expandGroup(group);
			list.setSelectedChild(group, 0, true);
			shadowOf(Looper.getMainLooper()).idle();
			View row = row(list, name);
			if (row != null)
				return row;
		}
		throw new AssertionError("no station " + name);
	}

	public static void tapStation(MainActivity activity, String name) {
		ExpandableListView list = activity.findViewById(R.id.channelExpandableListView);
		View row = stationRow(activity, name);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps the n-th row (from 0) of the favourites tab. */
	public static void tapFavourite(MainActivity activity, int n) {
		((ViewPager) activity.findViewById(R.id.mainPager)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.draplistview);
		list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
	}

	/** Runs the phone until the condition holds, at most for the given time. */
	public static boolean await(Phone phone, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			phone.run(200);
		return condition.getAsBoolean();
	}

	private static View row(ExpandableListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.textviewTitle);
			if (title != null && title.getText().toString().startsWith(name))
				return list.getChildAt(i);
		}
		return null;
	}
}
