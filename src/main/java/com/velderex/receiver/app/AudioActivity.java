/*
 * Plays a list of Track objects in a full-screen player. The list arrives through the static
 * playlist and startIndex fields: start() sets them, and onCreate copies them into items and
 * currentIndex. Every track change goes through playIndex. It wraps the index at the ends of the
 * list, takes audio focus, points the AudioPlayer at the track URL and refreshes the text and art
 * views. The player calls back into onPrepared, onError and onCompletion. updateProgress then
 * reposts itself every second to keep the times, seek bar and play/pause icon current, until
 * onDestroy releases the player, stops the loop and gives up focus.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.util.ArrayList;

import app.core.AppContainer;
import app.core.AppSettings;
import browse.Track;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import player.AudioPlayer;
import player.AudioPlayerListener;

public class AudioActivity 
		extends BaseActivity  
		implements AudioPlayerListener.OnPreparedListener, AudioPlayerListener.OnErrorListener,
		AudioPlayerListener.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "AudioActivity";
	
	/**
	 * Built and wired to this activity's listeners in bindViews, so bindViews must run before any
	 * playIndex or toggle call.
	 */
	private AudioPlayer player;
	private ImageLoader imageLoader; 
	private DisplayImageOptions displayOptions;

	/**
	 * Raw list whose elements are cast to Track in playIndex and updateTrackInfo.
	 */
	private ArrayList items;
	private int currentIndex;
	
	private TextView trackNameView;
	private TextView albumNameView;
	private TextView artistNameView;
	private ImageView albumArtView;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar progressBar;

	private ImageButton prevButton;
	private ImageButton pauseButton;
	private ImageButton nextButton;

	private AppSettings settings;
	private AudioManager audioManager;
	/**
	 * True only while a focus request was granted and neither a permanent loss nor
	 * releaseAudioFocus has cleared it; requestAudioFocus skips the system call while it is set.
	 */
	private boolean hasAudioFocus;
	/**
	 * Set when a focus loss paused playback that was running, so a later gain restarts only that
	 * playback.
	 */
	private boolean resumeOnFocusGain;
	
	/**
	 * Built with no Looper argument, so it posts to the thread that constructs the activity, where
	 * the views can be touched.
	 */
	private Handler progressHandler = new Handler();
	private Runnable progressUpdater = new Runnable() {
	   public void run() {
	       updateProgress();	       
	   }
	};

	/**
	 * Handed over through static fields rather than intent extras, so every instance shares them;
	 * onDestroy nulls playlist.
	 */
	public static ArrayList playlist = new ArrayList();
	public static int startIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		WindowManager.LayoutParams params = window.getAttributes();
		// Zero dims the backlight of hardware buttons while the player shows.
		params.buttonBrightness = 0f;
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(params);
		
        AppContainer app = (AppContainer)getApplication();
        // settings must be assigned before bindViews, which reads the buffer size and count from
        // it.
        settings = app.getPrefs();
        
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		setContentView(R.layout.audio_player);
		
        bindViews();
        
        items = playlist;
        currentIndex = startIndex;
        
        // A null list, such as the one left after an earlier instance's onDestroy, closes the
        // activity at once.
        if (items == null || items.size() == 0) {
        	finish();
        	return;
        }
        
        playIndex(startIndex);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		player.release();
		stopProgressUpdates();
		releaseAudioFocus();
		
		// Drops the static reference so the list is not held after the activity is gone.
		playlist = null;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Media next and previous keys are consumed on key up and go through the same wrapping
		// logic as the on-screen buttons.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			playNext();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			playPrevious();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	public static void start(Context context, 
			ArrayList playlist, int startIndex) {
		Intent intent = new Intent(context, AudioActivity.class);
		// Both fields must be set before startActivity because onCreate reads them; a second call
		// before that onCreate runs replaces them.
		AudioActivity.playlist = playlist;
		AudioActivity.startIndex = startIndex;
		context.startActivity(intent);
	}
	    
    @Override
    public void onPrepared(AudioPlayerListener mp) {
        Log.d(TAG, "onPrepared(" + mp + ")");
        
        // Starts the once-a-second refresh loop for the newly prepared track.
        updateProgress();
    }
    
    @Override
    public void onError(AudioPlayerListener mp, int what, int extra) {
    	Log.e(TAG, "onError(" + mp + "," + what + "," + extra + ")");    	
    	
		// An error on the last track closes the player instead of wrapping to the first, unlike
		// playNext.
		if (currentIndex == items.size() - 1) {
			finish();
			
			return;				
		}
									
		playIndex(currentIndex + 1);
    }    
    
    @Override
    public void onCompletion(AudioPlayerListener mp) {
        Log.d(TAG, "onCompletion(" + mp + ")");
        
		// check if finished                
		if (currentIndex == items.size() - 1) {
			finish();			
		} else {
			// play next
			playIndex(currentIndex + 1);			
		}
    }	

    @Override
    public void onAudioFocusChange(int focusChange) {
    	try {
	    	Log.d(TAG, "onAudioFocusChange: " + focusChange);
	    	
	        // A gain resumes only what a loss paused; after a permanent loss focus is asked again.
	        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	            if (resumeOnFocusGain) {
	                resumeOnFocusGain = false;
	                player.start();
	            }
	        } else {
	            // OR keeps a pending resume through repeated losses: a transient loss while
	            // playing sets it, and a second loss, with the player already paused, leaves it
	            // true.
	            resumeOnFocusGain |= player.isPlaying();
	            player.pause();
	            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	                hasAudioFocus = false;
	            }
	        }
    	} catch (Throwable e) {
    		Log.e(TAG, "", e);
    	}
    }
	
	private void bindViews() {
        trackNameView = (TextView) findViewById(R.id.trackname);
        albumNameView = (TextView)findViewById(R.id.albumname);
        artistNameView = (TextView)findViewById(R.id.artistname);
        albumArtView = (ImageView) findViewById(R.id.album);
        currentTimeView = (TextView)findViewById(R.id.currenttime);
        totalTimeView = (TextView)findViewById(R.id.totaltime);
        progressBar = (SeekBar) findViewById(android.R.id.progress);                
        // Progress runs from 0 to 1000, and both onProgressChanged and updateProgress use this
        // same scale.
        progressBar.setMax(1000);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// updateProgress's own setProgress also fires this callback; without the fromUser
				// check every tick would seek.
				if (player == null || !fromUser) {
					return;
				}
				
				try {
					long total = player.getDuration();
					// Example: total 240000 ms and progress 250 gives 240000 * 250 / 1000 = 60000
					// ms; the long math keeps the product from overflowing.
					long position = total * progress / 1000; 
										
	            	player.seekTo(position);
	            	
	            	if (currentTimeView != null) {
	            		currentTimeView.setText(formatTime(AudioActivity.this, (int)position));
	            	}					
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}
		});
        prevButton = (ImageButton) findViewById(R.id.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				playPrevious();
			}
		});
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				togglePlayPause();
			}
		});                     
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				playNext();
			}
		});

        player = new AudioPlayer(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);    		
        player.setOnCompletionListener(this);
        player.setPreferredBufferSize(settings.getBufferSize());
        player.setPreferredBufferCount(settings.getBufferCount());

        imageLoader = ((AppContainer)getApplication()).getImageLoader();
        
        // Empty URIs show ic_empty; a failed load also triggers the listener in updateTrackInfo,
        // which sets no_album_art.
        displayOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty) 
		.showImageOnFail(R.drawable.ic_error)    
		.considerExifParams(true)                
		.resetViewBeforeLoading(true)                       
		.cacheOnDisk(true)            
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(300))
		.build(); 
        
        BaseActivity.initActivity(this);
    }
	
	private void playNext() {
		// From the last index this becomes size, which playIndex wraps to 0.
		playIndex(currentIndex + 1);
	}

	private void playPrevious() {
		// From index 0 this becomes -1, which playIndex wraps to the last track.
		playIndex(currentIndex - 1);		
	}

	private void togglePlayPause() {
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		
		// Refreshes the icon right away instead of waiting for the next progress tick.
		updatePlayPauseButton();		
	}
	
	private void playIndex(int index) {
		if (items == null || items.size() == 0) {
			return;
		}
		
		// Example with 5 items: -1 becomes 4 and 5 becomes 0; any index at or beyond the size also
		// maps to 0.
		if (index < 0) {
			index = items.size() - 1;
		} 
		if (index >= items.size()) {
			index = 0;
		}

		// Stored before updateTrackInfo, which reads currentIndex.
		currentIndex = index;

		// Focus is asked for before playback starts.
		requestAudioFocus();
		
		String url = ((Track) items.get(index)).getUrl();
        player.setDataSource(url);
        player.start();
        
        updateTrackInfo();
	}

	private void requestAudioFocus() {
		try {			
			if (!hasAudioFocus) {				
				int result = audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.e(TAG, "failed to request audio focus");
				}
				
				// Stays false on a refused request, so the next playIndex asks again.
				hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}
	
	private void releaseAudioFocus() {
		try {
			if (hasAudioFocus) {
				audioManager.abandonAudioFocus(this);
				hasAudioFocus = false;
			}
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}
	
	private void updateProgress() {
		int currentTime = 0;
		int totalTime = 0;
		
		try {
			currentTime = (int) player.getCurrentPosition();
			totalTime = (int) player.getDuration();
			
			currentTimeView.setText(AudioActivity.formatTime(this, currentTime));
	        totalTimeView.setText(AudioActivity.formatTime(this, totalTime));
			
			int max = progressBar.getMax();
			
	        // set progress
	        if (totalTime > 0) {
	        	// Example: max 1000, current 90000 ms, total 180000 ms gives 500. Casting to long
	        	// avoids int overflow once current passes about 2147483 ms, roughly 35.8 minutes.
	        	int progress = (int) ((long) max * currentTime / totalTime);
	        	progressBar.setProgress(progress);	
	        } else {
	        	// A duration of 0, before the length is known, keeps the bar at the start.
	        	progressBar.setProgress(0);
	        }

        	updatePlayPauseButton();
		} catch (Throwable e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		
		// Removing before posting leaves at most one pending callback, even when onPrepared and
		// the loop both call this.
		progressHandler.removeCallbacks(progressUpdater);
		progressHandler.postDelayed(progressUpdater, 1000);        		
	}
	
	private void stopProgressUpdates() {
		progressHandler.removeCallbacks(progressUpdater);		
	}
	
    private void updateTrackInfo() {
    	Track item = (Track) items.get(currentIndex);
    	String title = item.getTitle();
    	String album = item.getAlbum();
    	String artist = item.getArtist();
    	String artUrl = item.getArtUrl();
    	
    	// Each empty field falls back to the platform's unknown-name string.
    	if (TextUtils.isEmpty(title)) {
    		trackNameView.setText(android.R.string.unknownName);	
    	} else {
    		trackNameView.setText(title);
    	}
    	
    	if (TextUtils.isEmpty(album)) {
    		albumNameView.setText(android.R.string.unknownName);	
    	} else {
    		albumNameView.setText(album);
    	}
    	
    	if (TextUtils.isEmpty(artist)) {
    		artistNameView.setText(android.R.string.unknownName);	
    	} else {
    		artistNameView.setText(artist);
    	}    	
    	
    	if (TextUtils.isEmpty(artUrl)) {
    		albumArtView.setImageResource(R.drawable.no_album_art);
    	} else {
    	        imageLoader.displayImage(artUrl, albumArtView, displayOptions, new SimpleImageLoadingListener() {
    				@Override
    				public void onLoadingFailed(String imageUri, View view,
    						FailReason failReason) {
    					albumArtView.setImageResource(R.drawable.no_album_art);
    				}
    	        });
    	}
    	
    	// Keeps key navigation on the play/pause control after each track change.
    	pauseButton.requestFocus();
		
		updatePlayPauseButton();
    }
    
    private void updatePlayPauseButton() {    	    			
		if (player.isPlaying()) {
			pauseButton.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			pauseButton.setImageResource(android.R.drawable.ic_media_play);
		}    	
    }

	public static String formatTime(Context context, int timeMilis) {
		// Example: 3725000 ms gives value 3725, h 1, m 2, s 5 and uses the hours format; 125000 ms
		// gives h 0, m 2, s 5 and uses the minutes format.
		int value = timeMilis / 1000;
		int h = value / 3600;
		int m = (value - h * 3600) / 60;
		int s = value - h * 3600 - m * 60;
		
		if (h == 0) {
			return String.format(context.getString(R.string.details_ms), m, s);
		}
		
		return String.format(context.getString(R.string.details_hms), h, m, s);
	}


}
