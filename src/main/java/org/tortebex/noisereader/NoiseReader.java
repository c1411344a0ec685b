package org.tortebex.noisereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.tortebex.more.More;

public class NoiseReader extends Activity
{

	/**
	 * AMR-NB, set below, encodes 8 kHz audio.
	 */
	final int mSampRate = 8000;

	// views
	private TextView mTextView = null;
	private Button mBtn = null;
	
	// local data
	private ImageView mIndicator = null;
	private boolean mThreadRunFlag = false;
	/**
	 * The sampling interval in ms, which is four readings a second. It is also the length of each
	 * sweep.
	 */
	private int mThreadSleepDur = 250;
	private int mNewDBVal = 0;
	private int mOldDBVal = 0;
	private static final int HELP_ID = Menu.FIRST;
	
	// record file parameters
	private MediaRecorder.OnInfoListener mediaListener = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
				// Read before stopDBvalue, which clears the flag.
				boolean isReading = mThreadRunFlag;
				
				// The sampling thread must be joined before the recorder is stopped, because it
				// keeps calling getMaxAmplitude.
				stopDBvalue();
				if (mrecorder != null) {
					mrecorder.stop();
					mrecorder.release();
				}
				deleteRecordFile();
				// This builds a new recorder on the same file name, so recording goes on in a
				// fresh file.
				startNoiseRecorder();
				if (isReading) {
					if (mBtn != null) {
						mBtn.setText("停止");
					}
					startDBvalue();
				}
			}
		}
	};
	/**
	 * When the file reaches this many bytes, the info listener restarts recording in a new file.
	 */
	final int mmaxRecordFileSize = 960000;
	private MediaRecorder mrecorder = null;
	private File mfile = null;


	// power manager used to create the wake lock
	private PowerManager powerManager = null;
	
	// thread that samples the amplitude of the recorder
	private Thread thread = null;
	
	// screen height
	private int windowHeight = 0;
	
	// wake lock
	private PowerManager.WakeLock wakeLock = null;
	
	// implement listener class
	// implement the onAnimationEnd() member function
	private Animation.AnimationListener mAnimListen = new Animation.AnimationListener() {
	// Each finished animation starts the next one, so this loop runs only while the flag is set.
	// It shows the newest sample and sweeps on from the value last drawn.
	public void onAnimationEnd(Animation arg0) {
		// set the new value of db here
		if (mThreadRunFlag) {
			updateTextView(mNewDBVal);
			rotate(mOldDBVal, mNewDBVal);
			mOldDBVal = mNewDBVal;
		}
	}
	public void onAnimationRepeat(Animation animation) {
	}
	public void onAnimationStart(Animation animation) {
	}
	};
	
	/*!
	 * start noise recorder function
	 *
	 * */
	private void startNoiseRecorder() {
		mrecorder = new MediaRecorder();
		mrecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mrecorder.setAudioChannels(1);
		mrecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mrecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mrecorder.setOutputFile(getpath());
		mrecorder.setAudioSamplingRate(mSampRate);
		mrecorder.setMaxFileSize(mmaxRecordFileSize);
		mrecorder.setOnInfoListener(mediaListener);
	
		try{
			mrecorder.prepare();
			mrecorder.start();
		}catch (IllegalStateException e)
		{
			e.printStackTrace();
			printForceCloseDia("请再次尝试一下. ");
			finish();
		}catch (IOException e) {
			e.printStackTrace();
			printForceCloseDia("请再次尝试一下.");
			finish();
		}catch (Exception e) {
			e.printStackTrace();
			printForceCloseDia("请再次尝试一下.");
			finish();
		}
	}
	
	/*! @brief get path of file to be saved in application dir
	 *! @par[in] void
	 *! @par[out] void
	 *! @return path of the temporary file to store data
	 *! */
	private String getpath() { // get the absolute path from the local path
		String filename;
		
		// The file name never changes, so every recorder reuses one file.
		mfile = new File(this.getDir("vintemp", MODE_WORLD_WRITEABLE)+"/"+"tempdata.3gp");
		mfile.deleteOnExit();
		
		try{
			// If the file already exists, createNewFile returns false. The path is the same in
			// both cases.
			if (mfile.createNewFile()) {
				filename = mfile.getAbsolutePath();
			} else {
				filename = mfile.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
			printForceCloseDia("系统错误!! 请重新启动程序.");
			finish();
			// The path is still returned, so the caller can go on setting up the recorder.
			filename = mfile.getAbsolutePath();
		}
		return filename;
	}

	/*! @brief show a short toast with the given message
	 *  @par[in] msg info to print out
	 *  @par[out] void
	 *  @return void
	 * */
	private void printForceCloseDia(final String msg) {
		// The sampling thread calls this too, and a toast is made only on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(NoiseReader.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	/*! @brief convert a decibel value into the angle of the indicator for the current screen height
	 *! @par[in] db of signal
	 *! @return the angle of the indicator
	 *! */
	private int getAnglefromDB(int db) {
		int angle = 0;
		
		if (windowHeight == 320) {
			if (db < 30) {
				angle = (int) (db * 2.3);
			} else if (db < 40) {
				angle = (int) (db * 2.3);
			} else if (db < 50) {
				angle = (int) (db * 2.25);
			}
			angle += 38;
		} else if (windowHeight == 480) {
			// For example, 45 dB gives (int)(92.25) + 45 = 137 degrees.
			angle = (int) (db * 2.05) + 45;
		} else if (windowHeight == 800) {
			// For example, 45 dB gives 90 + 43 = 133 degrees.
			angle = db * 2 + 43;
		} else if (windowHeight == 1024) {
			if (db < 30) {
				angle = (int) (db * 0.45);
			} else if (db < 40) {
				angle = (int) (db * 0.54);
			} else if (db < 50) {
				angle = (int) (db * 0.56);
			}
			angle += 46;
		} else {
			// Any other height uses the same mapping as 800.
			angle = db * 2 + 43;
		}
		
		return angle;
	}

	/*! @brief set the angle of the indicator's image according to the db of the signal
	 *  @par[in] from value of db
	 *  @par[in] to value of db
	 *  @param[out] void
	 *  @return void
	 * */
	private void rotate(int from, int to) // set to rotate from 'from degree' to 'to degree'
	{
		int fromDegree = getAnglefromDB(from);
		int toDegree = getAnglefromDB(to);
		
		// The pivot is in pixels inside the view: the right edge at half the height. The arrow
		// swings about that point.
		RotateAnimation rotateAnim = new RotateAnimation(fromDegree, toDegree,
				mIndicator.getWidth(), mIndicator.getHeight()/2);
		rotateAnim.setZAdjustment( Animation.ZORDER_TOP );
		// Lasting one sampling period, each sweep ends at about the time the thread has a fresh
		// value.
		rotateAnim.setDuration(mThreadSleepDur); // to load the new db, the thread will need this long to get it,
		rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		rotateAnim.setAnimationListener(mAnimListen); // set the listener to listen to when the animition is all done
		mIndicator.startAnimation(rotateAnim);
	}

	/*! @brief set the margin of the indicator according to the screen height
	 *  @par[in/out] none none
	 *  @return void
	 * */
	private void setLayoutMargins() {
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		
		// This is the raw pixel height. It also selects the branch in getAnglefromDB.
		windowHeight = windowManager.getDefaultDisplay().getHeight();
		if (windowHeight == 480) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIndicator.getLayoutParams();
			// For example, the top margin is (int)(480 * 0.4221) = 202 pixels.
			params.setMargins(5, (int) (windowHeight * 0.4221), 0, 0);
			mIndicator.setLayoutParams(params);
		}
	}
	
	/*! @brief start calculation from mic and the start the drawing thread
	 *  @par[in/out] none none
	 *  @return void
	 * */
	private void startDBvalue() {
		// set flag of the thread to true
		mThreadRunFlag = true;
		
		// make indicator visible
		mIndicator.setVisibility(View.VISIBLE);
		
		// the amplitude calculation thread
		thread = new Thread(new Runnable() {
			int max =0;
			public void run() {
				while(mThreadRunFlag) {
					try {
						max = mrecorder.getMaxAmplitude();
						// getMaxAmplitude reports the peak since the previous call, so one reading
						// covers one sleep period. The +1 keeps log10 away from zero: 0 gives 0,
						// and the 16-bit peak 32767 gives 10*log10(32768) = 45.
						mNewDBVal = (int) (10 * Math.log10(max + 1.0));
						Thread.sleep(mThreadSleepDur);
					} catch (InterruptedException e) {
						e.printStackTrace();
						printForceCloseDia("系统错误!! 请重新启动程序.");
						stopDBvalue();
						finish();
					} catch (Exception e) {
						e.printStackTrace();
						printForceCloseDia("系统错误!! 请重新启动程序.");
						mThreadRunFlag = false;
						finish();
					}
				}
			}
		});
		
		// start the thread
		thread.start();
	}

	/*! @brief stop calculating the db and hide the indicator
	 *  @par[in/out] none
	 *  @return void
	 * */
	private void stopDBvalue() 
	{
		// set the flag to false
		mThreadRunFlag = false;
		try {
			// wait until the thread to be joined
			if (thread != null) {
				// This blocks the caller for up to one sleep period (250 ms) until the loop sees
				// the cleared flag.
				thread.join();
			}
			
			// change the value of the db to zero
			updateTextView(0);
			mBtn.setText("开始");
			mIndicator.setVisibility(View.INVISIBLE);
		} catch (InterruptedException e) {
			e.printStackTrace();
			printForceCloseDia("系统错误!! 请重新启动程序.");
			finish();
		}
	}

	/*! @brief delete the temporary file created when reading the noise
	 *  @par[in/out] none
	 *  @return void
	 * */
	private void deleteRecordFile(){
		if (mfile != null) {
			mfile.delete();
		}
	}

	/*! @brief update text view of the db when db changed
	 *  @par[in] db
	 *  @param[out] void
	 *  @return void
	 * */
	private void updateTextView(int dbVal) {
		// Zero is shown as "00".
		if (dbVal == 0) {
			mTextView.setText("分贝值"+ " : 00" + " 分贝");
		}
		else {
			mTextView.setText("分贝值"+ " : " + dbVal + " 分贝");
		}
	}

	/*! @brief the click event of the button
	 *  @par[in] view of the applicaiton
	 *  @param[out] void
	 *  @return void
	 * */
	public void nReadBtnClick(View someView) {
		final String beStart = "开始";
		final String beStop = "停止";
		// The button label holds the state. A click acts on whichever of the two labels is
		// showing.
		if (beStart.equalsIgnoreCase((String) mBtn.getText())) {
			mBtn.setText(beStop);
			startDBvalue();
			
			// This keeps the screen on, dimmed, while measuring. It is released on stop, on pause
			// and when the user leaves.
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP, 
					"灵敏声音检测");
			wakeLock.acquire();
			// The first animation has no listener call before it, so this starts the chain. The
			// value -1 only gives a starting angle.
			rotate(-1, -1);
		}
		else if (beStop.equalsIgnoreCase((String) mBtn.getText())) {
			mBtn.setText(beStart);
			stopDBvalue();
			// release wakelock 
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		} else {
			// Any other label is reset to the stop label and nothing is started.
			mBtn.setText(beStop);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		
		mBtn = this.findViewById(R.id.nReadButton);
		mTextView = this.findViewById(R.id.nReadTextField);
		mIndicator = this.findViewById(R.id.nReadArrow);
		setLayoutMargins();
		
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		
		ApplicationInfo app = getApplicationInfo();
		// The activity finishes under any other package name.
		if (!(app.packageName).equals("org.tortebex.noisereader")) {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, HELP_ID, Menu.NONE ,"帮助");
		return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
   	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case HELP_ID:
			{
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				bld.setIcon(android.R.drawable.ic_menu_help);
				bld.setTitle(R.string.help);
				bld.setMessage(R.string.help_str).setCancelable(true).setPositiveButton("OK",listener);
				bld.create().show();		
			}
			break;
			default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/* (non-Javadoc)
   	 * @see android.app.Activity#onPause()
   	 */
	@Override
	protected void onPause() {
		mIndicator.setVisibility(View.INVISIBLE);
		try {
			mBtn.setText("开始");
			stopDBvalue();
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		} catch (Exception e) {
		}
		
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		mIndicator.setVisibility(View.INVISIBLE);
		super.onRestart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		mIndicator.setVisibility(View.INVISIBLE);
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public  void onStart() {
		mIndicator.setVisibility(View.INVISIBLE);
		// A new recorder is made on every start and stopped in onStop, so it records only while
		// the activity is visible.
		startNoiseRecorder();
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// The thread is stopped first because it polls the recorder that is stopped below.
		stopDBvalue();
		deleteRecordFile();
		try {
			mrecorder.stop();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		}
		mrecorder.release();
		super.onStop();
	}
	
	/* (non-Javadoc)
    	* @see android.app.Activity#onUserLeaveHint()
   	*/
    	@Override
	protected void onUserLeaveHint() {
       		try {
        		mBtn.setText("开始");
        		stopDBvalue();
        		if (wakeLock != null) {
        			if (wakeLock.isHeld()) {
        				wakeLock.release();
        			}
        		}
        	} catch (Exception e) {
        	}
        	
        	super.onUserLeaveHint();
    	}
    	
    	/* (non-Javadoc)
     	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     	 */
    	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    	{
        	// Back opens More and closes this activity.
        	if(keyCode == KeyEvent.KEYCODE_BACK)
        	{
			Intent intent = new Intent(getApplicationContext(), More.class);
			startActivity(intent);
			finish();
			return true;
        	}
        	return super.onKeyDown(keyCode,event);
   	}
}
