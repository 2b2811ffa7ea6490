/*
 * Fetches the update list through UpdateChecker, adds the tour's own package when a tour is passed
 * in, sums the package sizes and checks free space. It then downloads the packages one after
 * another on a worker thread, showing a three-digit percentage built from digit images. When the
 * downloads finish, it records the first run, syncs maps, reloads POI data and config, and opens
 * the next activity. The static startDownload is the entry point for other screens: it either
 * opens this screen, downloads on the caller's thread without UI, or goes straight to the next
 * activity when nothing needs updating. The cancelled flag, the byte counters and zipFile are
 * shared between the UI thread and the worker thread.
 */
package hu.miraria.guideathand.download_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.tour_module.model.Tour;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.maps.MapManager;

import app.web.ActivityTracker;
import app.web.BackHandler;
import app.web.FormatUtils;
import app.web.Logger;

import config.AppConfig;
import config.PreferenceStore;

import statistics.StatisticsSender;

import localization.Localizer;

public class DownloadActivity extends GAHActivity {

	/**
	 * When set, it is finished and cleared after a successful download, so the screen that
	 * launched the download also leaves the back stack.
	 */
	public static Activity previousActivity;
	
	private Logger logger = new Logger(getClass().getName());
	
	private Class nextActivity;
	
	private HashMap<String,Serializable> intentParams;
	
	private File zipFile;
	
	/**
	 * Written on the UI thread by cancelDownload and read by the worker thread between packages,
	 * hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	private Localizer texts;
	
	/**
	 * The sum of the size fields of all entries, used as the denominator of the percentage.
	 */
	private long totalBytes;
	
	/**
	 * Increased by the progress callback on the worker thread and read by runnables posted to the
	 * UI thread.
	 */
	private long downloadedBytes;
	
	/**
	 * Beyond the default back handling, with the exitOnBack extra it either lets BackHandler
	 * consume the event or frees the application.
	 */
	@Override
	public void handleBack() {
		super.handleBack();
		if (getIntent().getBooleanExtra("exitOnBack", false)) {
			if (BackHandler.handleBack(this)) {
				return;
			}
			((GuideAtHandApplication)getApplication()).free();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
	}
	
	/**
	 * The whole fetch-and-download sequence runs on every start; onStop cancels it, so a screen
	 * that becomes visible again starts over.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.track(this);
		
		final GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
		final UpdateChecker updateChecker = app.getRegistrableSingleton(UpdateChecker.class);
		
		texts = app.getRegistrableSingleton(Localizer.class);
		
		TextView downloadTextView = (TextView)findViewById(R.id.download_download_text);
		downloadTextView.setText(texts.getString("DownloadInProgress"));
		TextView cancelTextView = (TextView)findViewById(R.id.download_cancel_button);
		cancelTextView.setText(texts.getString("Cancel"));
		
		if(getIntent().getBooleanExtra("hide_cancel", false)){
			findViewById(R.id.download_cancel_button).setVisibility(View.GONE);
			findViewById(R.id.download_cancel_button_image).setVisibility(View.GONE);
		}
		
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadActivity.this.handleBack();
			}
		});
		findViewById(R.id.download_cancel_button_image).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DownloadActivity.this.handleBack();
			}
		});
		
		Intent i = getIntent();
		nextActivity = (Class)i.getExtras().get("nextActivity");
		intentParams = (HashMap)i.getExtras().get("intentParams");
		final HashMap<String,String> params = (HashMap)i.getExtras().get("params");
		
		// Statistics errors are only printed, so they never stop the download.
		try {
			String event = params.get("event");
			if ("first_run".equals(event)) {
				String networkOperator =
						((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
				// The operator string splits into its first three characters and the rest, e.g.
				// "12345" gives 123 and 45. A string shorter than three leaves both at 0. A string
				// of exactly three throws on the empty remainder, and the outer catch then skips
				// the statistics post.
				int mnc = 0, mcc = 0;
				if (networkOperator != null && networkOperator.length() >= 3) {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3));
				}
				StatisticsSender statisticsSender =
						app.getRegistrableSingleton(StatisticsSender.class);
				Map<String, String> statParams = new HashMap<String, String>();
				statParams.put("type", "app");
				statParams.put("language", params.get("lang"));
				statParams.put("phoneType", Build.MODEL);
				statParams.put("osType", "Android " + Build.VERSION.RELEASE);
				statParams.put("MCC", FormatUtils.pad(String.valueOf(mcc), 3, '0'));
				statParams.put("MNC", FormatUtils.pad(String.valueOf(mnc), 2, '0'));
				statParams.put("objectSetId", AppConfig.OBJECT_SET_ID);
				Log.i("stat_params", statParams.toString());
				statisticsSender.post("https://stats.example/statistics", statParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final List<String[]> packages = new ArrayList<String[]>();
		totalBytes = 0;
		try {
			// A fetch or parse failure in this block is caught below and ends the screen before
			// any download starts.
			UpdateChecker.TaskList updates = updateChecker.fetchList(params);
			
			// Append the tour's own package to the download list
			if (intentParams != null && intentParams.containsKey("tour")) {
				// tour.getContentPackage() is split on '#' and its first three parts become one extra entry with
				// target 0, in the same url#size#target form as the fetched entries. As in
				// startDownload, a string of fewer than three parts adds no entry.
				Tour tour = (Tour)intentParams.get("tour");
				if (tour.getContentPackage() != null) {
					String[] tourParts = tour.getContentPackage().split("#");
					if (tourParts.length >= 3) {
						String[] entries = new String[updates.entries.length + 1];
						for (int u = 0; u < updates.entries.length; u++) {
							entries[u] = updates.entries[u];
						}
						// E.g. "a#b#c" becomes "a@b#c#0", which later splits into the url "a@b",
						// the size "c" and target 0.
						entries[updates.entries.length] = tourParts[0]+"@"+tourParts[1]+"#"+tourParts[2]+"#0";
					
						updates.entries = entries;
					}
				}
			}
			
			// Each entry is url#size#target. A size that is not a number throws here and finishes
			// the screen.
			for (String entryString : updates.entries) {
				String[] entry = entryString.split("#");
				
				packages.add(entry);
				
				totalBytes += Long.parseLong(entry[1]);
			}
		} catch (Exception e) {
			logger.error("Cannot download update list!", e);
			finish();
			return;
		}
		
		((TextView)findViewById(R.id.download_size)).setText(formatSize(totalBytes));
		
		// With finishOnOk true, the space dialog's OK button closes this screen; returning here
		// starts no download.
		if( ! checkFreeSpace(this, totalBytes, true)) {
			return;
		}
		
		// Created on the UI thread here, so runnables posted from the worker thread update the
		// views on the main thread.
		final Handler uiHandler = new Handler();
				
		downloadedBytes = 0;
		// A stop cancels the download, so a screen started again downloads anew.
		cancelled = false;
		// Packages download in list order; the first one that UpdateChecker reports as failed
		// finishes the screen and skips all the post-download steps.
		new Thread(new Runnable() {
			public void run() {
				for (String[] entry : packages) {
					// Cancellation is checked only between packages. cancelDownload stops the
					// package in flight through UpdateChecker.
					if (cancelled) {
						return;
					} else {
						String url = entry[0].trim();
						
						// Turns the target field into a type and a sub-id, e.g. "6_12" gives {6,
						// 12}.
						int[] target = parseUpdateTarget(entry[2].trim());
						
						if (!updateChecker.download(url, target[0],
								params.get("lang"),
								params.get("walk_id"),
								target[1], new StatisticsSender.ProgressListener() {
							public void onProgress(final long byteCount) {
								downloadedBytes += byteCount;
								uiHandler.post(new Runnable() {
									public void run() {
										// E.g. 512 of 2048 bytes gives 25, so the digits are 0, 2
										// and 5. The hundreds digit is passed prevZero true, so
										// its 0 is drawn blank, and the tens digit is blank only
										// when both leading digits are 0. The display reads " 25",
										// and "100" when complete.
										long percent = downloadedBytes * 100 / totalBytes;
										
										long d1 = percent / 100;
										long d2 = (percent % 100) / 10;
										long d3 = percent % 10;
										
										((ImageView)findViewById(R.id.download_digit1)).setImageResource(digitDrawableFor(DownloadActivity.this, d1, true));
										((ImageView)findViewById(R.id.download_digit2)).setImageResource(digitDrawableFor(DownloadActivity.this, d2, d1 == 0));
										((ImageView)findViewById(R.id.download_digit3)).setImageResource(digitDrawableFor(DownloadActivity.this, d3, false));
									}
								});
							}
						}, new UpdateChecker.TaskListener() {
							// Clears the file of the previous package, so onStop deletes only a
							// file whose download has finished.
							public void onStarted() {
								zipFile = null;
								uiHandler.post(new Runnable() {
									public void run() {
										((TextView)findViewById(R.id.download_download_text)).setText(texts.getString("DownloadInProgress"));
									}
								});
							}
							public void onFinished(File file) {
								zipFile = file;
								uiHandler.post(new Runnable() {
									public void run() {
										((TextView)findViewById(R.id.download_download_text)).setText(texts.getString("InstallingUpdate"));
									}
								});
							}
						})) {
							finish();
							return;
						}
					}
				}
				//first_run event
				if ("first_run".equals(params.get("event"))) {
					PreferenceStore preferenceStore =
							app.getRegistrableSingleton(PreferenceStore.class);
					String key = "was_first_run";
					if (AppConfig.PER_SET_FIRST_RUN) {
						key += "_" + AppConfig.OBJECT_SET_ID + "_" + params.get("lang");
					}
					preferenceStore.put(key, true);
				}
				// Runs only after every package downloaded. POI reload errors are printed and do
				// not block the config reload or the next screen.
				app.getRegistrableSingleton(MapManager.class).syncMapsFromManifest();
				
				try {
					PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
					poiManager.resetCaches();
					poiManager.loadExtraPois();
					poiManager.loadCategories();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//uj config:
				GuideAtHandApplication.getInstance().loadConfig();
				
				Intent i = new Intent(DownloadActivity.this, nextActivity);
				if (intentParams != null) {
					for (Map.Entry<String,Serializable> entry : intentParams.entrySet()) {
						i.putExtra(entry.getKey(), entry.getValue());
					}
				}
				// If the target activity is already in the task, the activities above it are
				// cleared instead of a second copy being stacked.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				app.clearTemp();
				
				finish();
				
				if (previousActivity != null) {
					previousActivity.finish();
					previousActivity = null;
				}
			}
		}).start();
		
	}
	
	/**
	 * Leaving the screen cancels the transfer, deletes the last finished package file and clears
	 * temporary data; any failure here is only logged.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		try {
			cancelDownload();
			if (zipFile != null) zipFile.delete();
			((GuideAtHandApplication)getApplication()).clearTemp();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Cannot delete zip file!", e);
		}
		
	}
	
	/**
	 * Sets the flag checked between packages and cancels the current UpdateChecker transfer.
	 */
	public synchronized void cancelDownload() {
		cancelled = true;
		((GuideAtHandApplication)getApplication()).getRegistrableSingleton(UpdateChecker.class).cancel();
	}
	
	/**
	 * Returns false when the invalid-version dialog is shown, when the list fetch fails and
	 * modifySettingsOnFirstRun is set, or when a background download fails; otherwise it returns
	 * true. In the dialog, action 1 goes back from the caller and action 2 opens nextActivity
	 * anyway. With skipOnError set, an invalid version is ignored and the default TaskList is
	 * used.
	 */
	public static boolean startDownload(final Activity context, final Class nextActivity, final HashMap<String, String> params, final HashMap<String, Serializable> intentParams, boolean skipOnError, final int action, boolean modifySettingsOnFirstRun, boolean startDownload) {
		GuideAtHandApplication app = (GuideAtHandApplication)context.getApplication();
		UpdateChecker updateChecker = app.getRegistrableSingleton(UpdateChecker.class);
		
		final Localizer texts = app.getRegistrableSingleton(Localizer.class);
		
		UpdateChecker.TaskList updateList = new UpdateChecker.TaskList();
		try {
			updateList = updateChecker.fetchList(params);
		} catch (InvalidVersionException e) {
			if (!skipOnError) {
				new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(texts.getString("InvalidVersion"))
					.setNeutralButton(texts.getString("OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (action == 1) {
								if (context instanceof GAHActivity) {
									((GAHActivity)context).handleBack();
								} else {
									context.finish();
								}
							}
							if (action == 2) {
								Intent i = new Intent(context, nextActivity);
								if (intentParams != null) {
									for (Map.Entry<String,Serializable> entry : intentParams.entrySet()) {
										i.putExtra(entry.getKey(), entry.getValue());
									}
								}
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								context.startActivity(i);
							}
						}
					})
					.show();
				return false;
			}
		} catch (Exception e) {
			Log.e(DownloadActivity.class.getName(), "Cannot download update list!", e);
			if (modifySettingsOnFirstRun) {
				return false;
			}
		}
		
		if (updateList.entries.length > 0) {
			
			// Append the tour's own package to the download list
			if (intentParams != null && intentParams.containsKey("tour")) {
				Tour tour = (Tour)intentParams.get("tour");
				if (tour.getContentPackage() != null) {
					String[] tourParts = tour.getContentPackage().split("#");
					if (tourParts.length >= 3) {
						String[] entries = new String[updateList.entries.length + 1];
						for (int u = 0; u < updateList.entries.length; u++) {
							entries[u] = updateList.entries[u];
						}
						entries[updateList.entries.length] = tourParts[0]+"@"+tourParts[1]+"#"+tourParts[2]+"#0";
						updateList.entries = entries;
					}
				}
			}
			
			// Opens the download screen, which fetches the list again and adds the tour package
			// itself; startDownload is passed on as exitOnBack.
			if (!skipOnError) {
				GuideAtHandApplication.getInstance().loadConfig();
				Intent i = new Intent(context, DownloadActivity.class);
				i.putExtra("nextActivity", nextActivity);
				i.putExtra("params", params);
				i.putExtra("intentParams", intentParams);
				i.putExtra("exitOnBack", startDownload);
				context.startActivity(i);

			} else {
				// Downloads run on the calling thread with no listeners. Too little space shows a
				// dialog that does not close the caller and opens nothing. An exception is only
				// logged, and the method still returns true.
				Log.i("DownloadActivity", "Download content in background!");
				try {
					final List<String[]> packages = new ArrayList<String[]>();
					long totalBytes = 0;
					for (String entryString : updateList.entries) {
						String[] entry = entryString.split("#");
						
						packages.add(entry);
						
						totalBytes += Long.parseLong(entry[1]);
					}
					
					if (checkFreeSpace(context, totalBytes, false)) {
						
						for (final String[] entry : packages) {
							String url = entry[0].trim();
							
							int[] target = parseUpdateTarget(entry[2].trim());
							
							if (!updateChecker.download(url, target[0],
									params.get("lang"),
									params.get("walk_id"),
									target[1], null, null)) {
								return false;
							}
						}
						app.getRegistrableSingleton(MapManager.class).syncMapsFromManifest();
						Intent i = new Intent(context, nextActivity);
						if (intentParams != null) {
							for (Map.Entry<String,Serializable> entry : intentParams.entrySet()) {
								i.putExtra(entry.getKey(), entry.getValue());
							}
						}
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(i);
						app.clearTemp();
					}
				} catch (Exception e) {
					Log.e("DownloadActivity", "Cannot download updates in background!", e);
				}
			}
		} else {
			// An empty update list skips downloading and opens the next activity directly with the
			// same extras.
			Intent i = new Intent(context, nextActivity);
			if (intentParams != null) {
				for (Map.Entry<String,Serializable> entry : intentParams.entrySet()) {
					i.putExtra(entry.getKey(), entry.getValue());
				}
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
		
		return true;
	}
	
	private static boolean checkFreeSpace(final Activity context, long totalBytes, final boolean finishOnOk) {
		final GuideAtHandApplication app = (GuideAtHandApplication)context.getApplication();
		
		final Localizer texts = app.getRegistrableSingleton(Localizer.class);
		
		// Requires 2.2 times the download size, e.g. 100 MB of packages needs 220 MB free.
		float requiredSpace = totalBytes * 2.2f;
		
		if (app.getFreeStorageSpace() < requiredSpace) {
			new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("Not enough free space to install updates! (required: " + formatSize((long)requiredSpace) + ", free: " + formatSize(app.getFreeStorageSpace()) + ")")
				.setPositiveButton(texts.getString("OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (finishOnOk) {
							context.finish();
						}
					}
				})
				.show();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Divides by 1024 and then by 1000, truncating to one decimal: 1,572,864 bytes gives 1536 KB
	 * and "1.5 MB".
	 */
	private static String formatSize(long size) {
		long kbSize = size / 1024;
		return (kbSize / 1000) + "." + (kbSize % 1000 / 100) + " MB";
	}
	
	/**
	 * A zero is drawn blank when every digit before it is also zero, which hides leading zeros.
	 * Any value outside 0 to 9 is also blank.
	 */
	private int digitDrawable(long n, boolean prevZero) {
		if (n == 0 && !prevZero) return R.drawable.d0;
		if (n == 1) return R.drawable.d1;
		if (n == 2) return R.drawable.d2;
		if (n == 3) return R.drawable.d3;
		if (n == 4) return R.drawable.d4;
		if (n == 5) return R.drawable.d5;
		if (n == 6) return R.drawable.d6;
		if (n == 7) return R.drawable.d7;
		if (n == 8) return R.drawable.d8;
		if (n == 9) return R.drawable.d9;
		return R.drawable.empty;
	}
	
	/**
	 * "6_" targets carry a sub-id after the prefix, e.g. "6_12" gives {6, 12}; any other target is
	 * a plain number with -1 as the sub-id, e.g. "3" gives {3, -1}. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int[] parseUpdateTarget(String target) {
		int[] rs = new int[2];
		if (target.startsWith("6_")) {
			rs[0] = 6;
			rs[1] = Integer.parseInt(target.substring(2));
		} else {
			rs[0] = Integer.parseInt(target);
			rs[1] = -1;
		}
		return rs;
	}
	
	/**
	 * A static route to the instance method digitDrawable, used by the progress runnable with the
	 * activity passed in explicitly.
	 */
	static int digitDrawableFor(DownloadActivity a, long n, boolean prevZero) {
		return a.digitDrawable(n, prevZero);
	}
	/**
	 * Static access to parseUpdateTarget under a package-visible name.
	 */
	static int[] parseTarget(String s) {
		return parseUpdateTarget(s);
	}
	
}
