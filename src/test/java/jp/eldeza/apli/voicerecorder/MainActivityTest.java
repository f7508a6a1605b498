/*
 * Robolectric tests drive MainActivity by tapping its SurfaceView at fixed pixel positions. They
 * check toasts, the files in the app's external files directory, the options-menu size, screen
 * brightness, WebView loads and the music stream volume. setUp replaces the microphone with a
 * source that feeds an ascending 16-bit counter, so a recording can be checked sample by sample.
 * Each test starts from a launched activity whose surface callbacks were fired by hand, and
 * tearDown pauses, stops and destroys it; tests that need a relaunch call tearDown and launch
 * themselves.
 */
package jp.eldeza.apli.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/* 画面は 1080 x 1920 px: MainThread の描く位置をタップする */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
	/**
	 * Half of 1080 and 1920: the centre of the screen.
	 */
	private static final int CENTER_X = 540;
	private static final int CENTER_Y = 960;
	private ActivityController<MainActivity> controller = null;
	private MainActivity activity = null;
	private SurfaceView surfaceView = null;
	private File dir = null;
	/**
	 * Counts the samples fed so far; the recording test compares it with the sample count found in
	 * the WAV.
	 */
	private int samples = 0;
	/**
	 * Number of reads between 20 ms pauses; 1 pauses after every read.
	 */
	private int burst = 1;

	@Before
	public void setUp() {
		// マイクの代わり: 16bit の連番を実時間より速く、burst 回読むごとに 20 ms 空けて供給する
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int reads = 0;
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each sample is stored low byte first, so sample n reads back as (short)n; for
				// example, 258 becomes the bytes 0x02 and 0x01.
				for (int i = offset; i < offset + size; i += 2) {
					data[i] = (byte)samples;
					data[i + 1] = (byte)(samples++ >> 8);
				}
				// With burst 90, reads 1 to 89 return at once and read 90 sleeps.
				if (++reads % burst == 0) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
				// Always reports the full requested size as read.
				return size;
			}
		});
		launch();
	}

	@After
	public void tearDown() {
		// Pausing first runs onPause, so the thread is paused before destroy calls exit().
		controller.pause().stop().destroy();
	}

	private void launch() {
		// setup() runs create, start and resume, so MainThread is started and resumed.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		surfaceView = (SurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		// Calls surfaceCreated on every callback registered with the fake holder; MainActivity is
		// one of them, so the call reaches MainThread.
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surfaceView.getHolder());
		}
		dir = activity.getExternalFilesDir(null);
	}

	private void tap(float x, float y) {
		surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Runs the work posted to the main looper, such as toasts, before the asserts read it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle(int millis) {
		// Advances the fake clock, so delayed main-looper work such as playback progress and
		// completion can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void write(String... names) throws Exception {
		for (String name : names) {
			// Creates empty files for the list to show.
			new FileOutputStream(new File(dir, name)).close();
		}
	}

	private String[] files() {
		String[] names = dir.list();
		// list() gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(names);
		return names;
	}

	/* 再生画面でだけメニューが 2 項目 */
	private int menuSize() {
		// Counts the items after both create and prepare: 3 on the top screen and 2 on the play
		// screen, as the asserts below expect.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.size();
	}

	private void openList() {
		// The button 350 px above centre opens the file list.
		tap(CENTER_X, CENTER_Y - 350);
	}

	/* ファイル一つをリストから選んで再生画面へ */
	private void openPlayScreen() throws Exception {
		write("a.wav");
		openList();
		// Picks the first row, which is the only file.
		tap(300, 240);
		assertEquals(2, menuSize());
	}

	private int musicVolume() {
		return ((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Test
	public void startsAndRecordButtonStartsRecording() {
		tap(CENTER_X, CENTER_Y - 50);
		assertEquals("録音を開始しました", ShadowToast.getTextOfLatestToast());
	}

	/* 録音と書込のスレッドが同時に録音バッファを出し入れしても、読んだバッファは全部一度ずつ順に残る */
	@Test
	public void recordingLeavesOneWavOfTheSamplesFed() throws Exception {
		// 一度に 90 バッファ: あふれ(100)の手前まで溜まる
		burst = 90;
		tap(CENTER_X, CENTER_Y - 50);
		// Two seconds of wall time let the recording and writing threads pass many buffers.
		Thread.sleep(2000);
		tap(CENTER_X, CENTER_Y - 300);
		assertEquals("録音を終了しました", ShadowToast.getTextOfLatestToast());

		String[] names = files();
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].matches("Voice_\\d{8}_\\d{6}\\.wav"));
		byte[] wav = Files.readAllBytes(new File(dir, names[0]).toPath());
		// The canonical PCM WAV header is 44 bytes; the rest is sample data.
		int length = wav.length - 44;
		assertTrue(length > 0);
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(wav, 0, 4));
		// RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
		assertEquals(36 + length, buffer.getInt(4));
		assertArrayEquals("WAVEfmt ".getBytes(), Arrays.copyOfRange(wav, 8, 16));
		assertEquals(16, buffer.getInt(16));
		assertEquals(1, buffer.getShort(20));
		assertEquals(1, buffer.getShort(22));
		assertEquals(8000, buffer.getInt(24));
		// Mono 16-bit at 8000 Hz: byte rate is 8000 * 1 * 2 = 16000 and block align is 2.
		assertEquals(16000, buffer.getInt(28));
		assertEquals(2, buffer.getShort(32));
		assertEquals(16, buffer.getShort(34));
		assertArrayEquals("data".getBytes(), Arrays.copyOfRange(wav, 36, 40));
		assertEquals(length, buffer.getInt(40));
		// Every sample fed appears once: samples counts them, and the data holds length / 2
		// shorts.
		assertEquals(samples, length / 2);
		for (int i = 0; i < length / 2; i++) {
			// (short)i wraps past 32767 exactly as the fed bytes wrap.
			assertEquals((short)i, buffer.getShort(44 + i * 2));
		}
	}

	@Test
	public void listPagesTogglesSelectsAllAndGoesBack() throws Exception {
		// Written out of order; the list sorts them, ten rows per page, so a10 and a11 land on
		// page two.
		write("a11", "a10", "a09", "a08", "a07", "a06", "a05", "a04", "a03", "a02", "a01", "a00");
		openList();
		// 次のページの 1 行目 (a10) をチェック、2 行目は二度押しで外す
		tap(1055, 125);
		tap(35, 240);
		tap(35, 300);
		tap(35, 300);
		// 前のページの 2 行目 (a01) をチェックして削除
		tap(25, 125);
		tap(35, 300);
		// The delete button sits 80 px left of centre in the top bar.
		tap(CENTER_X - 80, 55);
		assertArrayEquals(new String[] {"a00", "a02", "a03", "a04", "a05", "a06", "a07", "a08", "a09", "a11"}, files());

		// Two taps in this row cancel each other, so delete keeps all ten; one tap checks them all
		// and delete empties the directory.
		tap(100, 125);
		tap(200, 125);
		tap(CENTER_X - 80, 55);
		assertEquals(10, files().length);
		tap(100, 125);
		tap(CENTER_X - 80, 55);
		assertEquals(0, files().length);

		// The back button, 40 px right of centre, returns to the top screen, where recording still
		// starts.
		tap(CENTER_X + 40, 55);
		tap(CENTER_X, CENTER_Y - 50);
		assertEquals("録音を開始しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesCheckedFilesAndSaysWhenThereAreNone() throws Exception {
		write("a.wav", "b.wav");
		openList();
		// Checks the second row, b.wav.
		tap(35, 300);
		tap(CENTER_X - 80, 55);
		assertEquals("ファイルを削除しました", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"a.wav"}, files());

		tap(35, 240);
		tap(CENTER_X - 80, 55);
		assertEquals(0, files().length);
		// Deleting with nothing left shows the no-files toast instead.
		tap(CENTER_X - 80, 55);
		assertEquals("削除できるファイルはありません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playPausesGoesOnCompletesAndStops() throws Exception {
		// Registers a 1000 ms medium for a.wav, so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "a.wav").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		openPlayScreen();
		tap(CENTER_X, 200);
		idle(500);
		int toasts = ShadowToast.shownToastCount();
		tap(CENTER_X, 200);
		// While paused, two seconds pass without a completion toast.
		idle(2000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		tap(CENTER_X, 200);
		// Resumed, the remaining playback ends within these two seconds.
		idle(2000);
		assertEquals("再生が完了しました", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// 停止でトップ画面へ、再生は終わる
		tap(CENTER_X, 200);
		// Starts playback again, then stops it; the top screen has 3 menu items.
		tap(CENTER_X, 300);
		assertEquals(3, menuSize());
		idle(2000);
		// No further toast, so the stopped playback never completes.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// タイトルでリストへ、戻るで再生画面へ
		openList();
		tap(CENTER_X, 45);
		assertEquals(3, menuSize());
		tap(CENTER_X + 40, 55);
		assertEquals(2, menuSize());
	}

	@Test
	public void volumeFollowsTheTriangleAndIsKeptForTheNextRun() throws Exception {
		// A fresh launch starts at volume 7.
		assertEquals(7, musicVolume());
		openPlayScreen();
		// The triangle left of centre lowers the music volume to 3.
		tap(CENTER_X - 60, 400);
		assertEquals(3, musicVolume());

		tearDown();
		launch();
		// exit() in onDestroy saved 3, and init() in onCreate reads it back.
		assertEquals(3, musicVolume());
	}

	@Test
	public void optionsMenuSavesPowerAndOpensPages() throws Exception {
		assertEquals(3, menuSize());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
		shadowOf(activity).clickMenuItem(1);
		// -1 is the window's "no override" brightness, so the second click turns power saving off.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0);

		openPlayScreen();
		// On the play screen, power saving is item 2 and item 1 returns to the top screen.
		shadowOf(activity).clickMenuItem(2);
		assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0);
		shadowOf(activity).clickMenuItem(1);
		assertEquals(3, menuSize());

		shadowOf(activity).clickMenuItem(2);
		assertEquals("https://apps.example/android_appli/ex/privacy_policy.html",
				shadowOf((WebView)activity.findViewById(R.id.webview)).getLastLoadedUrl());
		// Items 2 and 3 on the top screen load two fixed pages into the WebView.
		shadowOf(activity).clickMenuItem(3);
		assertEquals("https://apps.example/home/", shadowOf((WebView)activity.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void pauseStopsRecordingAndPutsBackTheMusicVolume() throws Exception {
		tearDown();
		((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		launch();
		tap(CENTER_X, CENTER_Y - 50);
		// Gives the recording time to write to its file.
		Thread.sleep(100);
		controller.pause();
		assertEquals(4, musicVolume());
		File raw = new File(dir, files()[0]);
		long length = raw.length();
		Thread.sleep(100);
		// An unchanged length shows that writing stopped at pause.
		assertEquals(length, raw.length());
		// Resumes so that tearDown's pause follows a resumed state.
		controller.resume();
	}
}
