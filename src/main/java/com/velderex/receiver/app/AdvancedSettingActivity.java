/*
 * Builds the app's advanced settings screen from an XML preference layout and keeps each widget in
 * step with AppSettings. onCreate fetches the shared CastService and AppSettings from the
 * application, seeds each preference it finds, and registers the activity as the change listener.
 * For many keys it also calls onPreferenceChange itself so the summaries are filled in.
 * onPreferenceChange writes each edit back to AppSettings and, for stream-related keys, calls the
 * matching CastService refresh methods. A click handler on the version entry counts quick taps:
 * five in a row toggles the FPS display, and a pause shows the update dialog.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velderex.receiver.lite.R;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.CastService;
import app.core.DeviceProfile;
import app.core.ViewUtils;

import logging.Logger2;

import update.DialogOption;
import update.DialogSpec;
import update.ParserFormat;
import update.XmlDialogLauncher;

public class AdvancedSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Set in onCreate before any preference is wired, because the change handler and the helper
	 * methods use it without a null check.
	 */
	private CastService service;
	private AppSettings settings;

	private String updateUrl;
	/**
	 * Static, so the list of encodings is built once per process and then shared by every instance
	 * of this screen; the two arrays are parallel and are read by index.
	 */
	private static String[] subtitleEncodingNames, subtitleEncodingValues;

	private Handler handler = new Handler();
	private long lastTapTime;
	private int tapCount;

	/**
	 * Posted by the version click listener and removed again on each tap, so it only runs once a
	 * full second passes with no further tap.
	 */
	private Runnable resetTapCount = new Runnable() {
		@Override
		public void run() {
			// 1000ms without another tap: reset the tap count and check for updates
			tapCount = 0;
			showUpdateDialog();
		}
	};

	/**
	 * Reads the URL again on each call instead of using the cached field. With no URL, nothing is
	 * shown.
	 */
	private void showUpdateDialog() {
		String url = DeviceProfile.getUpdateUrl();
		if (url == null)
			return;

		new XmlDialogLauncher(this).show(this,
				new DialogSpec.DialogSpecBuilder(this).setUrl(url).setFormat(ParserFormat.XML)
						.setOption(new DialogOption(0)).setEnabled(true).build());
	}

	/**
	 * Fills the parallel name and value arrays, with "auto" at index 0 and then one entry per
	 * available charset in the sorted map's key order. For example, three charsets give arrays of
	 * length 4, with those charsets at indexes 1 to 3. If the arrays end up null, the resource
	 * arrays are used instead.
	 */
	private void loadSubtitleEncodings() {
		Resources res = this.getResources();
		try {
			if (subtitleEncodingNames == null) {
				SortedMap<String, Charset> charsets = Charset.availableCharsets();
				subtitleEncodingNames = new String[charsets.size() + 1];
				subtitleEncodingValues = new String[charsets.size() + 1];
				subtitleEncodingNames[0] = res.getString(R.string.auto);
				subtitleEncodingValues[0] = "auto";

				int index = 1;
				for (Iterator<Charset> iterator = charsets.values().iterator(); iterator
						.hasNext(); index++) {
					Charset cs = iterator.next();
					subtitleEncodingNames[index] = cs.displayName();
					subtitleEncodingValues[index] = cs.name();
				}
			}

			// A length of 1 means only the "auto" entry exists because no charsets were reported.
			// The arrays are cleared so the fallback below fills them from resources.
			if (subtitleEncodingNames.length == 1) {
				subtitleEncodingNames = null;
				subtitleEncodingValues = null;
			}
		} catch (Throwable e) {
			Logger2.debug("AdvancedSettingActivity", "", e);
		}

		if (subtitleEncodingNames == null) {
			subtitleEncodingNames = res.getStringArray(R.array.subtitles_encoding_list);
			subtitleEncodingValues = res.getStringArray(R.array.subtitles_encoding_values);
		}
	}

	/**
	 * Runs two passes over the same enabled protocols. All refresh*Cast calls run first, then all
	 * refresh*Settings calls. A disabled protocol gets neither call.
	 */
	private void applyStreamSettings() {
		if (settings.isMirroringEnabled())
			service.refreshMirrorCast();
		if (settings.isAirPlayEnabled())
			service.refreshAirplayCast();
		if (settings.isDlnaRendererEnabled())
			service.refreshDlnaCast();
		if (settings.isAirTunesEnabled())
			service.refreshAirtunesCast();
		if (settings.isProtocolSuffixEnabled())
			service.refreshSuffixCast();

		if (settings.isMirroringEnabled())
			service.refreshMirrorSettings();
		if (settings.isAirPlayEnabled())
			service.refreshAirplaySettings();
		if (settings.isDlnaRendererEnabled())
			service.refreshDlnaSettings();
		if (settings.isAirTunesEnabled())
			service.refreshAirtunesSettings();
		if (settings.isProtocolSuffixEnabled())
			service.refreshSuffixSettings();
	}

	/**
	 * Besides the summary, it switches the rotation checkbox on or off based on whether the stored
	 * width and height allow rotation. That happens even when listPreference is null.
	 */
	private void updateResolutionSummary(ListPreference listPreference) {
		try {
			int resolutionIndex = settings.getResolutionIndex();
			int[] sizes = new int[2];
			settings.getResolution(sizes);

			Preference pref = findPreference("airmirror_setting_support_rotation");
			if (pref != null) {
				pref.setEnabled(ViewUtils.isRotationSupported(sizes[0], sizes[1]));
			}

			if (listPreference != null) {
				String summary = getResources().getStringArray(R.array.airmirror_resolution_array)[resolutionIndex];
				// Index 9 is the custom size, so the real dimensions are appended, e.g.
				// "(1280x720)" for a stored 1280 by 720.
				if (resolutionIndex == 9) {
					summary += "("+Integer.toString(sizes[0]) + "x" + Integer.toString(sizes[1])+")";
				}

				listPreference.setSummary(summary);
			}
		} catch (Throwable e) {
			Logger2.debug("AdvancedSettingActivity", "", e);
		}
	}

	/**
	 * The stored player type is used both as the index into the label array and as the list's
	 * selected index. An out-of-range value throws, which is logged, and the summary is left as it
	 * was.
	 */
	private void updatePlayerSummary(ListPreference listPreference) {
		try {
			int playerIndex = settings.getPlayerType();
			String summary = getResources().getStringArray(R.array.dlna_setting_playback_player_array)[playerIndex];
			listPreference.setValueIndex(playerIndex);

			// 3: an external player app chosen by the user
			if (playerIndex == 3) {
				String playerLabel = settings.getPlayerLabel();
				if (!TextUtils.isEmpty(playerLabel)) {
					summary += "(" + playerLabel + ")";
				}
			}
			listPreference.setSummary(summary);
		} catch (Throwable e) {
			Logger2.debug("AdvancedSettingActivity", "", e);
		}
	}

	/**
	 * Same pattern as the player summary: the stored UI mode selects both the label and the list
	 * entry.
	 */
	private void updateUiStyleSummary(ListPreference listPreference) {
		try {
			int styleIndex = settings.getUiMode();
			String summary = getResources().getStringArray(R.array.airreceiver_ui_style_array)[styleIndex];
			listPreference.setValueIndex(styleIndex);

			listPreference.setSummary(summary);
		} catch (Throwable e) {
			Logger2.debug("AdvancedSettingActivity", "", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both references must be set before the first call to onPreferenceChange below.
		service = ((AppContainer) getApplication()).getServer();
		settings = ((AppContainer) getApplication()).getPrefs();
		updateUrl = DeviceProfile.getUpdateUrl();
		addPreferencesFromResource(R.xml.dlna_advanced_setting);

		Preference pref = findPreference("airreceiver_subtitle");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSubtitleEnabled());
			// Calling the handler directly fills in the summary. It also writes the current value
			// back to settings, which makes no change.
			onPreferenceChange(pref, settings.isSubtitleEnabled());
		}

		pref = findPreference("airreceiver_subtitle_size");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// The size is passed as a String because the handler parses it the same way it parses
			// a ListPreference value.
			onPreferenceChange(pref, String.valueOf(settings.getSubtitleSize()));
		}

		pref = findPreference("airreceiver_subtitle_bg");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSubtitleBackgroundEnabled());
		}

		pref = findPreference("airreceiver_subtitle_charset");
		if (pref != null) {
			ListPreference listPref = (ListPreference) pref;
			// The encodings must be loaded before the handler call below, since the charset branch
			// looks up the value in subtitleEncodingValues. If the stored encoding is not in that
			// list, the summary is left unset.
			this.loadSubtitleEncodings();
			listPref.setEntries(subtitleEncodingNames);
			listPref.setEntryValues(subtitleEncodingValues);
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, settings.getSubtitleEncoding());
		}

		pref = findPreference("dlna_broadcast_tweaks");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isBroadcastTweaksEnabled());
		}

		pref = findPreference("airtunes_setting_audio_latency");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Besides setting the "(ms)" summary, this handler call also triggers
			// service.refreshAudioLatency during startup.
			onPreferenceChange(pref, String.valueOf(settings.getAudioLatency()));
		}

		pref = findPreference("airreceiver_horizontal_overscan_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getHorizontalOverscan()));
		}

		pref = findPreference("airreceiver_vertical_overscan_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getVerticalOverscan()));
		}

		pref = findPreference("dlna_setting_playback_player");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			updatePlayerSummary((ListPreference) pref);
		}

		pref = findPreference("dlna_setting_playback_youtube_hd");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isYouTubeHdEnabled());
		}

		pref = findPreference("airmirror_setting_orientation_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getOrientation()));
		}

		// The record path is shown as both the edit text and the summary. It can only be edited
		// while recording is enabled.
		pref = findPreference("airmirror_setting_record_path");
		if (pref != null) {
			((EditTextPreference) pref).setText(settings.getRecordPath());
			pref.setSummary(settings.getRecordPath());
			pref.setOnPreferenceChangeListener(this);
			pref.setEnabled(this.settings.isRecordEnabled());
		}

		pref = findPreference("airmirror_setting_record_audio");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			pref.setEnabled(this.settings.isRecordEnabled());
			((CheckBoxPreference) pref).setChecked(settings.isRecordAudioEnabled());
		}

		pref = findPreference("airmirror_setting_record");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Set up after the audio and path preferences. The handler enables or disables both of
			// those and also calls service.refreshRecord.
			onPreferenceChange(pref, settings.isRecordEnabled());
		}

		pref = findPreference("airplay_setting_block_new_connection");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isBlockNewConnection());
		}

		pref = findPreference("airmirror_setting_use_mediacodec");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isMediaCodecEnabled());
		}

		pref = findPreference("airmirror_setting_use_textureview");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isTextureViewEnabled());
		}

		pref = findPreference("airmirror_setting_support_rotation");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSupportRotation());
		}

		pref = findPreference("airmirror_setting_force_30fps");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isForce30Fps());
		}

		pref = findPreference("airmirror_setting_resolution_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Runs after the rotation checkbox is seeded, so its enabled state ends up matching
			// the stored resolution.
			updateResolutionSummary((ListPreference) pref);
		}

		pref = findPreference("enable_protocol_suffix");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(this.settings.isProtocolSuffixEnabled());
		}

		// The PiP checkbox is removed from its category on devices without PiP support. If either
		// the checkbox or the category is missing, it is left alone.
		PreferenceGroup category = (PreferenceCategory) findPreference("dlna_setting_airmirror");
		pref = findPreference("airreceiver_enable_pip_support");
		if (pref != null && category != null) {
			if (ViewUtils.hasPipSupport(this)) {
				pref.setOnPreferenceChangeListener(this);
				((CheckBoxPreference) pref).setChecked(settings.isPipSupportEnabled());
			} else {
				category.removePreference(pref);
			}
		}

		pref = findPreference("airreceiver_ui_style");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			updateUiStyleSummary((ListPreference) pref);
		}

		pref = findPreference("dlna_setting_version");
		if (pref != null) {
			// When an update URL exists, the title changes to the update-check text. The tap
			// handler below shows the update dialog after a pause in tapping.
			pref.setSummary(BuildInfo.get(this).getVersion(BuildInfo.BuildType.DEBUG));
			if (updateUrl != null) {
				pref.setTitle(R.string.dlna_setting_check_update);
			}
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					long currentTime = System.currentTimeMillis();

					// A tap within 500 ms of the previous one continues the streak; any slower tap
					// starts a new streak at 1.
					if (currentTime - lastTapTime <= 500L) {
						tapCount ++;
					} else {
						tapCount = 1;
					}

					lastTapTime = currentTime;

					// Cancels the pending update check on every tap, so a streak still in progress
					// never opens the dialog.
					handler.removeCallbacks(resetTapCount);

					// Example: five taps 300 ms apart reach a count of 5, which flips the FPS flag
					// and posts nothing. Three taps followed by a pause leave resetTapCount
					// posted, and it runs 1000 ms after the last tap.
					if (tapCount >= 5) {
						tapCount = 0;
						settings.setFpsDisplayEnabled(!settings.isFpsDisplayEnabled());

						if (settings.isFpsDisplayEnabled()) {
							Toast.makeText(AdvancedSettingActivity.this, "fps is on", Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(AdvancedSettingActivity.this, "fps is off", Toast.LENGTH_LONG)
									.show();
						}

					} else {
						// after 1000 ms of no taps, reset the tap counter and check for updates
						handler.postDelayed(resetTapCount, 1000L);
					}
					return true;
				}
			});
		}

		BaseActivity.initActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending resetTapCount so no update dialog is shown after the screen is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		try {
			final String key = preference.getKey();
			if (key.equals("airreceiver_subtitle")) {
				boolean blnSubtitleEnabled = (Boolean) newValue;
				settings.setSubtitleEnabled(blnSubtitleEnabled);
				if (blnSubtitleEnabled == true) {
					preference.setSummary(R.string.subtitles_on);
				} else {
					preference.setSummary(R.string.subtitles_off);
				}

			} else if (key.equals("airreceiver_subtitle_size")) {
				final ListPreference listPreference = (ListPreference) preference;
				String[] sizeTitles = getResources().getStringArray(R.array.subtitles_size_entries);
				String[] sizes = getResources().getStringArray(R.array.subtitles_size_values);
				// The setting is stored first. The summary is then found by matching the value
				// string in the values array and taking the label at the same index. If nothing
				// matches, the summary is left as it was.
				settings.setSubtitleSize(Integer.parseInt((String) newValue));

				int index = 0;
				for (String size : sizes) {
					if (size.equals(newValue)) {
						listPreference.setValue(sizes[index]);
						listPreference.setSummary(sizeTitles[index]);
						break;
					}
					index++;
				}
			} else if (key.equals("airreceiver_subtitle_bg")) {
				boolean isBgEnabled = (Boolean) newValue;
				settings.setSubtitleBackgroundEnabled(isBgEnabled);
			} else if (key.equals("airreceiver_subtitle_charset")) {
				final ListPreference listPreference = (ListPreference) preference;
				settings.setSubtitleEncoding((String) newValue);

				int index = 0;
				for (String value : subtitleEncodingValues) {
					if (value.equals(newValue)) {
						listPreference.setValue(subtitleEncodingValues[index]);
						listPreference.setSummary(subtitleEncodingNames[index]);
						break;
					}
					index++;
				}
			} else if (key.equals("dlna_broadcast_tweaks")) {
				boolean tweaks = (Boolean) newValue;
				settings.setBroadcastTweaksEnabled(tweaks);
				// Broadcast tweaks affect every enabled protocol, so all of their casts and
				// settings are refreshed.
				this.applyStreamSettings();
			} else if (key.equals("dlna_setting_playback_player")) {
				final ListPreference listPreference = (ListPreference) preference;
				// The current type is captured before anything changes, so dismissing the chooser
				// can restore it.
				final int playerIndex = settings.getPlayerType();
				final int index = Integer.parseInt((String) newValue);

				// 3: let the user pick an external player app
				if (index == 3) {
					// For the external choice, nothing is stored until the chooser reports back.
					// The selection saves the type, label and "package/activity" name; dismissal
					// restores the previous type and clears the package and label.
					AppChooser.show(this, new AppChooser.AppChooserCallback() {
						@Override
						public void onSelected(ResolveInfo info) {
							String label = info.loadLabel(getPackageManager()).toString();
							String packageName = info.activityInfo.packageName + "/" + info.activityInfo.name;

							settings.setPlayerType(index);
							settings.setPlayerLabel(label);
							settings.setPlayerPackage(packageName);
							updatePlayerSummary(listPreference);
						}

						@Override
						public void onDismiss() {
							settings.setPlayerType(playerIndex);
							settings.setPlayerPackage("");
							settings.setPlayerLabel("");
							listPreference.setValueIndex(playerIndex);
							updatePlayerSummary(listPreference);
						}
					});
				} else {
					// Built-in players clear any stored external package and label so that no
					// stale label shows in the summary.
					settings.setPlayerType(index);
					settings.setPlayerPackage("");
					settings.setPlayerLabel("");
					updatePlayerSummary(listPreference);
				}
			} else if (key.equals("dlna_setting_playback_youtube_hd")) {
				boolean isEnabled = (Boolean) newValue;
				settings.setYouTubeHdEnabled(isEnabled);
			} else if (key.equals("airmirror_setting_resolution_v3")) {
				final ListPreference listPreference = (ListPreference) preference;
				// The previous index is kept so that cancel or invalid input can restore the list
				// and the setting.
				int resolutionIndex = settings.getResolutionIndex();

				final int resIndex = Integer.parseInt((String) newValue);
				// Index 9 opens a dialog for a custom size. The list has already accepted "9" by
				// the time the dialog opens, so every exit path below either confirms that index
				// or resets it.
				if (resIndex == 9) {
					// custom resolution
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.resolution, null, true);
					final int[] sizes = new int[2];
					final EditText widthEdit = (EditText) layout.findViewById(R.id.editTextWidth);
					final EditText heightEdit = (EditText) layout.findViewById(R.id.editTextHeight);
					Dialog dialog;
					dialog = new AlertDialog.Builder(this).setView(layout)
							.setTitle(R.string.dlna_setting_airmirror_resolution)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									int width = 0, height = 0;
									try {
										width = Integer.parseInt(widthEdit.getText().toString());
										height = Integer.parseInt(heightEdit.getText().toString());
									} catch (Throwable e) {
									}

									// Both sides must be between 128 and 8192 inclusive. A blank
									// or non-numeric field stays 0 and is rejected, so 100x720 or
									// an empty width reverts to the old index.
									if (width >= 128 && width <= 8192 && height >= 128 && height <= 8192) {
										settings.setResolutionIndex(resIndex);
										settings.setResolutionSize(width, height);
										 service.refreshStream();
										service.refreshStreamSettings();
										updateResolutionSummary(listPreference);
									} else {
										settings.setResolutionIndex(resolutionIndex);
										listPreference.setValueIndex(resolutionIndex);
										updateResolutionSummary(listPreference);
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									settings.setResolutionIndex(resolutionIndex);
									listPreference.setValueIndex(resolutionIndex);
									updateResolutionSummary(listPreference);
								}
							}).setCancelable(false).create();

					// The fields are pre-filled with the currently stored size, which may come
					// from the previous preset.
					settings.getResolution(sizes);

					widthEdit.setText(Integer.toString(sizes[0]));
					heightEdit.setText(Integer.toString(sizes[1]));

					dialog.show();
				} else {
					// Preset sizes need no dialog. The stream and its settings are refreshed right
					// away, and the summary and rotation checkbox are updated.
					settings.setResolutionIndex(resIndex);
					 service.refreshStream();
					service.refreshStreamSettings();
					updateResolutionSummary(listPreference);
				}
			} else if (key.equals("airmirror_setting_orientation_v3")) {

				ListPreference listPreference = (ListPreference) preference;
				int orientation = Integer.parseInt((String) newValue);
				// The value is used directly as an index into the orientation labels. An
				// out-of-range value throws before anything is stored.
				String orientationStr = getResources().getStringArray(R.array.airmirror_orientation_array)[orientation];
				listPreference.setSummary(orientationStr);
				settings.setOrientation(orientation);
			} else if (key.equals("airtunes_setting_audio_latency")) {
				// Starts from the stored latency, so input that fails to parse keeps the old
				// value. The summary is read back from settings after the write.
				int latency = settings.getAudioLatency();
				try {
					latency = Integer.parseInt((String) newValue);
				} catch (Throwable e) {
				}
				settings.setAudioLatency(latency);
				service.refreshAudioLatency();
				preference.setSummary(settings.getAudioLatency() + " (ms)");
			} else if (key.equals("airmirror_setting_record")) {
				boolean record = (Boolean) newValue;
				settings.setRecordEnabled(record);
				service.refreshRecord();
				// The audio and path preferences can only be edited while recording is on.
				findPreference("airmirror_setting_record_audio").setEnabled(record);
				findPreference("airmirror_setting_record_path").setEnabled(record);
			} else if (key.equals("airmirror_setting_record_audio")) {
				boolean record = (Boolean) newValue;
				settings.setRecordAudioEnabled(record);
				service.refreshRecord();
			} else if (key.equals("airmirror_setting_record_path")) {
				String path = (String) newValue;
				settings.setRecordPath(path);
				preference.setSummary(path);
				service.refreshRecord();
			} else if (key.equals("airplay_setting_block_new_connection")) {
				boolean isBlocked = (Boolean) newValue;
				settings.setBlockNewConnection(isBlocked);
				service.refreshBlockConnection();
			} else if (key.equals("airmirror_setting_use_mediacodec")) {
				boolean blnMediaCodecEnabled = (Boolean) newValue;
				settings.setMediaCodecEnabled(blnMediaCodecEnabled);
				service.refreshMediaCodec();
			} else if (key.equals("airmirror_setting_use_textureview")) {
				boolean blnTextureViewEnabled = (Boolean) newValue;
				settings.setTextureViewEnabled(blnTextureViewEnabled);
			} else if (key.equals("airmirror_setting_support_rotation")) {
				boolean blnSupportRotation = (Boolean) newValue;
				settings.setSupportRotation(blnSupportRotation);
				// Rotation changes restart the stream the same way a resolution change does.
				service.refreshStream();
				service.refreshStreamSettings();
			} else if (key.equals("airmirror_setting_force_30fps")) {
				boolean blnForce30Fps = (Boolean) newValue;
				settings.setForce30Fps(blnForce30Fps);
				service.refreshForce30Fps();
			} else if (key.equals("enable_protocol_suffix")) {
				boolean blnProtocolSuffixEnabled = (Boolean) newValue;
				settings.setProtocolSuffixEnabled(blnProtocolSuffixEnabled);
				// Turning the suffix option on or off re-applies every enabled protocol. Because
				// applyStreamSettings checks this flag, turning it off skips the suffix refresh
				// calls.
				this.applyStreamSettings();
			} else if (key.equals("airreceiver_enable_pip_support")) {
				boolean isEnabled = (Boolean) newValue;
				settings.setPipSupportEnabled(isEnabled);
			} else if (key.equals("airreceiver_ui_style")) {
				ListPreference listPreference = (ListPreference) preference;
				int uiStyle = Integer.parseInt((String) newValue);
				// Same index-as-label pattern as orientation. The mode is stored only after the
				// label lookup succeeds.
				String uiStyleStr = getResources().getStringArray(R.array.airreceiver_ui_style_array)[uiStyle];
				listPreference.setSummary(uiStyleStr);
				settings.setUiMode(uiStyle);
			} else if (key.equals("airreceiver_horizontal_overscan_v3")) {
				// As with latency, input that fails to parse keeps the stored overscan. The same
				// value is written back and shown in the summary with "(px)".
				int horizontalOverscan = settings.getHorizontalOverscan();
				try {
					horizontalOverscan = Integer.parseInt((String) newValue);
				} catch (Throwable e) {
				}
				settings.setHorizontalOverscan(horizontalOverscan);
				preference.setSummary(horizontalOverscan + " (px)");
			} else if (key.equals("airreceiver_vertical_overscan_v3")) {
				// Same fallback as the horizontal overscan, applied to the vertical value.
				int verticalOverscan = settings.getVerticalOverscan();
				try {
					verticalOverscan = Integer.parseInt((String) newValue);
				} catch (Throwable e) {
				}
				settings.setVerticalOverscan(verticalOverscan);
				preference.setSummary(verticalOverscan + " (px)");
			}
		} catch (Throwable e) {
			Logger2.debug("AdvancedSettingActivity", "", e);
		}

		return true;
	}
}
