package tw.com.privaza.macauradio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The README's start command (mvn test -Dtest=StartAppExample): starts the stand-in server, taps
 * the launcher icon, and follows each screen the app opens, as a user on a phone would on a first
 * start (grants storage, chooses the day theme, or the night theme with -Dtheme=night). Each screen
 * goes to target/screens/NN-ActivityName.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppExample {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(443);
		server.start();
		try {
			Phone phone = new Phone();
			Activity activity = phone.launch();
			boolean night = "night".equals(System.getProperty("theme"));
			for (int step = 0; activity != null && step < 10; step++) {
				phone.run(500);
				System.out.println(activity.getClass().getSimpleName() + ": " + phone.screen());
				phone.answerDialog();
				if (activity instanceof ChoiceThemeActivity)
					phone.chooseTheme(night);
				Activity next = phone.follow(20000);
				if (next == null)
					break;
				activity = next;
			}
			phone.run(3000);
			System.out.println(phone.current.getClass().getSimpleName() + ": " + phone.screen());
		} finally {
			server.stop();
		}
	}
}
