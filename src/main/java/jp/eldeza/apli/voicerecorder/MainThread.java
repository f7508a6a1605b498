/*
 * A voice recorder drawn by hand on a SurfaceHolder. run() keeps locking the canvas and draws one
 * of four screens (top, recording, playback, file list), chosen by scrn. onTouchEvent hit-tests
 * touches against the same fixed rectangles and switches scrn or starts an action. Recording runs
 * two extra threads: one reads PCM blocks into the synchronized sounds list, and the other drains
 * that list into a .raw file; after both are joined, the touch handler adds a WAV header and
 * writes the .wav file. Playback steps a MediaPlayer through play(), tracks its state in
 * playStatus and maps the bar width len onto the media position.
 */
package jp.eldeza.apli.voicerecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainThread extends Thread {
	/**
	 * Formats the recording start time into the base file name: year, month and day digits, an
	 * underscore, then hour, minute and second digits.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd_HHmmss");
	Handler handler;
	/**
	 * Copied into fields so the Runnable posted by showToastMessage can read them; a second call
	 * made before the first Runnable runs overwrites them.
	 */
	private String tstMsg = null;
	private int toastTime = 0;
	/**
	 * Read once in the constructor; every hit box and drawing offset below is built from these
	 * values or from fixed pixel numbers.
	 */
	private int SCREEN_WIDTH = 0;
	private int SCREEN_HEIGHT = 0;
	private int CENTER_X = 0;
	private int CENTER_Y = 0;
	/**
	 * Volatile because setThreadLoop writes it from another thread while run() reads it on every
	 * pass.
	 */
	private volatile boolean loopFlg = true;
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Current screen, one of the SCRN_* values; both mainProc and onTouchEvent branch on it.
	 */
	private int scrn = 0;
	private final static int SCRN_TOP = 0;
	private final static int SCRN_REC = 1;
	private final static int SCRN_PLAY = 2;
	private final static int SCRN_LIST = 3;
	/**
	 * lenMax is the progress bar length in pixels; len is the filled part, from 0 to lenMax, and
	 * also serves as the seek position.
	 */
	private float lenMax = 0;
	private float len = 0;
	/**
	 * vol is the music-stream volume index kept as a float; volPos is the slider position from 0
	 * to 200 pixels; volMax is the stream maximum.
	 */
	private float vol = 0;
	private float volPos = 100;
	private float volMax = 0;
	/**
	 * Holds the base name while recording and gains ".wav" after conversion; null means no file is
	 * selected, which sends the top screen to the list instead of playback.
	 */
	private String selFileName = null;
	AudioManager am = null;
	int duration = 0;
	/* 録音フラグ */
	private volatile boolean isRecording = false;
	/* 再生フラグ */
	private boolean isPlaying = false;
	/* 録音バッファ */
	private int audioBuf = 0;
	/* サンプリングレート */
	private static int SAMPLE_RATE = 8000;
	/* 録音クラス */
	private AudioRecord audioRecord = null;
	/* 録音プレク用バッファ */
	private byte[] buffRec = null;
	/* 録音書込用バッファ */
	private byte[] buffTrk = null;
	/* 再生クラス */
	private MediaPlayer mp = null;
	private AudioManager audioManager = null;
	private int ringVolume = 0;
	/* 録音スレッドクラス */
	Thread threadRec = null;
	/* 録音書込スレッドクラス */
	Thread threadTrk = null;
	/* 録音データコレクション(録音と書込の両スレッドから使うので同期する) */
	List<byte[]> sounds = null;
	/* アプリ用ディレクトリ操作クラス。このクラスからSDの情報をいろいろ取ってくる */
	private AccessSDCard SDCard = null;
	/**
	 * Starts true, so run() spins without drawing until falseKeyDispatchingTimedOut clears it.
	 */
	private volatile boolean anrFlg = true;
	/**
	 * True while the window brightness is forced down to 0.1.
	 */
	boolean saveElectFlg = false;
	/**
	 * Parallel lists: entry i of filecheck is "off" when filenames entry i is unchecked and ""
	 * when it is checked.
	 */
	private ArrayList<String> filenames = null;
	private ArrayList<String> filecheck = null;
	/**
	 * 1-based index of the first file shown on the list page; paging moves it by 10.
	 */
	private int ori = 1;
	/**
	 * Command codes passed to play().
	 */
	private final int PLAYING_PAUSE = 1;
	private final int PLAYING_REPLAY = 2;
	private final int PLAYING_SET = 3;
	private final int PLAYING_RESET = 4;
	private final int PLAYING_STOP = 5;
	/**
	 * States kept in playStatus to mirror the MediaPlayer lifecycle.
	 */
	private final int PLAYSTS_IDLE = 0;
	private final int PLAYSTS_INIT = 1;
	private final int PLAYSTS_PREP = 2;
	private final int PLAYSTS_START = 3;
	private final int PLAYSTS_PAUSE = 4;
	private final int PLAYSTS_STOP = 5;
	private int playStatus = PLAYSTS_IDLE;

	private Activity context;
	private SurfaceHolder holder;

	public MainThread( SurfaceHolder holder, Activity context, Handler handler) {

		this.holder = holder;
		this.context = context;
		this.handler = handler;

		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		SCREEN_WIDTH = display.getWidth();
		SCREEN_HEIGHT = display.getHeight();
		CENTER_X = SCREEN_WIDTH / 2;
		CENTER_Y = SCREEN_HEIGHT / 2;

		// Leaves a 51-pixel margin on each side. For example, a width of 720 gives lenMax 618, so
		// the fill runs from x 51 to 669 inside the frame drawn from 50 to 670.
		lenMax = SCREEN_WIDTH - 102;

		preferences = this.context.getSharedPreferences("voicerecorder", Activity.MODE_PRIVATE);
		editor = preferences.edit();

		// アプリ用ディレクトリ操作クラス。このクラスからSDの情報をいろいろ取ってくる
		SDCard = new AccessSDCard(this.context);

		// The wrapper makes each single call atomic; the writer thread still locks the list itself
		// for its check-then-remove step.
		sounds = Collections.synchronizedList(new ArrayList<byte[]>());
	}

	/**
	 * Used from worker threads (the recorder and the MediaPlayer completion callback), so the
	 * toast is built inside a Runnable posted to the handler instead of on the calling thread.
	 */
	private void showToastMessage(final String tstMsg, final int toastTime){
		this.tstMsg = tstMsg;
		this.toastTime = toastTime;
		handler.post(new Runnable(){
			public void run(){
				Toast.makeText(context, MainThread.this.tstMsg, MainThread.this.toastTime).show();
			}
		});
	}

	/**
	 * Calls init() once, then draws one frame per pass until loopFlg turns false.
	 */
	public void run() {
		init();
		Canvas canvas = null;
		while (loopFlg) {

			// While anrFlg is set, the loop busy-waits and never locks the canvas.
			if(anrFlg){
				continue;
			}
			try {
				// ロックしてキャンバスを取得
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// Locks the same monitor as setThreadLoop, so the stop flag cannot change in
					// the middle of a frame.
					synchronized (holder) {
						// 各フレームの処理をするメソッド
						mainProc(canvas);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 例外発生時にもキャンバスのロックを解除できるようにする
				if (canvas != null) {
					// Done in finally so the surface is released even when mainProc throws.
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void setThreadLoop(boolean loopFlag) {
		synchronized (holder) {
			this.loopFlg = loopFlag;
		}
	}

	/**
	 * Loads the saved volume. When nothing is stored the result is 0, which onResume replaces with
	 * half the maximum.
	 */
	public void init() {
		vol = preferences.getFloat("", 0);
	}
	/**
	 * commit() writes synchronously, so the volume is stored before this returns.
	 */
	public void exit() {
		editor.putFloat("", vol);
		editor.commit();
	}

	/**
	 * Only ACTION_DOWN is acted on. It always returns true, so every gesture is consumed, and
	 * exceptions (including file I/O errors) are printed and swallowed.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		try{
			if(event.getAction() != MotionEvent.ACTION_DOWN) return true;

			switch(scrn){
			case SCRN_TOP:
				// The top screen has two 200x200 boxes centered on x: the upper one opens playback
				// or the list, and the lower one starts recording.
				if(event.getX() >= CENTER_X - 100 && event.getX() <= CENTER_X + 100){
					if(event.getY() >= CENTER_Y - 450 && event.getY() <= CENTER_Y - 250){
						// With no selected file, the list is reloaded and every checkbox is reset
						// to "off".
						if(selFileName == null){
							scrn = SCRN_LIST;
							filenames = SDCard.getFileList();
							filecheck = new ArrayList<String>();
							int colSize = filenames.size();
							for(int count = 0; count < colSize; count++){
								filecheck.add("off");
							}
						} else {
							scrn = SCRN_PLAY;
						}
						// Rewinds the progress bar, so playback starts from the beginning.
						len = 0;
					}else if(event.getY() >= CENTER_Y - 150 && event.getY() <= CENTER_Y + 50){
						scrn = SCRN_REC;
						// 録音開始
						rec();
					}
				}
				break;
			case SCRN_REC:
				if(event.getX() >= CENTER_X - 100 && event.getX() <= CENTER_X + 100){
					if(event.getY() >= CENTER_Y - 400 && event.getY() <= CENTER_Y - 200){
						scrn = SCRN_TOP;
						// stopRec joins both recording threads, so the .raw file has been fully
						// written and closed before it is read here.
						stopRec();

						File src = SDCard.getFile(selFileName + ".raw");
						File dest = SDCard.getFile(selFileName + ".wav");
						FileInputStream in = new FileInputStream(src);
						FileOutputStream out = new FileOutputStream(dest);
						// Sizes come from the raw length. For example, 16000 bytes gives a RIFF
						// size of 16036 and a data size of 16000, which is one second at 8000 Hz,
						// 16-bit mono.
						out.write(createHeader(SAMPLE_RATE, (int)src.length()));
						int len = 0;
						// 録音データ全体を読み込むバッファ
						int bufsize = (int)src.length();
						byte[] buf = new byte[bufsize];
						int nread;
						// Loops because read may return fewer bytes than requested; a negative
						// result means end of file.
						while(len < bufsize) {
							nread = in.read(buf, len, bufsize - len);
							if (nread < 0) break;
							len += nread;
						}

						out.write(buf);

						in.close();
						in = null;
						out.close();
						out = null;

						SDCard.delete(selFileName + ".raw");

						// Playback later joins this name to the directory path, so it must carry
						// the extension.
						selFileName += ".wav";

						sounds.clear();
						// Shown directly because this handler runs on the UI thread.
						Toast.makeText(context, "録音を終了しました", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case SCRN_PLAY:
				// A tap on the title strip, y 30 to 60, opens the file list.
				if(event.getX() >= 50 && event.getX() <= SCREEN_WIDTH - 50){
					if(event.getY() >= 30 && event.getY() <= 60){
						scrn = SCRN_LIST;
						filenames = SDCard.getFileList();
						filecheck = new ArrayList<String>();
						int colSize = filenames.size();
						for(int count = 0; count < colSize; count++){
							filecheck.add("off");
						}
					}
				}
				// A tap on the bar sets len relative to the bar start: x 200 gives len 149, and
				// play() seeks to that fraction.
				if(event.getX() >= 51 && event.getX() <= lenMax + 51){
					if(event.getY() >= 100 && event.getY() <= 120){
						float tmpWidth = event.getX() - 51;
						if(lenMax >= tmpWidth && tmpWidth >= 0){
						len = tmpWidth;
						}
					}
				}
				// The slider is 200 pixels wide, with a 20-pixel margin on each side that clamps
				// to 0 or 200. For example, volMax 15 with a tap at CENTER_X+50 gives width 150,
				// so vol is 11.25 and the stream is set to 11.
				if(event.getX() >= CENTER_X - 120 && event.getX() <= CENTER_X + 120){
					if(event.getY() >= 370 && event.getY() <= 430){
						float tmpWidth = 0;
						if(event.getX() > CENTER_X + 100){
							tmpWidth = (CENTER_X + 100) - (CENTER_X - 100);
						} else if(event.getX() < CENTER_X - 100){
							tmpWidth = (CENTER_X - 100) - (CENTER_X - 100);
						} else {
							tmpWidth = event.getX() - (CENTER_X - 100);
						}
						if(200 >= tmpWidth && tmpWidth >= 0){
							volPos = tmpWidth;
							vol = volMax * tmpWidth/200;
							am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);
						}
					}
				}
				// One button toggles: it pauses while playing and otherwise starts or resumes.
				if(event.getX() >= CENTER_X - 70 && event.getX() <= CENTER_X + 70){
					if(event.getY() >= 160 && event.getY() <= 240){
						// 再生開始
						if(isPlaying){
							play(PLAYING_PAUSE);//ポーズ
						}else{
							play(PLAYING_REPLAY);//再生
						}
					}
				}
				// stopRec also stops and releases the player, so the next play creates a new
				// MediaPlayer.
				if(event.getX() >= CENTER_X - 70 && event.getX() <= CENTER_X + 70){
					if(event.getY() >= 260 && event.getY() <= 340){
						scrn = SCRN_TOP;
						stopRec();
					}
				}

				break;
			case SCRN_LIST:
				onTouchLoadScrn(event);
				break;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * The menu is rebuilt on every opening because its items depend on scrn. Item ids match
	 * onOptionsItemSelected: on the play screen, 1 is the list and 2 is brightness; elsewhere, 1
	 * is brightness and 2 and 3 are web pages.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
    {
      menu.clear();
      if (this.scrn == SCRN_PLAY) {
    	  menu.add(Menu.NONE, 1, Menu.NONE, "音声ファイルリスト");
          if (this.saveElectFlg){
              menu.add(Menu.NONE, 2, Menu.NONE, "");
          }else{
              menu.add(Menu.NONE, 2, Menu.NONE, "");
          }
      }else{
          if (this.saveElectFlg){
           menu.add(Menu.NONE, 1, Menu.NONE, "");
        }else{
           menu.add(Menu.NONE, 1, Menu.NONE, "");
        }
        menu.add(Menu.NONE, 2, Menu.NONE, "プライバシーポリシー");
        menu.add(Menu.NONE, 3, Menu.NONE, "Example Apps Home Page");
      }

      return true;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
    	return true;
    }

    /**
     * The same item id means different actions depending on whether the play screen is showing.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	if(scrn == SCRN_PLAY) {
			switch (item.getItemId())
		    {
		    case 1:
		    	this.scrn = SCRN_LIST;
				filenames = SDCard.getFileList();
				filecheck = new ArrayList<String>();
				int colSize = filenames.size();
				for(int count = 0; count < colSize; count++ ){
					filecheck.add("off");
				}
		    return true;
		    case 2:
		    WindowManager.LayoutParams layoutParams;
		      if (this.saveElectFlg)
		      {
		        layoutParams = this.context.getWindow().getAttributes();
		        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
		        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		        this.context.getWindow().setAttributes(layoutParams);
		        this.saveElectFlg = false;
		      }else{
			        layoutParams = this.context.getWindow().getAttributes();
			        layoutParams.screenBrightness = 0.1F;
			        this.context.getWindow().setAttributes(layoutParams);
		    	  this.saveElectFlg = true;
		      }
		    return true;
		    }
		} else {
			switch (item.getItemId())
		    {
		    case 1:
		    WindowManager.LayoutParams layoutParams;
		      if (this.saveElectFlg)
		      {
		        layoutParams = this.context.getWindow().getAttributes();
		        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		        this.context.getWindow().setAttributes(layoutParams);
		        this.saveElectFlg = false;
		      }else{
			        layoutParams = this.context.getWindow().getAttributes();
			        layoutParams.screenBrightness = 0.1F;
			        this.context.getWindow().setAttributes(layoutParams);
		    	  this.saveElectFlg = true;
		      }
		    return true;
		    case 2:
		    	// Replaces the whole activity content, so the surface this thread draws on is no
		    	// longer shown.
		    	this.context.setContentView(R.layout.main);
		        WebView policyWebView = this.context.findViewById(R.id.webview);
		          policyWebView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html");
		    return true;
		    case 3:
		    	this.context.setContentView(R.layout.main);
		        WebView homeWebView = this.context.findViewById(R.id.webview);
		          // JavaScript is enabled only for this second page.
		          homeWebView.getSettings().setJavaScriptEnabled(true);
		          homeWebView.loadUrl("https://apps.example/home/");
		    return true;
		    }
		}
      return false;
    }


	/**
	 * Draws one frame. Paints are built on every call, and the whole screen is cleared black
	 * before the scrn-specific drawing.
	 */
	private void mainProc(Canvas c) throws Exception {
		int screenW = SCREEN_WIDTH / 2;
		int screenH = SCREEN_HEIGHT / 2;

		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);

		Paint whiteStrokePaint = new Paint();
		whiteStrokePaint.setColor(Color.WHITE);
		whiteStrokePaint.setTextSize(32);

		Paint whiteFramePaint = new Paint();
		whiteFramePaint.setColor(Color.WHITE);
		whiteFramePaint.setStrokeWidth(2);
		whiteFramePaint.setStyle(Style.STROKE);

		Paint yellowStrokePaint = new Paint();
		yellowStrokePaint.setColor(Color.YELLOW);
		yellowStrokePaint.setTextSize(14);

		Paint greenFramePaint = new Paint();
		greenFramePaint.setColor(Color.GREEN);
		greenFramePaint.setStrokeWidth(4);
		greenFramePaint.setStyle(Style.STROKE);

		Paint greenStrokePaint = new Paint();
		greenStrokePaint.setColor(Color.GREEN);
		greenStrokePaint.setTextSize(16);

		Paint greenStroketxPaint = new Paint();
		greenStroketxPaint.setColor(Color.GREEN);
		greenStroketxPaint.setTextSize(24);

		Paint redFramePaint = new Paint();
		redFramePaint.setColor(Color.RED);
		redFramePaint.setStrokeWidth(4);
		redFramePaint.setStyle(Style.STROKE);

		Paint redStrokePaint = new Paint();
		redStrokePaint.setColor(Color.RED);
		redStrokePaint.setTextSize(24);

		Paint blueStrokePaint = new Paint();
		blueStrokePaint.setColor(Color.DKGRAY);


		c.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, blackPaint);

		Path path = null;

		switch(scrn){
		case SCRN_TOP:

			// The play triangle spans y from center-400 to center-300 with its tip at the middle
			// (h1Center is 50), inside the upper box.
			int screenKH = SCREEN_HEIGHT / 2 - 400;
			int screenKH1 = SCREEN_HEIGHT / 2 - 300;
			int h1Center = (screenKH1 - screenKH) / 2;
			int screenKW = SCREEN_WIDTH / 2 - 100;
			int screenKW1 = SCREEN_WIDTH / 2 + 100;

			//プレイボタン
			c.drawRect(screenKW, SCREEN_HEIGHT / 2 - 450, screenKW1, SCREEN_HEIGHT / 2 - 250, greenFramePaint);
			//録音ボタン
			c.drawRect(screenKW, SCREEN_HEIGHT / 2 - 150, screenKW1, SCREEN_HEIGHT / 2 + 50, redFramePaint);

			path = new Path();
			path.moveTo(screenW - 60, screenKH);
			path.lineTo(screenW + 60, screenKH + h1Center);
			path.lineTo(screenW - 60, screenKH1);

			c.drawPath(path, greenStrokePaint);

			// 録音ボタンの円をドロー
			c.drawCircle(screenW, screenH - 50, 40, redStrokePaint);
			break;
		case SCRN_REC:

			String title = ">> " + selFileName + ".wav";
			// Centers the text roughly by assuming each character is half the text size wide: 30
			// characters at size 32 shift it 240 pixels left.
			c.drawText(title, screenW - (title.length() * whiteStrokePaint.getTextSize()) / 4, 100, whiteStrokePaint);

			//作成、終了ボタンフレーム
			c.drawRect(screenW - 100, screenH - 400, screenW + 100, screenH - 200, greenFramePaint);
			//四角
			c.drawRect(screenW - 40, screenH - 340, screenW + 40, screenH - 260, greenStrokePaint);

			break;
		case SCRN_PLAY:

			title = ">> " + selFileName;
			// Progress follows the player only while it is started; a position past the duration
			// is clamped to a full bar. For example, 3000 of 12000 ms with lenMax 618 gives len
			// 154.5.
			if(playStatus == PLAYSTS_START){
				if(mp.getCurrentPosition() > mp.getDuration()){
					len = lenMax;
				}else{
					len = lenMax * mp.getCurrentPosition() / mp.getDuration();
				}
			}

			c.drawText(title, SCREEN_WIDTH / 2 - (title.length() * whiteStrokePaint.getTextSize()) / 4 - 20, 50, whiteStrokePaint);

			c.drawRect( 51, 100, len + 51, 120, greenStrokePaint);
			c.drawRect(50, 100, SCREEN_WIDTH - 50, 120, whiteFramePaint);

			//プレイボタン
			c.drawRect(screenW - 70, 160, screenW + 70, 240, greenFramePaint);
			if(isPlaying){
				c.drawRect(screenW - 20, 180, screenW - 5, 220, whiteStrokePaint);
				c.drawRect(screenW + 5, 180, screenW + 20, 220, whiteStrokePaint);
			}else{
				path = new Path();
				path.moveTo(screenW - 20, 180);
				path.lineTo(screenW + 20, 200);
				path.lineTo(screenW - 20, 220);

				c.drawPath(path, greenStrokePaint);
			}

			//ストップボタン
			c.drawRect(screenW - 70, 260, screenW + 70, 340, greenFramePaint);
			c.drawRect(screenW - 20, 280, screenW + 20, 320, whiteStrokePaint);

			// The yellow wedge grows with volPos, with a half height of 3/20 of its width; at 200
			// that is 30, matching the ±30 outline drawn next.
			path = new Path();
			path.moveTo(screenW - 100, 400);
			path.lineTo((screenW - 100) + volPos, 400 - ((3 * volPos) / 20));
			path.lineTo((screenW - 100) + volPos, 400 + ((3 * volPos) / 20));
			path.lineTo(screenW - 100, 400);

			c.drawPath(path, yellowStrokePaint);

			path = new Path();
			path.moveTo(screenW - 100, 400);
			path.lineTo(screenW + 100, 400 - 30);
			path.lineTo(screenW + 100, 400 + 30);
			path.lineTo(screenW - 100, 400);

			c.drawPath(path, whiteFramePaint);

			break;
		case SCRN_LIST:
			dispLoadScrn( c );
			break;
		}
	}

	/**
	 * Must run before any playback or volume touch, because it sets audioManager, am and volMax.
	 * The recording buffer is twice the minimum size.
	 */
	public void onResume() {
		// バッファ値セット
		audioBuf = AudioRecord.getMinBufferSize(
				SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;

		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		// Saves the current music volume so onPause can restore it.
		ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

		am = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With no saved volume, it takes half the maximum: max 15 gives vol 7.5, the stream is set
		// to 7, and volPos becomes 7.5*200/15 = 100.
		if(vol == 0){
			vol = volMax/2;
			volPos = 100;
		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)vol, 0);

		volPos = vol * 200/volMax;
	}

	/**
	 * Depends on onResume having set audioManager and ringVolume; it also stops any recording or
	 * playback.
	 */
	public void onPause() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
		stopRec();
	}

	/**
	 * List rows are 60 pixels tall: on-page row i spans y (i+1)*60+150 to (i+2)*60+150, so the
	 * first row is 210 to 270. Taps at x 10 to 60 toggle the checkbox, and taps at x 100 to
	 * width-50 select the file.
	 */
	public void onTouchLoadScrn(MotionEvent event){

		int tmp1 = 0;
		int colSize = 0;
		loop1:	for(int count1 = 0; count1 < 10; count1++){
			// Stops after the rows actually on this page: with 13 files and ori 11,
			// filenames.size()-ori+1 is 3.
			if(count1 == filenames.size() - ori + 1){
				break;
			}
			if(event.getX() >= 10 && event.getX() <= 60){
				if(event.getY() >= (count1 + 1) * 60 + 150 && event.getY() <= (count1 + 2) * 60 + 150){
					tmp1 = count1 + ori - 1;//スクロールページ数を加味する
					if("off".equals(filecheck.get(tmp1))){
						// Removing and re-adding at the same index replaces the entry in place.
						filecheck.remove(tmp1);
						filecheck.add(tmp1, "");
					}else{
						filecheck.remove(tmp1);
						filecheck.add(tmp1, "off");
					}
					break loop1;
				}
			}
			if(event.getX() >= 100 && event.getX() <= SCREEN_WIDTH - 50){
				if(event.getY() >= (count1 + 1) * 60 + 150 && event.getY() <= (count1 + 2) * 60 + 150){
					scrn = SCRN_PLAY;
					selFileName = filenames.get(count1 + ori - 1);
					len = 0;
					break loop1;
				}
			}
		}

		if(event.getX() >= 10 && event.getX() <= 40){
			if(event.getY() >= 110 && event.getY() <= 140){
				// Pages back only while the result stays positive: 11 becomes 1, and 1 stays 1.
				tmp1 = ori - 10;
				if(tmp1 > 0){
					ori = tmp1;
				}
			}
		}
		if(event.getX() >= SCREEN_WIDTH - 40 && event.getX() <= SCREEN_WIDTH - 10){
			if(event.getY() >= 110 && event.getY() <= 140){
				// Pages forward only while ori+10 is within the list: with 13 files, 1 becomes 11
				// and then stays.
				tmp1 = ori + 10;
				if(tmp1 <= filenames.size()){
					ori = tmp1;
				}
			}
		}
		// ALL SELECT marks every entry checked ("").
		if(event.getX() >= 60 && event.getX() <= 160){
			if(event.getY() >= 100 && event.getY() <= 150){
				tmp1 = filecheck.size();
				filecheck.clear();
				for(int count = 0; count < tmp1; count++ ){
					filecheck.add("");
				}
			}
		}
		// ALL CANSEL marks every entry "off".
		if(event.getX() >= 170 && event.getX() <= 270){
			if(event.getY() >= 100 && event.getY() <= 150){
				tmp1 = filecheck.size();
				filecheck.clear();
				for(int count = 0; count < tmp1; count++ ){
					filecheck.add("off");
				}
			}
		}
		if(event.getX() >= CENTER_X - 110 && event.getX() <= CENTER_X - 44){
			if(event.getY() >= 30 && event.getY() <= 80){
				if(filecheck.size() == 0){
					Toast.makeText(context, "削除できるファイルはありません", Toast.LENGTH_SHORT).show();
				}else{
					// Deletes the file for each checked entry, then reloads the list and clears
					// the selection, because the selected file may be gone.
					for(int count1 = filecheck.size() - 1; count1 >= 0; count1--){
						if("".equals(filecheck.get(count1))){
							SDCard.delete(filenames.get(count1));
						}
					}
					filenames = SDCard.getFileList();
					filecheck = new ArrayList<String>();
					colSize = filenames.size();
					for(int count = 0; count < colSize; count++){
						filecheck.add("off");
					}

					selFileName = null;

					Toast.makeText(context, "ファイルを削除しました", Toast.LENGTH_SHORT).show();
				}
			}
		}
		// This button returns to playback when a file is selected and to the top screen otherwise.
		if(event.getX() >= CENTER_X + 10 && event.getX() <= CENTER_X + 76){
			if(event.getY() >= 30 && event.getY() <= 80){
				if(selFileName == null){
					scrn = SCRN_TOP;
				}else{
					scrn = SCRN_PLAY;
				}
			}
		}
	}

	public void dispLoadScrn( Canvas c ){

		Paint whiteFramePaint = new Paint();
		whiteFramePaint.setColor(Color.WHITE);
		whiteFramePaint.setStrokeWidth(2);
		whiteFramePaint.setStyle(Style.STROKE);

		Paint yellowStrokePaint = new Paint();
		yellowStrokePaint.setColor(Color.YELLOW);
		yellowStrokePaint.setTextSize(14);

		Paint yellowStroketxPaint = new Paint();
		yellowStroketxPaint.setColor(Color.YELLOW);
		yellowStroketxPaint.setTextSize(24);

		Paint blueStrokePaint = new Paint();
		blueStrokePaint.setColor(Color.BLUE);
		blueStrokePaint.setTextSize(14);

		Paint greenFramePaint = new Paint();
		greenFramePaint.setColor(Color.GREEN);
		greenFramePaint.setStrokeWidth(4);
		greenFramePaint.setStyle(Style.STROKE);

		Paint greenStrokePaint = new Paint();
		greenStrokePaint.setColor(Color.GREEN);
		greenStrokePaint.setTextSize(16);

		Paint greenStroketxPaint = new Paint();
		greenStroketxPaint.setColor(Color.GREEN);
		greenStroketxPaint.setTextSize(24);

		Paint redFramePaint = new Paint();
		redFramePaint.setColor(Color.RED);
		redFramePaint.setStrokeWidth(4);
		redFramePaint.setStyle(Style.STROKE);

		Paint redStrokePaint = new Paint();
		redStrokePaint.setColor(Color.RED);
		redStrokePaint.setTextSize(24);

		Paint greyLinePaint = new Paint();
		greyLinePaint.setColor(Color.DKGRAY);

		Path leftPath = new Path();
		leftPath.moveTo(15, 125);
		leftPath.lineTo(31, 115);
		leftPath.lineTo(31, 135);

		Path rightPath = new Path();
		rightPath.moveTo(SCREEN_WIDTH - 15, 125);
		rightPath.lineTo(SCREEN_WIDTH - 31, 115);
		rightPath.lineTo(SCREEN_WIDTH - 31, 135);

		// With no list loaded, it falls back to the top screen without drawing.
		if(filenames == null){
			scrn = SCRN_TOP;
			return;
		}
		if(ori != 1){
			c.drawPath(leftPath, greenStrokePaint);
			c.drawRect(10, 110, 40, 140, whiteFramePaint);
		}
		// Shows the next-page arrow under the same rule onTouchLoadScrn uses to page forward
		// (ori+10 <= size).
		if(filenames.size() - ori >= 10){
			c.drawPath(rightPath, greenStrokePaint);
			c.drawRect(SCREEN_WIDTH - 40, 110, SCREEN_WIDTH - 10, 140, whiteFramePaint);
		}

		c.drawRect(CENTER_X - 110, 30, CENTER_X - 44, 80, whiteFramePaint);
		c.drawText("", CENTER_X - 100, 66, redStrokePaint);
		c.drawRect(CENTER_X + 10, 30, CENTER_X + 76, 80, whiteFramePaint);
		c.drawText("", CENTER_X + 20, 66, greenStroketxPaint);

		c.drawRect(60, 100, 160, 150, whiteFramePaint);
		c.drawText("ALL SELECT", 74, 130, yellowStrokePaint);
		c.drawRect(170, 100, 270, 150, whiteFramePaint);
		c.drawText("ALL CANSEL", 184, 130, blueStrokePaint);

		int count1 = 0;
		// count1 is the 1-based index over all files; rows before ori are skipped, and drawing
		// stops after 10 rows.
		loop1:	for(String filename : filenames){
			count1++;
			if(ori <= count1){
				if("off".equals(filecheck.get(count1 - 1))){
					c.drawRect(10, (count1 - ori + 1) * 60 + 150, 60, (count1 - ori + 2) * 60 + 150, whiteFramePaint);
				}else{
					c.drawRect(10, (count1 - ori + 1) * 60 + 150, 60, (count1 - ori + 2) * 60 + 150, yellowStrokePaint);
					c.drawRect(10, (count1 - ori + 1) * 60 + 150, 60, (count1 - ori + 2) * 60 + 150, whiteFramePaint);
				}
				c.drawLine(50, (count1 - ori + 1) * 60 + 150, SCREEN_WIDTH - 50, (count1 - ori + 1) * 60 + 150, greyLinePaint);
				c.drawText(count1 + "  " + filename, 100, (count1 - ori + 1) * 60 + 184, yellowStroketxPaint);
				if(count1 - ori + 1 >= 10){
					break loop1;
				}
			}
		}
		// Draws the divider below the last row drawn.
		count1++;
		c.drawLine(50, (count1 - ori + 1) * 60 + 150, SCREEN_WIDTH - 50, (count1 - ori + 1) * 60 + 150, greyLinePaint);

	}


	/* 録音開始 */
	private void rec() {

		// 録音中リターン
		if (isRecording == true) {
			return;
		}

		// 録音フラグたてる
		isRecording = true;

		/*ぷれく*/
		threadRec = new Thread(new Runnable() {
			public void run() {

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				/* 録音ループ */
				while (isRecording == true) {
					// プレク用バッファ初期化
					buffRec = new byte[audioBuf];
					// バッファがオーバーフローしていたらそのデータを破棄する

					if(sounds.size() > 100){
						showToastMessage("バッファオーバーにより音飛びが発生しました", Toast.LENGTH_SHORT);
						sounds.clear();
					}
					//バッファに読み込み
					audioRecord.read(buffRec, 0, audioBuf);
					// バイナリを蓄積
					sounds.add(buffRec);
				}
				// 録音クラス停止
				audioRecord.stop();
				// 録音クラス閉じる。
				audioRecord.release();
			}
		});

		// A final copy for the writer's inner class, which keeps writing until this reader has
		// finished.
		final Thread recThread = threadRec;
		/*びるど*/
		threadTrk = new Thread(new Runnable() {
			public void run() {

				// ファイルパス作成
				selFileName = "Voice_" + dateFormat.format(new Date());

				FileOutputStream fileOutputStream = SDCard.ContinueStartBytesToSD(selFileName + ".raw", true);
				/* 録音バッファ追加ループ(録音終了後は残りを書き切る) */
				while (isRecording == true || recThread.isAlive() || !sounds.isEmpty()) {
					synchronized (sounds) {
						// 未処理の録音データなければ次ループ
						if(sounds.isEmpty()){
							continue;
						}
						// 録音バッファを取り出し
						buffTrk = sounds.remove(0);
					}
					//SDカード書き込み
					SDCard.ContinueWriteBytesToSD(buffTrk, fileOutputStream);
				}
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// 録音初期化
	    // 録音クラス生成
	    audioRecord = 				// SAMPLE_RATE hz 16bit モノラル
        new AudioRecord(AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, audioBuf);

	    // 録音開始
	    try {
	    	audioRecord.startRecording();
	    	threadRec.start();
	    	threadTrk.start();
		} catch (Exception e) {
			// If starting fails, a long toast is shown and the activity is finished.
			Toast.makeText(this.context,
				"書込に失敗しました。\n"
				+"当アプリの権限を未設定の場合は、スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」をＯＮにしてください。",
				Toast.LENGTH_LONG).show();
			this.context.finish();
			return;
		}

		Toast.makeText(this.context, "録音を開始しました", Toast.LENGTH_SHORT).show();
	}
	/* 停止処理時に使用 */
	public void stopRec(){
		if(isPlaying){
			play(PLAYING_STOP);
			isPlaying = false;
		}
		playStatus = PLAYSTS_STOP;
    	// 録音フラグ終了に
        isRecording = false;
        // 録音スレッド終了待ち
        if(threadRec != null){
        	boolean retry = true;
        	while(retry) {
            	try {
            		threadRec.join();
					retry = false;
				} catch (InterruptedException e) {
				}
        	}
        	threadRec = null;
        }
        if(threadTrk != null){
        	boolean retry = true;
        	while(retry) {
            	try {
            		threadTrk.join();
					retry = false;
				} catch (InterruptedException e) {
				}
        	}
        	threadTrk = null;
        }
        if(audioRecord != null){
        	audioRecord.release();
        }

        if(mp != null){
        	mp.release();
        }
        // Nulled so the next PLAYING_REPLAY builds a new player.
        mp = null;
	}

	/**
	 * Builds the 44-byte PCM WAV header. The byte rate is sampleRate*2 (8000 gives 16000) and the
	 * block align is 2; all integers are little-endian via intToBytes.
	 */
	private byte[] createHeader(int sampleRate, int length) {

		byte[] riffSize = intToBytes(length + 36);
		byte[] fmtSize = intToBytes(16);
		byte[] sr = intToBytes(sampleRate);
		byte[] br = intToBytes(sampleRate * 16 * 1/8);
		byte[] bl = intToBytes(length);

		ByteArrayOutputStream filedata = new ByteArrayOutputStream();
		try {
			filedata.write(new byte[] {'R', 'I', 'F', 'F'});
			filedata.write(riffSize);
			filedata.write(new byte[] {'W', 'A', 'V', 'E'});
			filedata.write(new byte[] {'f', 'm', 't', ' '});
			filedata.write(fmtSize);
			filedata.write(new byte[] {1, 0, 1, 0});//PCM, モノラル
			filedata.write(sr);//Sample
			filedata.write(br);//Byte
			filedata.write(new byte[] {2, 0, 16, 0});//ブロック境界, 16bit
			filedata.write(new byte[] {'d', 'a', 't', 'a'});
			filedata.write(bl);
		} catch (IOException e) {
		}
		return filedata.toByteArray();
 
	}

	/**
	 * isPlaying is cleared first and is set again only when PLAYING_REPLAY ends in the started
	 * state.
	 */
	public void play(int how){

		isPlaying = false;

		switch(how) {
		case PLAYING_PAUSE:
			if(mp != null){
				if(playStatus == PLAYSTS_START){
					mp.pause();
					playStatus = PLAYSTS_PAUSE;
				}
			}
			break;
		case PLAYING_REPLAY:
			if(mp == null){
				mp = new MediaPlayer();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					// Sets a full bar, so the next replay rewinds to 0.
					public void onCompletion(MediaPlayer mp){
						isPlaying = false;
						playStatus = PLAYSTS_STOP;
						len = lenMax;
						showToastMessage("再生が完了しました", Toast.LENGTH_SHORT);
					}
				});
				try {
					mp.reset();
					mp.setDataSource(SDCard.getPath() + selFileName);
					playStatus = PLAYSTS_INIT;
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.prepare();
					playStatus = PLAYSTS_PREP;

					// Seeks to the fraction len/lenMax of the duration: 12000 ms with len 309 of
					// 618 gives 6000.
					mp.seekTo((int)(mp.getDuration() * len/lenMax));

					mp.start();
					playStatus = PLAYSTS_START;
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}else{
				try {
					// ポーズ中でなければ再度準備する
					if(playStatus != PLAYSTS_PAUSE){
						if(playStatus == PLAYSTS_STOP){
							mp.reset();
						}
						mp.setDataSource(SDCard.getPath() + selFileName);
						playStatus = PLAYSTS_INIT;
						mp.prepare();
						playStatus = PLAYSTS_PREP;
					}

					float seekPos = mp.getDuration() * len/lenMax;

					// A full bar means playback had finished, so it restarts from 0.
					if(len >= lenMax){
						seekPos = 0;
						len = 0;
					}
					mp.seekTo((int)seekPos);

					mp.start();
					playStatus = PLAYSTS_START;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isPlaying = playStatus == PLAYSTS_START;
			break;
		case PLAYING_SET:
			if(mp != null){
				try {
					mp.setDataSource(SDCard.getPath() + selFileName);
					playStatus = PLAYSTS_INIT;
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case PLAYING_RESET:
			if(mp != null){
				mp.reset();
				playStatus = PLAYSTS_IDLE;
			}
			break;
		case PLAYING_STOP:
			if(mp != null){
				// stop() is called only from the started or paused state.
				if(playStatus == PLAYSTS_START || playStatus == PLAYSTS_PAUSE){
					mp.stop();
					playStatus = PLAYSTS_STOP;
				}
			}
		}

	}

	/**
	 * Little-endian, as WAV requires: 16036 (0x3EA4) becomes A4 3E 00 00.
	 */
	public static byte[] intToBytes( int value ) {
        return new byte[] {(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)};
    }

	public void onDestroy()
	{
    }

	/**
	 * Suspends drawing by making run() skip its frames.
	 */
	public void trueKeyDispatchingTimedOut() {
		anrFlg = true;
	}

	/**
	 * Lets run() draw frames again.
	 */
	public void falseKeyDispatchingTimedOut() {
		anrFlg = false;
	}

}
