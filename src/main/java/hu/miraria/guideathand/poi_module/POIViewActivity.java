package hu.miraria.guideathand.poi_module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import audio.AudioPlayer;
import audio.AudioRegistry;
import audio.PlaybackHost;
import audio.VoicePlayer;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.gps_module.GpsService;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.map_module.interior_map.InteriorMapActivity;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.OpenDay;
import hu.miraria.guideathand.poi_module.model.OpenDayIntervall;
import hu.miraria.guideathand.poi_module.model.OpenIntervall;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.guideathand.poi_module.model.POIVoice;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.guideathand.views.PoiPictureAdapter;
import hu.miraria.guideathand.views.PoiPictureListAdapter;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.AppConfig;
import config.PreferenceStore;

import org.json.JSONObject;

import poicategory.PoiCategory;

import hu.miraria.guideathand.moments_module.MomentManager;

import statistics.StatisticsSender;

import app.web.ActivityHelper;
import app.web.ActivityTracker;
import app.web.Base64Helper;
import app.web.DeviceInfo;
import app.web.FormatUtils;
import app.web.Logger;
import app.web.SessionHelper;
import app.web.ShareHelper;
import app.web.UrlParams;
import app.web.ViewInflater;
import app.web.WebLinkHandler;
import app.web.XorCipher;

import localization.Localizer;

import geo.GeoMath;

@SuppressLint("NewApi")
public class POIViewActivity extends GAHActivity {
	private Logger logger;
	/**
	 * Set only when the intent lacks without_navigation. onStop then uses it to detach this
	 * activity from the registry's playback host.
	 */
	private AudioRegistry audioRegistry = null;

	/**
	 * A new dialog is created for each original-image download. It is dismissed on the UI thread
	 * when the download finishes or fails.
	 */
	private ProgressDialog downloadProgressDialog;
	private GpsService locationTracker;
	
	/**
	 * Set just before this screen deliberately opens another one. onStop pauses the voice only
	 * while this is false and then clears it, so leaving for a map or a linked POI keeps audio
	 * running.
	 */
	public boolean navigatingAway;

	/**
	 * Voice id string that the play button starts. VoiceClickListener overwrites it when the user
	 * picks an extra voice.
	 */
	public String currentVoiceId;
	/**
	 * Stays null unless setupLayout builds the portrait layout, because the full-screen landscape
	 * layout never creates it. That is why some calls check for null first.
	 */
	public AudioPlayer audioPlayer = null;
	/**
	 * This screen's own view of whether a voice is playing. Play listeners start playback only
	 * while it is false, and completion listeners set it back to false.
	 */
	protected boolean voicePlaying = false;

	private SessionHelper galleryHelper = new SessionHelper();
	/**
	 * Set through setForceReload when an extra voice is chosen. It makes handleBack stop the voice
	 * player.
	 */
	private boolean forceReload = false;
	private POI poi;
	private WebView webView = null;
	/**
	 * Shared by all instances. launchPoiActivity and initViews clear it unless the intent has
	 * foretaste, and handleBack sets it back to true. bindListeners starts a requested voice only
	 * while it is still true.
	 */
	private static boolean autoPlay = true;
	/**
	 * The completion listener the voice player had when bindListeners ran. onStop restores it for
	 * web-page POIs.
	 */
	private VoicePlayer.SoundListener stopListener = null;
	/**
	 * Set by the one-shot end listener of POIs that reload on sound end, so that handleBack asks
	 * the voice player to reload.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Nesting depth taken from the level extra. Linked POIs open at level + 1, and the linked-POI
	 * list is built only below level 1.
	 */
	private int level = 0;
	/**
	 * Parsed from the assetsYellowColor setting. The value 0 means unset or unparsable, and then
	 * the fixed default colour is used; a colour that parses to exactly 0 is treated the same way.
	 */
	private int reminderColor = 0;
	/**
	 * Voice id and playback position saved when the web page follows a goto_poi link. initViews
	 * replays from there only when both are above zero, and then clears both.
	 */
	private int pendingVoiceId = 0;
	private int pendingPosition = 0;
	/**
	 * Set when the full-screen image viewer returns, so a landscape rebuild keeps the
	 * portrait-style layout instead of the full-screen one.
	 */
	private boolean fullScreenOpened = false;
	private static Pattern VIDEO_PATTERN = Pattern.compile("guideathand\\:\\/\\/play_video\\?id=([0-9\\.a-zA-Z_\\-]+)(&closeHtml=1)?");

	public POIViewActivity() {
		this.logger = new Logger(getClass().getName());
	}
	
	/**
	 * Called from the download thread. It hops to the UI thread to dismiss the progress dialog and
	 * opens the viewer only for a non-null path, so a failure just closes the dialog.
	 */
	private void handleDownloadComplete(final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				downloadProgressDialog.dismiss();
				if (path != null) {
					openFullScreenImageViewer(path, POIViewActivity.this);
				}
			}
		});
	}

	/**
	 * Request code 1337 lets onActivityResult recognise the viewer's return and set
	 * fullScreenOpened.
	 */
	private void openFullScreenImageViewer(String path, Context context) {
		Intent intent = new Intent(context, FullScreenImageViewerActivity.class);
		intent.putExtra("img_file_path", path);
		startActivityForResult(intent, 1337);
	}

	/**
	 * Downloads the full-size picture for poiPictureId into imageFile on a background thread,
	 * while a non-cancelable progress dialog blocks the screen. The listener adds each chunk
	 * length to a running total shown in the dialog; chunks of 4096 and 2048 bytes show 4096 and
	 * then 6144. Any exception deletes the partial file, closes the dialog without opening the
	 * viewer and shows an alert with the exception text.
	 */
	private void downloadOriginalImage(final File imageFile, final String imagePath, final int poiPictureId, final Context context) {
		downloadProgressDialog = new ProgressDialog(this);
		downloadProgressDialog.setMessage("Download starts...");
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				String url = "https://img.tourapp.example/giant/" + poiPictureId + ".jpg";
				GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
				try {
					StatisticsSender ss = app.getRegistrableSingleton(StatisticsSender.class);
					ss.download(url, imageFile, new StatisticsSender.ProgressListener() {
						long totalBytes = 0; 				
						@Override
						public void onProgress(long len) {
							totalBytes += len;
							runOnUiThread(new Runnable() {
								public void run() {
									downloadProgressDialog.setMessage(String.valueOf(totalBytes));
								}
							});
						}
					});
					
					handleDownloadComplete(imagePath);
				} catch (Exception ex) {
                    // Removes a partly written file, so a later zoom tap does not find it and open
                    // an incomplete image.
                    new File(imagePath).delete();
                    handleDownloadComplete(null);
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(POIViewActivity.this)
								.setTitle("Error")
								.setMessage("Error during download: " + ex)
								.setNegativeButton("OK", null)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
						}
					});
				} 
			}
		}).start();
	}

	/**
	 * Builds a line break followed by the year, month name, day and zero-padded 24-hour time; 9:05
	 * in the evening ends in "21:05". A null date gives an empty string, so the reminder message
	 * simply ends after its info text.
	 */
	protected String formatReminderDate(Date date) {
		if (date == null) {
			return "";
		}
		String result = "";
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		result += "\n";
		result += c.get(Calendar.YEAR) + ". ";
		result += FormatUtils.monthName(c.get(Calendar.MONTH)) + " " + c.get(Calendar.DATE) + ". ";
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		String hourStr = FormatUtils.twoDigits(hour);
		String minStr = FormatUtils.twoDigits(min);
		result += hourStr + ":" + minStr;
		return result;
	}

	/**
	 * Back command sent by the web page. Unlike handleBack, it leaves autoPlay, forceReload and
	 * pendingRefresh untouched. It records whether audio was running so initViews can resume it,
	 * and it stops the voice only for screens opened from a POI list or with scroll_down.
	 */
	public void onHtmlBack() {
		GuideAtHandApplication app = (GuideAtHandApplication)this.getApplication();
		VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
		navigatingAway = true;
		VoicePlayer.resumeOnReturn = !voicePlayer.isPaused();
		SessionHelper.reset();
		Intent intent = getIntent();
		if (intent.hasExtra("from_poi_list") || intent.hasExtra("scroll_down")) {
			voicePlayer.stop();
		}
		super.handleBack();
	}
	
	/**
	 * Called by the end listener of POIs that reload on sound end. It tells the page through its
	 * onSoundEnded JavaScript function and shows the player as paused.
	 */
	public void onSoundEnded() {
		voicePlaying = false;
		if (webView != null) {
			webView.loadUrl("javascript:onSoundEnded()");
		}
		if (audioPlayer != null) {
			audioPlayer.setPaused(true);
		}
	}

	/**
	 * Marks the exit as deliberate so onStop does not pause, re-arms autoPlay for the next screen
	 * and records whether audio should resume. The voice stops when the screen came from a POI
	 * list, used scroll_down or had an extra voice chosen. A reloading sound that has finished
	 * triggers reload before the base class handles back.
	 */
	@Override
	public void handleBack() {
		GuideAtHandApplication app = (GuideAtHandApplication)this.getApplication();
		VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
		navigatingAway = true;
		autoPlay = true;
		VoicePlayer.resumeOnReturn = !voicePlayer.isPaused();
		SessionHelper.reset();
		Intent intent = getIntent();
		if (intent.hasExtra("from_poi_list") || intent.hasExtra("scroll_down") || forceReload) {
			voicePlayer.stop();
		}
		if (pendingRefresh) {
			voicePlayer.reload();
		}
		super.handleBack();
	}

	/**
	 * Reads the POI and level from the intent, counts one detail view and chooses the layout. It
	 * must run before bindListeners, which reads the poi field it sets. The full-screen landscape
	 * layout is used only for multi POIs in landscape when the full-screen viewer has not
	 * returned. Every other case gets the portrait layout, with the interior map link, the audio
	 * player and the share texts.
	 */
	@Override
	protected void setupLayout() {
		
		final GuideAtHandApplication app = (GuideAtHandApplication) this.getApplication();
		final Intent intent = getIntent();
		poi = (POI)intent.getExtras().get("poi");
		level = intent.getExtras().getInt("level", 0);
		locationTracker = app.getRegistrableSingleton(GpsService.class);
		final DeviceInfo deviceInfo = app.getRegistrableSingleton(DeviceInfo.class);
		
		GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementDetailViews(poi.getId());
		
		// A POI counts as multi when it has pictures or a web page. Only multi POIs may rotate and
		// get the landscape layout; screen-reader users always stay in portrait.
		boolean multi = false;
		if (poi.getPictures().size() > 0) {
			multi = true;
		}
		if (poi.getHtmlFile() != null) {
			multi = true;
		}
		
		if (!multi || GuideAtHandApplication.getInstance().isScreenReaderActive()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && multi && !fullScreenOpened) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.poiview_landscape_new);
		} else {		
			Localizer localizer = app.getRegistrableSingleton(Localizer.class);
			setContentView(inflateView(R.layout.poiview));

			if (GuideAtHandApplication.getInstance().isScreenReaderActive()) {
				findViewById(R.id.slider_container).setVisibility(View.GONE);
			}
			
			// Coordinates of exactly 0,0 are treated as no location, so the POI data block with
			// navigation and distance is hidden.
			if (poi.getLocation().getLatitude() == 0.0 && poi.getLocation().getLongitude() == 0.0) {
				findViewById(R.id.poiview_poidata).setVisibility(View.GONE);
			}
			
			Map<String, Integer> interiorMap = poi.getInteriorMap();
			if (interiorMap != null) {
				findViewById(R.id.poiview_interior_map).setVisibility(View.VISIBLE);
				Integer layerMapId = interiorMap.get("layer_map_id");
				// A non-zero layer_map_id opens the interior map for this POI. A missing or zero
				// value opens the map given by map_id without a POI.
				if (layerMapId != null && layerMapId != 0) {
					((TextView) findViewById(R.id.poiview_interior_map_text)).setText(localizer.getString("InteriorMapShowOnMap"));

					findViewById(R.id.poiview_interior_map).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(POIViewActivity.this, InteriorMapActivity.class);
							intent.putExtra("poi", poi);
							startActivity(intent);
						}
					});
				}
				else {
					((TextView) findViewById(R.id.poiview_interior_map_text)).setText(localizer.getString("InteriorMapShowMap"));

					findViewById(R.id.poiview_interior_map).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(POIViewActivity.this, InteriorMapActivity.class);
							intent.putExtra("map_id", (Serializable)poi.getInteriorMap().get("map_id"));
							startActivity(intent);
						}
					});
				}
			}

			// player

			findViewById(R.id.audio_control_container).setVisibility(View.VISIBLE);
			// Built only in this branch, so audioPlayer stays null in the full-screen landscape
			// layout.
			audioPlayer = new AudioPlayer(this, app.getRegistrableSingleton(VoicePlayer.class));
			// Hidden when the device cannot play this POI's voice, unless foretaste is requested.
			// It is also hidden when the POI has no voice id at all.
			if (!poi.isVoiceAvailable(deviceInfo) && !intent.hasExtra("foretaste")) {
				audioPlayer.hide();
			}
			if (poi.getVoiceId() == 0) {
				audioPlayer.hide();
			}

			// The share link, text and mail all point at the POI's public page, built from the
			// language and the id. The mail body passes the description through
			// FormatUtils.truncate with 150 before the link.
			ShareHelper.initShareLink(this, 
					localizer.getString("FacebookSharePoi"), 
					poi.getTitle() + " - GUIDE@HAND", 
					"http://tourapp.example/" + localizer.getLanguage() + "/sight/" + poi.getId(), 
					null);    

			ShareHelper.initShareText(this, 
					poi.getTitle() + " " + 
					"http://tourapp.example/" + localizer.getLanguage() + "/sight/"  + poi.getId());

			ShareHelper.initShareMail(this, 
					poi.getTitle(), 
					FormatUtils.truncate(poi.getDescription(), 150) + 
						"\n" + "\n" + 
						localizer.getString("FacebookSharePoi") + "\n" +
						"http://tourapp.example/" + localizer.getLanguage() + "/sight/"  + poi.getId(), 
					null);    
		}
	}

	/**
	 * Attaches the shared voice player to this activity. It resumes playback if the player is
	 * paused while resumeOnReturn says audio was running when the user left. A position saved by
	 * goto_poi is replayed by seeking first and then playing the saved voice, after which both
	 * values are cleared so the replay happens once. autoPlay is cleared unless the intent asks
	 * for a foretaste.
	 */
	@Override
	protected void initViews() {
		final GuideAtHandApplication app = (GuideAtHandApplication)this.getApplication();
		VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
		voicePlayer.setActivity(this);
		if (voicePlayer.isPaused() && VoicePlayer.resumeOnReturn) {
			voicePlayer.resume();
			if (audioPlayer != null) {
				audioPlayer.setPaused(false);
			}
		}
		if (pendingVoiceId > 0 && pendingPosition > 0) {
			voicePlayer.seekTo(pendingPosition);
			voicePlayer.play(Integer.toString(pendingVoiceId));
			pendingVoiceId = 0;
			pendingPosition = 0;
		}
		final Intent intent = getIntent();
		if (!intent.hasExtra("foretaste")) {
			autoPlay = false;
		}
	}

	@Override
	protected void bindListeners() {
		final GuideAtHandApplication app = (GuideAtHandApplication)this.getApplication();
		final VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
		final Localizer localizer = app.getRegistrableSingleton(Localizer.class);
		final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);
		DeviceInfo deviceInfo = GuideAtHandApplication.getInstance().getRegistrableSingleton(DeviceInfo.class);
		final StatisticsSender statSender = GuideAtHandApplication.getInstance().getRegistrableSingleton(StatisticsSender.class);

		if (poi.getHtmlFile() != null) {
			findViewById(R.id.poiview_html_wv).setVisibility(View.VISIBLE);
			// In portrait the page replaces the native scroll view. headerMode 0 hides the header;
			// panelLevel 0 hides both the audio and share panels, 1 hides only the share panel,
			// and 2 keeps both.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.poiview_scroll).setVisibility(View.GONE);
				if (poi.getHeaderMode() == 0) findViewById(R.id.header).setVisibility(View.GONE);
				if (poi.getPanelLevel() < 2) findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
				if (poi.getPanelLevel() < 1) findViewById(R.id.audio_control_panel).setVisibility(View.GONE);
			}

			webView = (WebView)findViewById(R.id.poiview_html_wv);
			
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			
			webView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach a LocalStore through the name ghLocalStore.
			webView.addJavascriptInterface(new LocalStore(app), "ghLocalStore");
			webView.setInitialScale(1);
			
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// Local pages get file and content access. For remote pages these settings are
			// switched off again before loading.
			webView.getSettings().setAllowFileAccess(true);			
			webView.getSettings().setAllowContentAccess(true);			
			webView.getSettings().setAllowFileAccessFromFileURLs(true);			
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);					
			
			webView.requestFocus(View.FOCUS_DOWN);
			// links with the guideathand:// scheme are commands from the page
			WebLinkHandler.configureWebViewFull(webView, this, null, false, new WebLinkHandler.UrlCallback() {
				@Override
				public boolean handleUrl(String url) {
					// Both navigation commands ignore their parameters and navigate to the POI's
					// own coordinates.
					if (url.startsWith("guideathand://action_navigate?") ||
						url.startsWith("guideathand://action_address?")) {
						locationTracker.navigate(POIViewActivity.this, poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
						return true;
						
					} else if (url.startsWith("guideathand://action_showonmap?")) {
						POIViewActivity.this.navigatingAway = true;
						Intent intent = new Intent(POIViewActivity.this, GAHMapActivity.class);
						intent.putExtra("mode", "one_poi");
						if (poi instanceof ExtraPOI) {
							intent.putExtra("extra_poi", poi);
						} else {
							intent.putExtra("poi", poi);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						POIViewActivity.this.startActivity(intent);
						
						return true;
					} else if (url.startsWith("guideathand://goto_poireview?")) {
						// Opens the review page in BrowserActivity with request code 1. The stored
						// review row id is part of the URL, and onActivityResult stores a new one
						// when the page returns close_review.
						String dataurl = String.format(AppConfig.reviewUrlFormat, poi.getId(), localizer.getLanguage(), poiManager.getReviewDbId(poi.getId()), "guideathand");
						Intent intent = new Intent(POIViewActivity.this, BrowserActivity.class);
						intent.putExtra("url", dataurl);
						intent.putExtra("schema", "guideathand");
						POIViewActivity.this.startActivityForResult(intent, 1);
						return true;
					} else if (url.startsWith("guideathand://action_email?")) {
						try {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementEmailOpens(poi.getId());
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("plain/text");
							// The email address comes from the ExtraPOI cast. If the POI is not an
							// ExtraPOI the cast throws and the failure is only logged.
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { ((ExtraPOI) poi).getEmail() });
							POIViewActivity.this.startActivity(i);
						} catch (Exception ex) {
							logger.error("Cannot send email!", ex);
						} 
						return true;
					} else if (url.startsWith("guideathand://action_call?")) {
						try {
                            // target=phone2 or target=mobile selects another number; anything else
                            // dials the main phone. Only '+' and digits are kept, so "+12 (3)
                            // 456-78" dials tel:+12345678.
                            Map<String, String> params = UrlParams.parse(url);
							String phoneNumber = ((ExtraPOI) poi).getPhone();
							if ("phone2".equals(params.get("target"))) {
								phoneNumber = ((ExtraPOI) poi).getPhone2();
							}
							if ("mobile".equals(params.get("target"))) {
								phoneNumber = ((ExtraPOI) poi).getMobile();
							}

							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementPhoneOpens(poi.getId());
							String strWithoutSpecialChars = "";
							for (int i = 0; i < phoneNumber.length(); i++) {
								if ("+0123456789".indexOf(phoneNumber.charAt(i)) != -1) {
									strWithoutSpecialChars += phoneNumber.charAt(i);
								}
							}

							String phoneNumberCall = "tel:" + strWithoutSpecialChars;
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse(phoneNumberCall));
							startActivity(callIntent);
						} catch (Exception ex) {
							logger.error("Cannot call number!", ex);
						}
						return true;
					} else if ("guideathand://html_back".equals(url)) {
						onHtmlBack();
						return true;
					} else if ("guideathand://stop_sound".equals(url)) {
						voicePlayer.stop();
						return true;
					} else if (url.startsWith("guideathand://vote")) {
						// Created on the calling thread, so the result dialog is posted back to
						// that thread's looper.
						final Handler handler = new Handler();
						new Thread(new Runnable() {
							public void run() {
								try {
                                    Map<String, String> params = UrlParams.parse(url);
									byte[] postData = ("token=" + params.get("token") + "&target=" + params.get("target") + "&score=1").getBytes();
									byte[] key = params.get("token").getBytes();
									byte[] voteData = XorCipher.encrypt(postData, key);
									String baseUrl = URLDecoder.decode(params.get("url"));
									String votingUrl = baseUrl + "rest/vote";

									Map<String, String> httpParams = new HashMap<String, String>();
									httpParams.put("data", Base64Helper.encode(voteData));
									httpParams.put("device", deviceInfo.getDeviceId());
									httpParams.put("voting", params.get("voting"));
									httpParams.put("lang", "hu");

									String result = statSender.post(votingUrl, httpParams);
									Log.i("voting", result);

									final JSONObject json = new JSONObject(result);

									handler.post(new Runnable() {
										public void run() {
											new AlertDialog.Builder(POIViewActivity.this)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setMessage(json.optString("message", ""))
											.setNeutralButton(localizer.getString("Close"), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													POIViewActivity.this.finish();
												}
											})
											.show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
						return true;
					} else if (url.startsWith("guideathand://play_sound?id=")) {
						String id = url.substring(28);
						voicePlayer.play(id);
						audioPlayer.setPaused(false);
						return true;
					} else if ("guideathand://pause_sound".equals(url)) {
						voicePlayer.pause();
						audioPlayer.setPaused(true);
						return true;
					} else if ("guideathand://resume_sound".equals(url)) {
						voicePlayer.resume();
						audioPlayer.setPaused(false);
						return true;
					} else if (url.startsWith("guideathand://html_can_rotate=")) {
						if ("0".equals(url.substring(30))) {
							POIViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        
						}
						return true;
					} else if (url.startsWith("guideathand://create_moment?text=")) {
						String text = URLDecoder.decode(url.substring(33));
						app.getRegistrableSingleton(MomentManager.class).createMoment(text, false);
						return true;
					} else if (url.startsWith("guideathand://query_missing_pois?")) {
						try {
							String idString = url.substring(40);
							String[] ids = idString.split(",");
							List<Integer> missingPoiIds = new ArrayList<Integer>();
							for (String idText : ids) {
								int value = Integer.parseInt(idText);

								POI extraPoi = poiManager.getExtraPoiById(value);
								if (extraPoi == null) {
									missingPoiIds.add(value);
								}
							}
							String callback = "if(typeof queryMissingPois == 'function') { queryMissingPois([";
							boolean first = true;
							for (int missingId : missingPoiIds) {
								if (first) {
									first = false;
								} else {
									callback += ",";    
								}
								callback += missingId;
							}
							callback += "]); }";
							webView.loadUrl("javascript:" + callback);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					} else if (url.startsWith("guideathand://query_distance")) {
						try {
							if (locationTracker.getLastLocation() != null) {
								long curx = GeoMath.longitudeToX(locationTracker.getLastLocation().getLongitude());
								long cury = GeoMath.latitudeToY(locationTracker.getLastLocation().getLatitude());

								long poix = GeoMath.longitudeToX(poi.getLocation().getLongitude());
								long poiy = GeoMath.latitudeToY(poi.getLocation().getLatitude());

								int distance = (int)GeoMath.distance(poix, poiy, curx, cury);
								String distanceText = FormatUtils.formatDistance(distance, (String)app.getRegistrableSingleton(PreferenceStore.class).get("distance_unit"));

								webView.loadUrl("javascript:if(typeof queryDistance == 'function') { queryDistance('" + distanceText + "'); }");
							}        					
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					} else if (url.startsWith("guideathand://save_poi_stat")) {
						return true;    		
					} else if (url.startsWith("guideathand://query_ratings")) {
						final Handler handler = new Handler();
						new Thread(new Runnable() {
							public void run() {
								try {
									Map<String, String> params = new HashMap<String, String>();
									params.put("id", Integer.toString(poi.getId()));
									params.put("lang", localizer.getLanguage());
									params.put("stat", poiManager.getStatisticsJson());
									Log.i("stat", params.get("stat"));
									int score = -1;
									int num = -1;
									try {
										StatisticsSender ss = app.getRegistrableSingleton(StatisticsSender.class);
										String result = ss.get("https://tourapp.example/get_poi_review", params);
										Log.i("res", result);
										String [] r = result.split(",");
										score = Integer.valueOf(r[0]);
										num = Integer.valueOf(r[1]);
										poiManager.clearStatistics();
									} catch (Exception e) {
										e.printStackTrace();
									}

									final int score1 = score;
									final int num1 = num;

									handler.post(new Runnable() {
										public void run() {
											webView.loadUrl("javascript:if(typeof queryRatings == 'function') { queryRatings(" + score1 + ", " + num1 + "); }");
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
						return true;
					} else if (url.startsWith("guideathand://goto_web_external")) {
                        Map<String, String> params = UrlParams.parse(url);
						String pageUrl = params.get("page");
						WebLinkHandler.openUrl(POIViewActivity.this, pageUrl, false);
						return true;
					} else if (VIDEO_PATTERN.matcher(url).matches()) {
						// A second matcher is needed because matches() must succeed on a Matcher
						// before group(1) can be read.
						Matcher m = VIDEO_PATTERN.matcher(url);
						m.matches();
						startVideo(m.group(1));
						return true;
					} else if (url.endsWith("mp4")) {
						startVideo(url);
						return true;
					}  else if (url.startsWith("guideathand://goto_poi")) {
						POIViewActivity.this.navigatingAway = true;
						POIViewActivity.this.pendingVoiceId = POIViewActivity.this.poi.getVoiceId();
						POIViewActivity.this.pendingPosition = voicePlayer.getPosition();
					}

					// Web links open through WebLinkHandler with false, and pdf links with true,
					// instead of loading inside this WebView.
					if (url.startsWith("http://") || url.startsWith("https://")) {
						WebLinkHandler.openUrl(POIViewActivity.this, url, false);
						return true;
					}

					if (url.endsWith("pdf")) {
						WebLinkHandler.openUrl(POIViewActivity.this, url, true);
						return true;
					}

					return false;
				}
			});
			// A remote page loads only when online, with local file and content access switched
			// off, and <DEVICE_ID> in its URL is filled in. Offline, a ConnectionError3 alert is
			// shown and nothing is loaded.
			webView.clearCache(true);
			if (poi.getHtmlFile().startsWith("http://") || poi.getHtmlFile().startsWith("https://")) {
				if (statSender.isOnline()) {
					webView.getSettings().setAllowFileAccess(false);
					webView.getSettings().setAllowContentAccess(false);
					webView.getSettings().setAllowFileAccessFromFileURLs(false);
					webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
					String mainUrl = poi.getHtmlFile().replace("<DEVICE_ID>", deviceInfo.getDeviceId());
					webView.loadUrl(mainUrl);
				} else {
					new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(localizer.getString("ConnectionError3"))
					.setNeutralButton(localizer.getString("Close"), null)
					.show();
				}
			} else {
				// A local page is read from the data path. Its query string gets <DEVICE_ID>,
				// <DEVICE_TYPE> and, when the intent has openedFrom, <OPENED_FROM> filled in;
				// page.html?d=<DEVICE_ID> becomes a file URL for page.html with ?d= followed by
				// the device id.
				String path = poi.getHtmlFile();
				String query = null;
				if (path.indexOf('?') > -1) {
					String [] parts = path.split("\\?");
					path = parts[0];
					query = parts[1];
				}
				String mainUrl = "file://" + AppConfig.getDataPath(path);
				if (query != null) {
					query = query.replace("<DEVICE_ID>", deviceInfo.getDeviceId());
					query = query.replace("<DEVICE_TYPE>", "android");
					if (getIntent().hasExtra("openedFrom")) {
						query = query.replace("<OPENED_FROM>", getIntent().getStringExtra("openedFrom"));
					}
					mainUrl += "?" + query;
				}
				webView.loadUrl(mainUrl);
			}
		} else {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.poiview_html_wv).setVisibility(View.GONE);
				findViewById(R.id.poiview_scroll).setVisibility(View.VISIBLE);
			}
		}

		// One-shot end listener. It removes itself, sets pendingRefresh for handleBack and
		// notifies the page.
		if (poi.reloadsOnSoundEnd()) {
			voicePlayer.setEndListener(new VoicePlayer.SoundListener() {
				@Override
				public void onFinished() {
					voicePlayer.setEndListener(null);
					pendingRefresh = true;
					POIViewActivity.this.onSoundEnded();
				}
			});
		}
		// Captured before this screen installs its own completion listeners, so that onStop can
		// restore it.
		stopListener = voicePlayer.getCompletionListener();

		ActivityTracker.track(this);

		final Intent intent = getIntent();
		// This local shadows the field with the same POI from the intent, and the listeners below
		// capture it.
		final POI poi = (POI)intent.getExtras().get("poi");
		currentVoiceId = Integer.toString(poi.getVoiceId());
		DeviceInfo deviceInfo2 = app.getRegistrableSingleton(DeviceInfo.class);
		voicePlaying = voicePlayer.isPlaying();

		if (!intent.hasExtra("without_navigation")) {
			audioRegistry = app.getRegistrableSingleton(AudioRegistry.class);
			PlaybackHost currentPlayer = audioRegistry.getHost();
			if (currentPlayer != null) {
				currentPlayer.setActivity(this);
			}
		}

		// Simple POIs hide the share, rating and element panels.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.poiview_more).setVisibility(View.GONE);
			if (poi.isSimple()) {
				findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
				findViewById(R.id.poiview_rate).setVisibility(View.GONE);
				findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE);
			}

			((TextView)findViewById(R.id.poiview_title)).setText(poi.getTitle().toUpperCase());

			// When AppConfig.APP_ID is "102", two fixed headings are wrapped in bold tags and
			// newlines become <br/> before HTML rendering.
			if ("102".equals(AppConfig.APP_ID)) {
				String descText = poi.getDescription().replace("Tudtad?", "<b><big>Tudtad?</big></b>");
				descText = descText.replaceAll("Figyeld meg!", "<b><big>Figyeld meg!</big></b>");
				descText = descText.replaceAll("\n", "<br/>");
				((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(descText));
			} else {
				((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(poi.getDescription()));
			}

			audioPlayer.init();

			if (poi.getPictures().size() > 0) {
				if (AppConfig.imageZoomEnabled && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					findViewById(R.id.imageZoomIcon).setVisibility(View.VISIBLE);

					findViewById(R.id.imageZoomIcon).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							final Context context = POIViewActivity.this;

							int position = ((GAHGallery)findViewById(R.id.slider_gallery)).getSelectedItemPosition();

							final POIPicture poiPicture = poi.getPictures().get(position);
							int poiPictureId = poiPicture.getId();
							// Originals are cached under originalImagesPath as <picture id>.jpg.
							// An existing file opens at once and is never downloaded again.
							final String imagePath = AppConfig.originalImagesPath + "/" + poiPictureId + ".jpg";
							final File imageFile = new File(imagePath);

							if (imageFile.exists()) {
								openFullScreenImageViewer(imagePath, context);
							} else {
								// The confirmation is shown only once per process. OK downloads
								// the image; Cancel turns zoom off and hides the icon. After that,
								// a missing original downloads without asking.
								if (!AppConfig.originalImageAlertShown) {
									Localizer localizer = GuideAtHandApplication.getInstance().getRegistrableSingleton(Localizer.class);
									new AlertDialog.Builder(context)
									.setCancelable(false)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(localizer.getString("DownloadOriginalImagesAlert"))
									.setPositiveButton(localizer.getString("OK"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											AppConfig.originalImageAlertShown = true;
											downloadOriginalImage(imageFile, imagePath, poiPictureId, context);
										}
									})
									.setNegativeButton(localizer.getString("Cancel"), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											AppConfig.originalImageAlertShown = true;
											AppConfig.imageZoomEnabled = false;
											findViewById(R.id.imageZoomIcon).setVisibility(View.GONE); 
										}
									})
									.show();
								} else {
									downloadOriginalImage(imageFile, imagePath, poiPictureId, context);
								}
							}
						}
					});
				}
				galleryHelper.initGallery(this, new PoiPictureAdapter(POIViewActivity.this, poi.getPictures(), bitmapCache));

				if (intent.hasExtra("picture_index")) {
					((GAHGallery)findViewById(R.id.slider_gallery)).setSelection(intent.getIntExtra("picture_index", 0));
				}

				// Tapping a picture that has a video URL starts the video; tapping a plain picture
				// does nothing.
				final List<POIPicture> pictures = poi.getPictures();
				((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						POIPicture poiPicture = pictures.get(position);
						if (poiPicture.getVideoUrl() != null) {
							startVideo(poiPicture.getVideoUrl());
						}
					}
				});
			} else {
				findViewById(R.id.slider_gallery).setVisibility(View.GONE);
			}

			// buttons
			findViewById(R.id.poiview_navigate).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					locationTracker.navigate(POIViewActivity.this, poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
				}
			});

			// By default the map button just goes back. For screens opened from a POI list it is
			// replaced below with one that opens the map in one-POI mode.
			findViewById(R.id.poiview_map).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleBack();
				}
			});

			// distance from the current position
			if (locationTracker.getLastLocation() != null) {
				long curx = GeoMath.longitudeToX(locationTracker.getLastLocation().getLongitude());
				long cury = GeoMath.latitudeToY(locationTracker.getLastLocation().getLatitude());

				long poix = GeoMath.longitudeToX(poi.getLocation().getLongitude());
				long poiy = GeoMath.latitudeToY(poi.getLocation().getLatitude());

				int distance = (int)GeoMath.distance(poix, poiy, curx, cury);
				PreferenceStore preferenceStore = app.getRegistrableSingleton(PreferenceStore.class);
				((TextView)findViewById(R.id.poiview_distance)).setText(FormatUtils.formatDistance(distance, (String)preferenceStore.get("distance_unit")));
			}

			// seeker
			audioPlayer.setExpanded(false);
			audioPlayer.setDetached(false);
			audioPlayer.setLoading(false);
			// Shown as paused unless audio was running when the user last left a POI screen.
			audioPlayer.setPaused(!VoicePlayer.resumeOnReturn);
			audioPlayer.setActive(voicePlayer.isPlaying());
			// Starts currentVoiceId only when nothing is marked as playing. It adds a completion
			// listener only if the player has none, so an existing listener is kept.
			audioPlayer.setPlayListener(new AudioPlayer.PlayListener() {
				public void onPlay() {
					if (!voicePlaying) {
						voicePlayer.play(currentVoiceId);
						audioPlayer.setPaused(false);
						audioPlayer.setActive(true);
						voicePlaying = true;
						if (!voicePlayer.hasCompletionListener()) {
							voicePlayer.setCompletionListener(new VoicePlayer.SoundListener() {
								public void onFinished() {
									voicePlaying = false;
									audioPlayer.setPaused(true);                    				
								}
							});
						}
					}
				}
			});

			ActivityHelper.setup(this);

			// translate
			((TextView)findViewById(R.id.poiview_map)).setText(localizer.getString("Map"));
			((TextView)findViewById(R.id.poiview_navigate)).setText(localizer.getString("Navigate"));
			// Event POIs are cast to ExtraPOI. The reminder time is actDateTime if given;
			// otherwise it is the next opening time for actDay, which may be null. The reminder
			// button replaces the header logo only when that time is still in the future.
			if (poi.getMainCategory() == PoiCategory.mainEventCategoryId || poiManager.isEventCategory(poi.getMainCategory())) {
				final ExtraPOI extraPOI = (ExtraPOI)poi; 

				Date needDate = null;
				if (extraPOI.getOpenIntervals().size() > 0) {
					if (intent.hasExtra("actDateTime")) {
						needDate = (Date)intent.getSerializableExtra("actDateTime");
					} else {
						Date needDay = null;
						if (intent.hasExtra("actDay")) {
							needDay = (Date)intent.getSerializableExtra("actDay");
						}
						needDate = poiManager.getNextOpeningTime(extraPOI, needDay);
					}
					Date nowDate = new Date();
					if (needDate != null && needDate.after(nowDate)) {
						findViewById(R.id.poiview_reminder_button).setVisibility(View.VISIBLE);
						findViewById(R.id.header_logo).setVisibility(View.GONE);
					}
				}

				final TextView reminderText = (TextView)findViewById(R.id.poiview_reminder_text);
				reminderText.setText(localizer.getString("NeedReminder"));
				String assetsYellowColor = app.getSettings().properties.get("assetsYellowColor");
				if (assetsYellowColor != null) {
					try {
						// The setting is a hex value without '#'. A parse failure is logged and
						// leaves reminderColor at 0.
						reminderColor = Color.parseColor("#" + assetsYellowColor);
					} catch (Exception ex) {
						Log.e("assetsYellowColor", "", ex);
					}
				}

				final ImageView reminderIcon = (ImageView)findViewById(R.id.poiview_reminder_icon);
				// A reminder that is already set shows the configured colour, or the fixed default
				// when none is configured, together with the enabled icon. Otherwise the text uses
				// 0xffe8e9ea.
				if (poiManager.isReminderSet(poi)) {
					if (reminderColor == 0) {
						reminderText.setTextColor(0xffd6df27);
					} else {
						reminderText.setTextColor(reminderColor);
					}
					reminderIcon.setImageResource(R.drawable.reminder_enabled);
				} else {
					reminderText.setTextColor(0xffe8e9ea);
				}

				final Date reminderDate = needDate;

				// Toggles the reminder. Cancelling restores the unset look. Scheduling uses
				// reminderDate and reports the time that scheduleReminder returns, with "%1 "
				// removed from the info text.
				findViewById(R.id.poiview_reminder_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = null;
						if (poiManager.isReminderSet(poi)) {
							poiManager.cancelReminderFor(poi);
							reminderText.setTextColor(0xffe8e9ea);
							reminderIcon.setImageResource(R.drawable.reminder);
							builder = new AlertDialog.Builder(POIViewActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(localizer.getString("RemainderDeleted"));
						} else {
							Date needDateComplete = poiManager.scheduleReminder(extraPOI, reminderDate);
							reminderIcon.setImageResource(R.drawable.reminder_enabled);
							if (reminderColor != 0) {
								reminderText.setTextColor(reminderColor);
							} else {
								reminderText.setTextColor(0xffd6df27);
							}
							builder = new AlertDialog.Builder(POIViewActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(localizer.getString("RemainderInfo").replace("%1 ", "")  + "\n" + formatReminderDate(needDateComplete));
						}
						builder.setNeutralButton(localizer.getString("Close"), null).show();
					}
				});

				// Each interval gives its start date, " - " and an end date when the days differ,
				// then a new line. If it has open days, a line follows with the first day's time
				// slots; slots 9:00–12:00 and 14:00–18:00 give "09:00 - 12:00, 14:00 - 18:00".
				if (extraPOI.getOpenIntervals().size() > 0) {                	
					Calendar c = Calendar.getInstance();
					String eventTimesText = "";
					for (OpenIntervall opIn : extraPOI.getOpenIntervals()) {
						c.setTime(opIn.getStart());
						String date = c.get(Calendar.YEAR) + " " + FormatUtils.monthName(c.get(Calendar.MONTH)) + " " + c.get(Calendar.DATE) + ".";
						eventTimesText += date;
						if (opIn.getStartYear() != opIn.getEndYear() || opIn.getStartMonth() != opIn.getEndMonth() || opIn.getStartDay() != opIn.getEndDay()) {
							c.setTime(opIn.getEnd());
							date = c.get(Calendar.YEAR) + " " + FormatUtils.monthName(c.get(Calendar.MONTH)) + " " + c.get(Calendar.DATE) + ".";
							eventTimesText += " - " + date;    
						}
						eventTimesText += "\n";

						if (opIn.getOpenDays().size() > 0) {
							boolean first = true;
							for (OpenDayIntervall opInx : opIn.getOpenDays().get(0).getIntervals()) {
								if (!first) {
									eventTimesText += ", ";    
								}
								eventTimesText += FormatUtils.twoDigits(opInx.getOpenHour()) + ":" + FormatUtils.twoDigits(opInx.getOpenMinute()) + " - " + FormatUtils.twoDigits(opInx.getCloseHour()) + ":" + FormatUtils.twoDigits(opInx.getCloseMinute());
								first = false;
							}
							eventTimesText += "\n";
						}
					}
					((TextView)findViewById(R.id.poiview_event_time)).setText(eventTimesText);
				} else {
					((TextView)findViewById(R.id.poiview_event_time)).setVisibility(View.GONE);
				}
			}

			if (poiManager.isFavoritePoi(poi)) {
				((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
				((ImageView)findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewInflater.toContentDescription(localizer.getString("Accessibility_ShareIcons_Favorite_currentlyon")));
			} else {
				((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
				((ImageView)findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewInflater.toContentDescription(localizer.getString("Accessibility_ShareIcons_Favorite_currentlyoff")));
			}
			findViewById(R.id.share_panel_favorite_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The favourite state is read again on every tap, so the icon and its
					// accessibility text always follow what poiManager holds.
					if (poiManager.isFavoritePoi(poi)) {
						poiManager.unfavoritePoi(poi);
						((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
						((ImageView)findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewInflater.toContentDescription(localizer.getString("Accessibility_ShareIcons_Favorite_currentlyoff")));
					} else {
						poiManager.addPoiFavorite(poi);
						((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
						((ImageView)findViewById(R.id.share_panel_favorite_button)).setContentDescription(ViewInflater.toContentDescription(localizer.getString("Accessibility_ShareIcons_Favorite_currentlyon")));
					}
				}
			});

			if (intent.hasExtra("disable_poidata")) {
				findViewById(R.id.poiview_poidata).setVisibility(View.GONE);
			}
			List<POIVoice> voices = poi.getVoices();
			boolean showExtraVoices = false;
			if (intent.hasExtra("showExtraVoices")) {
				showExtraVoices = intent.getExtras().getBoolean("showExtraVoices");
			}
			// The list appears only with more than one voice and showExtraVoices set. Every
			// caption is shown, but rows get a click listener only when the device can play this
			// POI's voices.
			if (voices.size() > 1 && showExtraVoices) {
				findViewById(R.id.poiview_more_voices_container).setVisibility(View.VISIBLE);				
				LinearLayout otherContainer = (LinearLayout)findViewById(R.id.poiview_other_container);
				otherContainer.removeAllViews();
				
				AudioRegistry reg = app.getRegistrableSingleton(AudioRegistry.class);
				for (final POIVoice voice : voices) {
					final View singleDataView = getLayoutInflater().inflate(R.layout.poi_extra_voice, null);
					((TextView)singleDataView.findViewById(R.id.poi_extra_voice_caption)).setText(voice.getCaption());
					otherContainer.addView(singleDataView);
					if (!poi.isVoiceAvailable(deviceInfo2)) {
						continue;
					}
					singleDataView.setOnClickListener(new VoiceClickListener(this, voicePlayer, reg, voice));
				}
			}

			// The scroll is posted so it runs after layout, when the full height is known.
			if (intent.hasExtra("scroll_down")) {
				((ScrollView)findViewById(R.id.poiview_scroll)).post(new Runnable() {
					public void run() {
						((ScrollView)findViewById(R.id.poiview_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				audioPlayer.collapse();
			}

			// Starts this POI's voice unless one is already marked playing, then mirrors the
			// player's paused state. The map button here marks the exit as deliberate, so audio
			// keeps running.
			if (intent.hasExtra("from_poi_list")) {
				if (!voicePlaying) {
					voicePlayer.play(currentVoiceId);    					
				}
				voicePlaying = true;
				autoPlay = false;
				audioPlayer.setPaused(false);
				audioPlayer.setActive(true);
				if (voicePlayer.isPlaying()) {
					audioPlayer.setPaused(voicePlayer.isPaused());                    				
				} else {
					audioPlayer.setPaused(true);                    				
				}

				if (autoPlay) {
					VoicePlayer.resumeOnReturn = false;
					if (poi.isVoiceAvailable(deviceInfo2)) {
						audioPlayer.play();
					}
					audioPlayer.setActive(false);
					audioPlayer.setPaused(!VoicePlayer.resumeOnReturn);
				}
				currentVoiceId = Integer.toString(poi.getVoiceId());

				// Replaces the earlier play listener. This one always installs its own completion
				// listener, and another one is set right after it.
				audioPlayer.setPlayListener(new AudioPlayer.PlayListener() {
					public void onPlay() {
						if (!voicePlaying) {
							voicePlayer.play(currentVoiceId);
							audioPlayer.setPaused(false);
							audioPlayer.setActive(true);
							voicePlaying = true;
							voicePlayer.setCompletionListener(new VoicePlayer.SoundListener() {
								public void onFinished() {
									voicePlaying = false;
									audioPlayer.setPaused(true);                    				
								}
							});
						}
					}
				});

				voicePlayer.setCompletionListener(new VoicePlayer.SoundListener() {
					public void onFinished() {
						voicePlaying = false;
						audioPlayer.setPaused(true);
					}
				});

				findViewById(R.id.poiview_map).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						POIViewActivity.this.navigatingAway = true;
						Intent intent = new Intent(POIViewActivity.this, GAHMapActivity.class);
						intent.putExtra("mode", "one_poi");
						if (poi instanceof ExtraPOI) {
							intent.putExtra("extra_poi", poi);
						} else {
							intent.putExtra("poi", poi);
						}
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						POIViewActivity.this.startActivity(intent);
					}
				});
			}

			// "*1" in NearBy is replaced by the lowercase category name, or by an empty string if
			// the lookup throws. The text is then hidden.
			String nearByText = localizer.getString("NearBy");
			String cat = "";
			try {
				cat = poiManager.getCategoryById(poi.getMainCategory()).getName().toLowerCase();
			} catch (Exception ex) {
				Log.e(getClass().getName(), "Cannot get category name! poi: " + poi.getId());
			} 
			nearByText = nearByText.replace("*1", cat);

			((TextView)findViewById(R.id.extra_poiview_more_text)).setText(nearByText);
			findViewById(R.id.extra_poiview_more_text).setVisibility(View.GONE);

			final String webUrl = poi.getWebUrl().trim();
			final String webTitle = poi.getWebTitle();
			String content = poi.getDescription();

			final String html;
			final String fax;
			final String email;
			final String phone2;
			final String mobile;
			final String phone;

			// For extra POIs the description is followed by a blank line and one line each for
			// address, phones, fax, skype, email and web, skipping empty values. The web line
			// shows the title when set, otherwise the URL.
			if (poi instanceof ExtraPOI) {
				ExtraPOI extraPOI = (ExtraPOI)poi;
				content += "\n";
				if (!"".equals(extraPOI.getAddress())) {
					content += "\n" + extraPOI.getAddress();                										
				}
				phone = extraPOI.getPhone();
				if (phone != null && !"".equals(phone)) {
					content += "\nTel: " + phone;
				}

				phone2 = extraPOI.getPhone2();
				if (phone2 != null && !"".equals(phone2)) {
					content += "\nTel: " + phone2;
				}

				mobile = extraPOI.getMobile();
				if (mobile != null && !"".equals(mobile)) {
					content += "\nTel: " + mobile;
				}

				fax = extraPOI.getFax();
				if (fax != null && !"".equals(fax)) {
					content += "\nfax: " + fax;
				}
				String skype = extraPOI.getSkype();
				if (skype != null && !"".equals(skype)) {
					content += "\nskype: " + skype;
				}

				email = extraPOI.getEmail();
				if (email != null && !"".equals(email)) {
					content += "\nEmail: " + email;
				}

				if (webUrl != null && !"".equals(webUrl)) {
					if (webTitle != null && !"".equals(webTitle)) {
						content += "\nWeb: " + webTitle;
					} else {
						content += "\nWeb: " + webUrl;
					}
				}
				
				// When AppConfig.APP_ID is "102", the assembled contact text is not shown; the
				// description is rendered as HTML instead.
				if ("102".equals(AppConfig.APP_ID)) {
					String descText = poi.getDescription().replaceAll("Tudtad?", "<b>Tudtad?</b>");
					descText = descText.replaceAll("Figyeld meg!", "<b>Figyeld meg!</b>");
					descText = descText.replaceAll("\n", "<br/>");
					((TextView)findViewById(R.id.poiview_content)).setText(Html.fromHtml(descText));
				} else {
					((TextView)findViewById(R.id.poiview_content)).setText(content);
				}
				
				html = extraPOI.getHtml();
				// An empty html value hides the More button. Any other value opens in
				// BrowserActivity.
				if ("".equals(html)) {
					findViewById(R.id.poiview_more).setVisibility(View.GONE);                    					
				} else {
					findViewById(R.id.poiview_more).setVisibility(View.VISIBLE);
					findViewById(R.id.poiview_more).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(POIViewActivity.this, BrowserActivity.class);
							intent.putExtra("url", html);
							POIViewActivity.this.startActivity(intent);
						}
					});
				}
			} else {
				// Plain POIs have no contact data, so the phone and email views below are all
				// hidden. The content is replaced only when a web URL adds a line.
				email = null;
				phone = null;
				phone2 = null;
				mobile = null;
				fax = null;
				html = null;
				if (webUrl != null && !"".equals(webUrl)) {
					if (webTitle != null && !"".equals(webTitle)) {
						content += "\nWeb: " + webTitle;
					} else {
						content += "\nWeb: " + webUrl;
					}

					((TextView)findViewById(R.id.poiview_content)).setText(content);
				}
			}

			ViewInflater.applyStyle(this, ((TextView)findViewById(R.id.poiview_content)));

			// The three slots map to phone, phone2 and mobile in that order, and empty ones are
			// hidden. Any contact makes a tap on the description open the contact menu, whose
			// Close button hides it again.
			boolean hasContacts = false;
			for (int i = 0; i < 3; i++) {
				int viewId = 0;
				String number = null;
				if (i == 0) {
					viewId = R.id.extra_poiview_phone_call;
					number = phone;
				}
				if (i == 1) {
					viewId = R.id.extra_poiview_phone_call2;
					number = phone2;
				}
				if (i == 2) {
					viewId = R.id.extra_poiview_phone_call3;
					number = mobile;
				}

				if (number != null && !"".equals(number)) {
					((TextView)findViewById(viewId)).setText(number);
					final String number1 = number;
					findViewById(viewId).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementPhoneOpens(poi.getId());
								String strWithoutSpecialChars = "";
								for (int i = 0; i < number1.length(); i++) {
									if ("+0123456789".indexOf(number1.charAt(i)) != -1) {
										strWithoutSpecialChars += number1.charAt(i);
									}
								}

								String phoneNumber = "tel:" + strWithoutSpecialChars;
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
								callIntent.setData(Uri.parse(phoneNumber));
								POIViewActivity.this.startActivity(callIntent);
							} catch (Exception ex) {
								logger.error("Cannot call number!", ex);
							} 
						}
					});
					hasContacts = true;
				} else {
					((TextView)findViewById(viewId)).setVisibility(View.GONE); 
				}
			}

			if (email != null && !"".equals(email)) {
				((TextView)findViewById(R.id.extra_poiview_email)).setText(email);
				findViewById(R.id.extra_poiview_email).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementEmailOpens(poi.getId());

							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("plain/text");
							i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
							POIViewActivity.this.startActivity(i);
						} catch (Exception ex) {
							logger.error("Cannot send email!", ex);
						} 

					}
				});
				hasContacts = true;
			} else {
				((TextView)findViewById(R.id.extra_poiview_email)).setVisibility(View.GONE); 
			}

			if (webUrl != null && !"".equals(webUrl)) {
				((TextView)findViewById(R.id.extra_poiview_web)).setText(webTitle == null || "".equals(webTitle) ? webUrl : webTitle);
				findViewById(R.id.extra_poiview_web).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).incrementWebOpens(poi.getId());
							WebLinkHandler.openUrl(POIViewActivity.this, webUrl, false);
						} catch (Exception ex) {
							logger.error("Cannot open web page!", ex);
						} 
					}
				});
				hasContacts = true;
			} else {
				((TextView)findViewById(R.id.extra_poiview_web)).setVisibility(View.GONE); 
			}

			if (hasContacts) {
				((TextView)findViewById(R.id.extra_poiview_close)).setText(localizer.getString("Close"));
				findViewById(R.id.extra_poiview_close).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.extra_poiview_menu).setVisibility(View.GONE); 
					}
				});

				((TextView)findViewById(R.id.extra_poiview_contact)).setText(localizer.getString("Contacts"));
				findViewById(R.id.poiview_content).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						findViewById(R.id.extra_poiview_menu).setVisibility(View.VISIBLE); 
					}
				});               				
			}

			// An extra POI with a voice starts that voice unless one is already playing. Without a
			// voice, the player is hidden.
			if (poi instanceof ExtraPOI) {
				if (poi.getVoiceId() != 0) {
					if (!voicePlayer.isPlaying()) {
						voicePlayer.play(String.valueOf(poi.getVoiceId()));
					}
					voicePlaying = true;
					audioPlayer.setPaused(false);
					audioPlayer.setActive(true);
				} else {
					if (audioPlayer != null) {
						audioPlayer.hide();
					}
				}
				ExtraPOI extraPOI = (ExtraPOI)poi;
				// Linked POIs replace the element panel only on the top-level screen. Those
				// missing from poiManager are skipped.
				if (extraPOI.getLinkedPoiIds().size() > 0 && level < 1) {
					findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE); 
					findViewById(R.id.poiview_event_more_pois_panel).setVisibility(View.VISIBLE);
					LinearLayout container = (LinearLayout)findViewById(R.id.poiview_event_more_pois);
					container.removeAllViews();
					int titleColor = 0;
					String assetsYellowColor = app.getSettings().properties.get("assetsYellowColor");
					if (assetsYellowColor != null) {
						try {
							titleColor = Color.parseColor("#" + assetsYellowColor);
						} catch (Exception ex) {
							Log.e("assetsYellowColor", "", ex);
						}
					}
					List<PoiGroup> groups = new ArrayList<PoiGroup>();
					for (Integer morePoiId : extraPOI.getLinkedPoiIds()) {
						ExtraPOI morePoi = poiManager.getExtraPoiById(morePoiId);
						if (morePoi == null) {
							continue;
						}
						// The group title falls back in order: the category's group title, then
						// the settings key for event or non-event POIs, then EventsMorePoi or
						// PoiMoreEvents.
						String groupTitle = poiManager.getCategoryById(morePoi.getMainCategory()).getGroupTitle();
						if (groupTitle == null || "".equals(groupTitle)) {
							if (extraPOI.getMainCategory() == PoiCategory.mainEventCategoryId || poiManager.isEventCategory(poi.getMainCategory())) {
								groupTitle = localizer.getString(app.getSettings().properties.get("defaultGroupTitleKeyInEventPOIDataVC"));
							} else {
								groupTitle = localizer.getString(app.getSettings().properties.get("defaultGroupTitleKeyInNonEventPOIDataVC"));
							}
						}
						if (groupTitle == null || "".equals(groupTitle)) {
							groupTitle = localizer.getString(poiManager.isEvent(extraPOI) ? "EventsMorePoi" : "PoiMoreEvents");
						}
						// Groups keep first-seen order, and a POI joins the group whose title
						// equals its own.
						PoiGroup currentGroup = null;
						for (PoiGroup gr: groups) {
							if (groupTitle.equals(gr.getTitle())) {
								currentGroup = gr;
							}
						}
						if (currentGroup == null) {
							currentGroup = new PoiGroup(groupTitle);
							groups.add(currentGroup);
						}
						currentGroup.getPois().add(morePoi);
					}
					for (PoiGroup currentGroup : groups) {
						View groupHeaderInflatedView = ViewInflater.inflate(POIViewActivity.this, R.layout.poiview_group_element);
						((TextView)groupHeaderInflatedView.findViewById(R.id.poiview_more_pois_text)).setText(currentGroup.getTitle());
						container.addView(groupHeaderInflatedView);

						for (final ExtraPOI morePoi : currentGroup.getPois()) {
							View inflatedView = ViewInflater.inflate(POIViewActivity.this, R.layout.event_poi_item);
							((TextView)inflatedView.findViewById(R.id.event_poi_item_title)).setText(morePoi.getTitle());
							if (titleColor != 0) {
								((TextView)inflatedView.findViewById(R.id.event_poi_item_title)).setTextColor(titleColor);
							}
							((ManagedImageView)inflatedView.findViewById(R.id.event_poi_item_image)).setImageBitmap(PoiManager.loadPoiBitmap(morePoi, 57, 62));

							// A linked POI opens one level deeper as if from a POI list, so it
							// starts its own voice and builds no linked list of its own.
							inflatedView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(POIViewActivity.this, 
											morePoi.getHtmlFile() != null ? HTMLPoiViewActivity.class : POIViewActivity.class);
									intent.putExtra("level", level + 1);
									intent.putExtra("poi", morePoi);
									intent.putExtra("from_poi_list", true);
									intent.putExtra("without_navigation", true);
									intent.putExtra("showExtraVoices", true);

									startActivity(intent);

								}
							});
							// Shows the month and day of the first interval's start and its first
							// time slot, for example "<month> 5. 09:00 - 17:00".
							if (morePoi.getOpenIntervals().size() > 0) {
								OpenIntervall opIntervall = morePoi.getOpenIntervals().get(0);
								Calendar c = Calendar.getInstance();
								c.setTime(opIntervall.getStart());
								String date = FormatUtils.monthName(c.get(Calendar.MONTH)) + " ";
								date += c.get(Calendar.DATE) + ". ";
								if (opIntervall.getOpenDays().size() > 0) {
									OpenDay day = opIntervall.getOpenDays().get(0);
									if (day.getIntervals().size() > 0) {
										OpenDayIntervall oi = day.getIntervals().get(0);
										date += FormatUtils.twoDigits(oi.getOpenHour()) + ":" + FormatUtils.twoDigits(oi.getOpenMinute()) + " - " + FormatUtils.twoDigits(oi.getCloseHour()) + ":" + FormatUtils.twoDigits(oi.getCloseMinute());
									}
								}

								((TextView)inflatedView.findViewById(R.id.event_poi_item_date)).setText(date);
							}

							container.addView(inflatedView);
						}                                						
					}
				}
			}

			// Starts the play_voice extra only while the shared autoPlay flag is still set.
			// Clearing the flag afterwards keeps a rebuild of this screen from starting it again.
			if (intent.hasExtra("play_voice") && autoPlay || intent.hasExtra("foretaste") && autoPlay) {
				voicePlayer.play(intent.getStringExtra("play_voice"));
				voicePlaying = true;
				autoPlay = false;
				audioPlayer.setPaused(false);
				audioPlayer.setActive(true);					
			}
			
			// The mere presence of the ratingsInPoiDataDisabled key hides ratings, whatever its
			// value.
			if (GuideAtHandApplication.getInstance().getSettings().properties.containsKey("ratingsInPoiDataDisabled")) {
				findViewById(R.id.poiview_rate).setVisibility(View.GONE);				
				findViewById(R.id.poiview_poi_elements).setVisibility(View.GONE);				
			} else {
				((TextView)findViewById(R.id.poiview_rate_text)).setText(localizer.getString("loading"));

				// Ratings are fetched on a background thread. The row shows the loading text until
				// RatingUiUpdater replaces it.
				new Thread(new PoiRatingLoader(this, poi, localizer, poiManager, app)).start();
			}
		} else {
			if (poi.getHtmlFile() == null) {                    	
				// In landscape only non-web POIs get the list-style gallery. Tapping a picture
				// that has a video plays it.
				galleryHelper.initGallery(this, new PoiPictureListAdapter(POIViewActivity.this, poi.getPictures(), bitmapCache));

				final List<POIPicture> pictures = poi.getPictures();
				((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						POIPicture poiPicture = pictures.get(position);
						if (poiPicture.getVideoUrl() != null) {
							startVideo(poiPicture.getVideoUrl());
						}
					}
				});
			}
		}
	}

	private void startVideo(String videoUrl) {
		WebLinkHandler.playVideo(this, videoUrl);
	}	

	/**
	 * Linked POIs that share a group title, shown under one header in the order they were added.
	 */
	private class PoiGroup {

		private String title;
		private List<ExtraPOI> pois = new ArrayList<ExtraPOI>();

		public PoiGroup(String title) {
			this.title = title;
		}
		public String getTitle() {
			return title;
		}
		public List<ExtraPOI> getPois() {
			return pois;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// For an OK result from the review browser, empty_review?message=... shows the decoded
    	// message. close_review?rowid=N stores N as this POI's review row id for later review
    	// URLs. This case returns without calling the base class.
    	if (requestCode == 1 && resultCode == RESULT_OK) {
            String dataurl = data.getExtras().getString("url");
            Log.i("back url", dataurl);
            Pattern emptyReviewPattern = Pattern.compile("empty_review\\?message=([^&]+).*");
            Matcher matcher = emptyReviewPattern.matcher(dataurl);
            if (matcher.matches()) {
            	String msg = URLDecoder.decode(matcher.group(1));
                new AlertDialog.Builder(this)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(msg)
	                .setNeutralButton("OK", null)
	                .show();
            } else {
            	Pattern closeReviewPattern = Pattern.compile("close_review\\?rowid=([0-9]+).*");
                Matcher matcher2 = closeReviewPattern.matcher(dataurl);
                if (matcher2.matches()) {
                	try {
                		int rowid = Integer.valueOf(matcher2.group(1));
                		GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
                		app.getRegistrableSingleton(PoiManager.class).saveReviewDbId(poi.getId(), rowid);
                	} catch (Exception ex) {
                		ex.printStackTrace();
                	}
                }
            }
            return;
    	} else if (requestCode == 1337) {
    		// Keeps a later landscape rebuild from switching to the full-screen layout.
    		fullScreenOpened = true;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    protected void onPause() {
        super.onPause();
        GuideAtHandApplication app = (GuideAtHandApplication)getApplication();
        VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
    	// Records whether audio was running, so initViews can resume it after the user returns.
    	VoicePlayer.resumeOnReturn = !voicePlayer.isPaused();
    }

	@Override
	protected void onStop() {
        super.onStop();
        if (this.audioRegistry != null) {

            PlaybackHost currentPlayer = audioRegistry.getHost();
            // Releases the host only if it still points at this activity, so a screen that has
            // already taken it over keeps it.
            if (currentPlayer != null && currentPlayer.getActivity() == this) {
                currentPlayer.setActivity(null);
            }
        }
        if (audioPlayer != null) {
        	audioPlayer.setDetached(true);
        }

		GuideAtHandApplication app = (GuideAtHandApplication)this.getApplication();
		VoicePlayer voicePlayer = app.getRegistrableSingleton(VoicePlayer.class);
        
        VoicePlayer.resumeOnReturn = !voicePlayer.isPaused();
		// Audio pauses only when the user left without a deliberate navigation. The flag is then
		// cleared for the next stop.
		if (!navigatingAway) {
			voicePlayer.pause();
		}
		navigatingAway = false;
		
		if (webView != null) {
			// Web-page POIs put back the completion listener captured in bindListeners.
			voicePlayer.setCompletionListener(stopListener);
		}
	}

	public static void openPoi(ExtraPOI poi, Activity activity) {
		POIViewActivity.openPoiWithSource(poi, activity, null);
	}
	/**
	 * Routes a POI by its kind; a null POI does nothing. openedFrom is passed on when src is set,
	 * and launchPoiActivity picks the HTML or native viewer for the remaining cases.
	 */
	public static void openPoiWithSource(ExtraPOI poi, Activity activity, String src) {
		if (poi == null) {
			return;
		}
		Intent intent = null;
		boolean html = false;

		// Sights are looked up again by id as full POIs, and their voice starts right away.
		// resumeOnReturn is set so initViews resumes it if it gets paused. The intent gets its
		// target class later, in launchPoiActivity.
		if (poi.getMainCategory() == PoiCategory.sightCategoryId) {

			POI poi1 = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).getPoiById(poi.getId());
			try {
				GuideAtHandApplication.getInstance().getRegistrableSingleton(VoicePlayer.class).play(Integer.toString(poi1.getVoiceId()));
				VoicePlayer.resumeOnReturn = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			intent = new Intent();
			intent.putExtra("poi", poi1);
			intent.putExtra("from_poi_list", true);
			intent.putExtra("without_navigation", true);
			intent.putExtra("showExtraVoices", true);
			if (src != null) {
				intent.putExtra("openedFrom", src);
			}
			html = poi1.getHtmlFile() != null;
		} else if (poi.getMainCategory() == 1) {
			intent = new Intent(activity, CreatePoiActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("modifyPoiData", true);
			intent.putExtra("poi_id", poi.getId());
			SessionHelper.reset();
			if (src != null) {
				intent.putExtra("openedFrom", src);
			}
			activity.startActivity(intent);
			return;
		} else if (poi.getSubEvents().size() > 0) {
			intent = new Intent(activity, EventCalendarActivity.class);

			intent.putExtra("poi", poi);
			Date date = new Date();
			List<OpenIntervall> intervalls = poi.getOpenIntervals();
			if (intervalls != null && intervalls.size() > 0) {
				Date df = intervalls.get(0).getStart();
				date = new Date(df.getTime() + 15*60*1000);
			}
			intent.putExtra("date", date);

			if (src != null) {
				intent.putExtra("openedFrom", src);
			}
			activity.startActivity(intent);
			return;
		} else {
			intent = new Intent(activity, POIViewActivity.class);
			intent.putExtra("poi", poi);
			intent.putExtra("from_poi_list", true);
			intent.putExtra("without_navigation", true);
			intent.putExtra("showExtraVoices", true);
			if (src != null) {
				intent.putExtra("openedFrom", src);
			}
			html = poi.getHtmlFile() != null;
		}

		launchPoiActivity(activity, intent, html);
	}
	
	/**
	 * Clears this class's autoPlay unless the intent has foretaste. It sends the intent to
	 * HTMLPoiViewActivity, clearing that class's autoPlay, when html is true, and to this class
	 * otherwise.
	 */
	public static void launchPoiActivity(Activity activity, Intent intent, boolean html) {
		if (!intent.hasExtra("foretaste")) {
			POIViewActivity.autoPlay = false;
		}
		
		if (html) {
			HTMLPoiViewActivity.autoPlay = false;
			intent.setClass(activity, HTMLPoiViewActivity.class);
		} else { 
			intent.setClass(activity, POIViewActivity.class);
		}
		activity.startActivity(intent);
	}

	/**
	 * Lets VoiceClickListener mark the screen so that handleBack stops the voice player.
	 */
	static void setForceReload(POIViewActivity activity, boolean forceReload) {
		activity.forceReload = forceReload;
	}

}
