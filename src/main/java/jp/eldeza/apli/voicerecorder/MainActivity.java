/*
 * Hosts a full-screen SurfaceView and hands nearly everything to one MainThread. Touches,
 * options-menu callbacks and the resume, pause and destroy lifecycle all forward to that thread.
 * Surface creation and destruction call its falseKeyDispatchingTimedOut and
 * trueKeyDispatchingTimedOut. The thread is built and started in onCreate, so it exists before any
 * of these callbacks can fire. onDestroy calls exit() before it ends the loop.
 */
package jp.eldeza.apli.voicerecorder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
	private MainThread thread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		surfaceView.getHolder().addCallback(this);
		// The thread gets the surface holder, this activity and a Handler bound to the main
		// looper.
		thread = new MainThread(surfaceView.getHolder(), this, new Handler(Looper.getMainLooper()));
		// タッチはビュー自身の座標(描画と同じ座標)で渡す
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Whether the touch counts as consumed is left to the thread.
				return thread.onTouchEvent(event);
			}
		});
		// 保存した音量を onResume より先に読む(run() の init() は並行して走る)
		thread.init();
		thread.start();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		thread.falseKeyDispatchingTimedOut();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.trueKeyDispatchingTimedOut();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return thread.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return thread.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return thread.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		thread.onResume();
	}

	@Override
	protected void onPause() {
		// The thread is paused before super.onPause, the reverse of the order in onResume.
		thread.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 音量を保存してループを終える
		thread.exit();
		// Without this the started thread keeps looping after the activity is gone.
		thread.setThreadLoop(false);
		super.onDestroy();
	}
}
