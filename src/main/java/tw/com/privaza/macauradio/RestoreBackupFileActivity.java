/*
 * Restores favourite channels from a backup file whose path comes from the intent's data URI. The
 * file is read whole, decrypted with AESCrypt using a key from string resources, and split into
 * records and fields. Each channel whose ID is not already stored is added through
 * FavoriteChannelDao. A single dialog builder serves both outcomes: a failure message whose button
 * closes the screen, or a success message whose button restarts the app from WelcomeActivity.
 */
package tw.com.privaza.macauradio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.scottyab.aescrypt.AESCrypt;

import app.alarm.FavoriteChannelDao;
import app.alarm.ThemeUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import tw.com.privaza.macauradio.controller.FavoriteChannel;

/**
 * 從備份檔案還原頻道
 **/
public class RestoreBackupFileActivity extends AppCompatActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout inflates with it.
		ThemeUtils.applyActivityTheme(this);
		setContentView(R.layout.activity_restore_backup_file);

		int dialogTheme = ThemeUtils.getDialogTheme(this);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, dialogTheme);
		dialogBuilder.setTitle(R.string.app_name);
		dialogBuilder.setIcon(R.drawable.exportfile);

		// This button only finishes the activity, and it stays in effect for the failure dialogs
		// below.
		dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestoreBackupFileActivity.this.finish();
			}
		});

		String filePath = getIntent().getData().getPath();

		// Paths shorter than 20 characters are rejected before any file access; for example,
		// "/sdcard/b.txt" (13 characters) shows the failure dialog.
		if (filePath == null || filePath.length() < 20) {
			dialogBuilder.setMessage(getResources().getString(R.string.restore_fail));
			dialogBuilder.show();
			return;
		}

		TextView textViewOutput = (TextView) findViewById(R.id.textOutput);
		textViewOutput.setText(filePath);

		try {
			FileInputStream inputStream = new FileInputStream(filePath);

			// The file is copied in 256-byte chunks until read returns -1, so the whole file is
			// collected before decryption.
			byte[] buffer = new byte[256]; 
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int readLen = 0;
			while ((readLen = inputStream.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, readLen);  
			}

			// The backup is read as UTF-8 text, the base64 ciphertext that AESCrypt.decrypt takes.
			// A wrong key or a damaged file throws, and the user sees the failure dialog.
			String encryptedData = byteArrayOutputStream.toString("UTF-8");
			String message = AESCrypt.decrypt(getString(R.string.AESCrypt_key), encryptedData);

			List<FavoriteChannel> favorList = new ArrayList<FavoriteChannel>();

			// Records are separated by the full-width bar ｜ and fields by commas. Each record
			// needs at least six fields, in the order country code, category, ID, name, MMS, type.
			String[] lines = message.split("｜");
			for (String line : lines) {
				// A record with fewer than six fields throws ArrayIndexOutOfBoundsException. All
				// records are parsed before any is saved, so such a file adds nothing and shows
				// the failure text with the exception message.
				String[] items = line.split(",");

				FavoriteChannel favoriteChannel = new FavoriteChannel();
				favoriteChannel.setCountryCode(items[0]);
				favoriteChannel.setCategoryName(items[1]);
				favoriteChannel.setChannelID(items[2]);
				favoriteChannel.setChannelName(items[3]);
				favoriteChannel.setChannelMMS(items[4]);
				favoriteChannel.setChannelType(items[5]);

				favorList.add(favoriteChannel);
			}

			byteArrayOutputStream.close();
			inputStream.close();

			for (FavoriteChannel favoriteChannel : favorList) {
				// Channels whose ID is already stored are skipped, so restoring the same backup
				// twice adds no duplicates.
				if (FavoriteChannelDao.getFavoriteChannel(getApplicationContext(), favoriteChannel.getChannelID()) == null) {
					FavoriteChannelDao.addFavorite(getApplicationContext(), favoriteChannel);
				}
			}

			dialogBuilder.setMessage(R.string.restore_success_restart);
			dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.postMessage(8002);
				}
			});
			// The button set last is the one the dialog shows. It relaunches WelcomeActivity in a
			// fresh task so every screen is rebuilt, then closes this one.
			dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 轉到新的Activity
					Intent intent = new Intent(RestoreBackupFileActivity.this, WelcomeActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(intent);

					RestoreBackupFileActivity.this.finish();
				}
			});
			dialogBuilder.show();

		} catch (Exception e) {
			e.printStackTrace();
			dialogBuilder.setMessage(getResources().getString(R.string.restore_fail) + "\r\n" + e.getMessage());
			dialogBuilder.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

}
