/*
 * Handles media button broadcasts by mapping key codes to radio actions. It starts or pauses
 * playback through NetworkChangeReceiver according to the stored play state, or steps to the next
 * or previous channel through RadioHelper. A static counter lets only every other event act, and
 * an ordered broadcast is aborted once it has been handled.
 */
package tw.com.privaza.macauradio.controller;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.prefs.RadioSettings;

import base.util.RadioHelper;

public class MediaButtonReceiver extends androidx.media.session.MediaButtonReceiver {

	// Only the first of every two received button events is acted on
	public static int pressCount = 0;

	public static void playNext(Context context)
	{
		RadioHelper.playNextChannel(context);
	}
	
	public static void playPrevious(Context context)
	{
		RadioHelper.playPreviousChannel(context);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
		System.out.println("Receiver bluetooth");
		// Counter trace: the first event makes pressCount 1 and acts; the second makes it 2, is
		// ignored, and the reset at the end returns it to 0. The reset sits outside the try, so it
		// runs even when handling throws.
		pressCount++;
		try {
	    	// A null action or a missing key event throws and lands in the outer catch.
	    	if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
	    		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	    		final int keyCode = event.getKeyCode();
	    		switch (keyCode) {
	    		case KeyEvent.KEYCODE_MEDIA_PLAY:
	    			System.out.println("PLAY");
					if(pressCount == 1){
						if(!RadioSettings.getPlayState(context).equals("P")){
							NetworkChangeReceiver.startRadio(context, 500);
							System.out.println("Start Bluetooth Control Button.");
						}
					}
	    			break;
	    		case KeyEvent.KEYCODE_MEDIA_PAUSE:
	    			System.out.println("PAUSE");
					if(pressCount == 1){
						if(RadioSettings.getPlayState(context).equals("P")){
							NetworkChangeReceiver.pauseRadio(context);
							System.out.println("Pause Bluetooth Control Button.");
						}
					}

					break;
	    		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	    			System.out.println("PLAY_PAUSE");
					try{
						if(pressCount == 1){
							if(RadioSettings.getPlayState(context).equals("P")){
								NetworkChangeReceiver.pauseRadio(context);
								System.out.println("Pause Bluetooth Control Button.");
								// This break leaves the switch, so a pause request never also
								// reaches the start check below.
								break;
							}
							if(!RadioSettings.getPlayState(context).equals("P")){
								NetworkChangeReceiver.startRadio(context, 500);
								System.out.println("Start Bluetooth Control Button.");
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
	    			break;
	    		case KeyEvent.KEYCODE_MEDIA_STOP:
	    			System.out.println("STOP");
					break;
	    		case KeyEvent.KEYCODE_HEADSETHOOK:
	    			System.out.println("HEADSETHOOK");

					try{
						if(pressCount == 1){
							if(RadioSettings.getPlayState(context).equals("P")){
								NetworkChangeReceiver.pauseRadio(context);
								System.out.println("Pause HEADSETHOOK");
							}
							else if(RadioSettings.getPlayState(context).equals("A")){
								NetworkChangeReceiver.startRadio(context, 500);
								System.out.println("Start HEADSETHOOK");
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();
					}
	    			break;
	    		case KeyEvent.KEYCODE_MEDIA_NEXT:
	    			System.out.println("NEXT");
					if(pressCount == 1){
	    				playNext(context);
	    			}
	    			break;
	    		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	    			System.out.println("PREVIOUS");
					if(pressCount == 1){
	    				playPrevious(context);
	    			}
	    			break;
	    		}

				// Aborting keeps lower-priority receivers of an ordered broadcast from handling
				// the same key.
				if(this.isOrderedBroadcast()){
					abortBroadcast();
				}
	    	}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		if(pressCount > 1){
			pressCount = 0;
		}
  }
}
