/*
 * Measures heart rate from camera preview frames while the torch lights a fingertip, and lists the
 * readings stored so far. The control button starts the preview with the torch on and starts
 * updateTimer. Each frame's brightness is compared with a rolling mean of recent frames, and each
 * GREEN to RED change counts as one beat. About every two seconds the beat count becomes a
 * per-minute rate, which is sorted into a low, mid or high bucket and shown. When the 15 s
 * countdown ends, the majority bucket's average is saved and ResultActivity opens. The camera, the
 * brightness window and the pulse state are static, so they outlive any one instance of this
 * activity.
 */
package com.tallarex.ssknife.heartbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.stats.agent.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends Activity implements OnClickListener {
	private static int sec;
	/**
	 * Beats counted since oldTime; cleared each time a rate is computed or a window is dropped.
	 */
	private static double beatCount;
	/**
	 * Start of the current rate window in ms; the frame callback resets it on a dark frame and at
	 * the end of each window.
	 */
	private static long oldTime;
	private static SurfaceView mySurfaceView;
	private static SurfaceHolder surfaceHolder;
	private static Camera camera;
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * Next slot of averageArray to write; it wraps to 0 on reaching averageArraySize, so only the
	 * newest four brightness values are kept.
	 */
	private static int averageIndex;
	/**
	 * Lets only one frame be processed at a time; every exit from the frame callback clears it,
	 * otherwise all later frames would be skipped.
	 */
	private static final AtomicBoolean isGettingFrames = new AtomicBoolean(false);
	private static final int averageArraySize = 4;
	/**
	 * Zero slots count as empty and are left out of the rolling mean.
	 */
	private static final int[] averageArray = new int[averageArraySize];
	/**
	 * RED after a frame darker than the rolling mean, GREEN after a brighter one; beats are
	 * counted on the change to RED.
	 */
	private static PulseState state = PulseState.GREEN;

	private ListViewForScrollView mylistview;
	private LinearLayout dataLayout;
	private Handler timerHandler;
	private int measuredWidth;
	private int measuredHeight;
	private RelativeLayout layout;
	private WaveView cv;
	private ScaleAnimation mScaleAnimation;
	private ValueStore store;
	private boolean flag;
	private List<HeartRecord> allDataList;
	private int result;
	private List<Integer> mInterVal;
	private HistoryAdapter adapter;
	private Button homeButton;
	private Button aboutButton;
	private TextView emptyText;
	private ScrollView scrollView;
	private boolean first;
	private SharedPreferences sp;
	private Button btn_close;
	private TextView firstTitle;
	private TextView secondTitle;
	private TextView thirdTitle;
	/**
	 * Number of rates stored in bpmlow, bpmmid and bpmhigh; each also serves as the next write
	 * index into its array.
	 */
	private int counterlow;
	private int countermid;
	private int counterhigh;
	/**
	 * Bucket totals, rebuilt from the 50-slot arrays each time a result is chosen and then reset.
	 */
	private int lowSum;
	private int midSum;
	private int highSum;
	private Button controlButton;
	private CircleView circleView;
	private TextView tvhr;
	private TextView tvjc;
	private TextView tvstartTv;
	private TextView toastText;
	private float densityDpi;
	private float mLineOffset;
	private ImageView imgHeart;
	/**
	 * Times of the last two beats and the wave scroll speed derived from them in message 3.
	 */
	private long mCelLastMillis;
	private long mCelCurrentMillis;
	private float mCelSpeed;
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdf2;
	private String date;
	private String time;
	private List<Integer> mListDpm;
	private double avg = 0.0;
	private boolean mDestroyed = false;
	private boolean toastOver = false;
	private int[] spareValues = new int[3];
	private boolean countdownRunning = false;
	/**
	 * Countdown elapsed in ms; each timer tick adds 100 while countdownRunning is set.
	 */
	private float stoptime = 0.0f;
	private boolean mFrameStart = true;
	/**
	 * Each bucket holds at most 50 rates; unused slots stay zero, so summing the whole array adds
	 * only recorded rates.
	 */
	private int[] bpmlow = new int[50];
	private int[] bpmmid = new int[50];
	private int[] bpmhigh = new int[50];
	private int[] lowBuf = new int[50];
	private int[] midBuf = new int[50];
	private int[] higBuf = new int[50];
	private int[] shuffleLow = new int[20];
	private boolean resultSaved = false;
	private boolean aboutclicked = false;
	private boolean homeclicked = false;
	/**
	 * True while idle, false while measuring; the control button, onPause and onStop flip it back
	 * to idle.
	 */
	private boolean isFirsted = true;

	/**
	 * Turns each preview frame into one brightness value and drives beat counting, the rate
	 * buckets and the on-screen number.
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (camera != null) {
				if (data == null)
					throw new NullPointerException();
				Camera.Size size = camera.getParameters().getPreviewSize();
				if (size == null)
					throw new NullPointerException();
				// 如果当前函数没有执行完就直接return
				if (!isGettingFrames.compareAndSet(false, true))
					return;
				// 对当前预览图片做处理
				int width = size.width;
				int height = size.height;
				Log.e("tj", "size" + size.width);
				// The result is checked against 0, 255 and 200 below; it is taken from a copy of
				// the frame.
				int imgAvg = FrameBrightness.averageBrightness(data.clone(), width, height);

				if (data != null) {
					Log.e("tj", "data1" + data.length);
				}

				Log.e("tj", data.clone().length + "data2");
				Log.e("tj", "avg" + imgAvg);
				// Frames that average exactly 0 or 255 are skipped without touching the window,
				// the counters or the countdown.
				if (imgAvg == 0 || imgAvg == 255) {
					isGettingFrames.set(false);
					return;
				}

				// 亮度不足，说明手指没有盖住摄像头
				if (imgAvg < 200) {
					// A frame below 200 restarts the window and the 15 s countdown, drops the rates
					// recorded so far, shows 000 and posts the finger hint.
					showHintToast();
					isGettingFrames.set(false);
					oldTime = System.currentTimeMillis();
					beatCount = 0;
					Arrays.fill(bpmlow, 0);
					Arrays.fill(bpmmid, 0);
					Arrays.fill(bpmhigh, 0);
					counterlow = 0;
					countermid = 0;
					counterhigh = 0;
					mFrameStart = true;
					showResult(0);
					avg = 0.0;
					stoptime = 0;
					return;
				}
				// Any bright frame while stoptime is at most 2000 ms starts the countdown. After
				// that it keeps running as long as countdownRunning stays set, until a dark frame
				// resets stoptime.
				if (stoptime <= 2000) {
					countdownRunning = true;
				}
				if (countdownRunning) {
					if (mFrameStart) {
						mFrameStart = false;
					}
				}
				// 求averageArray内已有元素的平均亮度
				int averageArrayAvg = 0;
				int averageArrayCnt = 0;
				for (int i = 0; i < averageArray.length; i++) {
					if (averageArray[i] > 0) {
						averageArrayAvg += averageArray[i];
						averageArrayCnt++;
					}
				}
				int rollingAverage = (averageArrayCnt > 0) ? (averageArrayAvg / averageArrayCnt) : 0;

				PulseState newState = state;

				// A beat is counted only on the change from GREEN to RED, and message 3 animates
				// the heart. With state GREEN and mean 215, a frame of 212 counts one beat; a
				// following frame of 213 stays RED and adds nothing. A frame equal to the mean
				// keeps the state.
				if (imgAvg < rollingAverage) {
					// 当前亮度低于前几次的平均亮度，记为红色
					newState = PulseState.RED;
					if (newState != state) {
						// 由绿变红，记录一次心跳
						beatCount++;
						messageHandler.sendEmptyMessage(3);
					}
				} else if (imgAvg > rollingAverage) {
					newState = PulseState.GREEN;
				}
				// The index wraps before the write, so it stays in 0..3.
				if (averageIndex == averageArraySize)
					averageIndex = 0;
				// 将最近四次的亮度存起来，索引循环写入
				averageArray[averageIndex] = imgAvg;
				averageIndex++;

				if (newState != state) {
					state = newState;
				}

				long endTime = System.currentTimeMillis();
				double totalTimeInSecs = (endTime - oldTime) / 1000d; // 经过的总秒数

				// Windows of at least 2 s give a rate. For example, 3 beats in 2.5 s give bps 1.2
				// and dpm 72, which goes to the mid bucket.
				if (totalTimeInSecs >= 2) {
					double bps = (beatCount / totalTimeInSecs); // 每秒的心跳数
					Log.e("tj", beatCount + "beats");
					int dpm = (int) (bps * 60d); // dpm为每分钟心跳数，即60秒*每秒的心跳数
					Log.e("tj", dpm + "dpm");
					// Rates outside 30 to 180 discard the window without recording anything and
					// restart the timing.
					if (dpm < 30 || dpm > 180) {
						oldTime = System.currentTimeMillis();
						beatCount = 0;
						isGettingFrames.set(false);
						return;
					}
					// 分别记录低心率，中心率，高心率
					if (dpm < 50) {
						bpmlow[counterlow] = dpm;
						counterlow++;
					}
					if (50 <= dpm && dpm <= 100) {
						bpmmid[countermid] = dpm;
						countermid++;
					}
					if (dpm > 100) {
						bpmhigh[counterhigh] = dpm;
						counterhigh++;
					}

					for (int k = 0; k < bpmlow.length; k++) {

						lowSum += bpmlow[k];
						Log.e("tj", bpmlow.length + "dpm");
						Log.e("tj", lowSum + "dpm");
					}

					for (int k = 0; k < bpmmid.length; k++) {

						midSum += bpmmid[k];
						Log.e("tj", bpmmid.length + "dpm");
						Log.e("tj", midSum + "dpm");
					}

					for (int k = 0; k < bpmhigh.length; k++) {
						highSum += bpmhigh[k];
						Log.e("tj", bpmhigh.length + "dpm");
						Log.e("tj", highSum + "dpm");
					}

					// The high bucket wins if its count is at least the other two combined, then
					// the low bucket by the same test, and otherwise mid. Mid can only be reached
					// with countermid positive. For example, low 1, mid 3, high 1 gives midSum /
					// 3. With all counts zero, result keeps its last value.
					if (counterhigh > 0 || countermid > 0 || counterlow > 0) {
						if (counterhigh >= (counterlow + countermid)) {
							result = highSum / counterhigh;
						} else if (counterlow >= (countermid + counterhigh)) {
							result = lowSum / counterlow;
						} else {
							result = midSum / countermid;

						}

					}
					showResult(result);
					// Sums are cleared so the next window rebuilds them from the arrays instead of
					// adding onto them.
					lowSum = 0;
					midSum = 0;
					highSum = 0;
					oldTime = System.currentTimeMillis();
					beatCount = 0;

				}
				isGettingFrames.set(false);
			}
		}
	};

	/**
	 * Sets up the preview on the shared surface once it exists and once its size is known.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, // SurfaceHolder对象
				int format, // 缓冲格式
				int width, // 宽度
				int height // 高度
		) {
			// Stores the surface size for the control button, which sets up the preview again when
			// measuring starts.
			measuredWidth = width;
			measuredHeight = height;
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters(); // 获取camera的各项参数
				// 设置外部点亮
				try {
					// The first attempt also sets extra parameters; if any step throws, the second
					// attempt sets only torch mode and preview size.
					parameters.setFlashMode("config");
					parameters.setFlashMode("torch");
					parameters.set("zte-flash-level", 1);
					Camera.Size previewSize = getensure169PreviewSize(width, height, parameters);
					if (previewSize != null) {
						parameters.setPreviewSize(previewSize.width, previewSize.height);
					}
					camera.setParameters(parameters);
					camera.startPreview(); // 开始预览
				} catch (Exception e) {
					e.printStackTrace();
					Camera.Parameters parameters1 = camera.getParameters();
					parameters1.setFlashMode("torch");
					Camera.Size previewSize = getensure169PreviewSize(width, height, parameters1);
					try {
						if (previewSize != null) {
							parameters1.setPreviewSize(previewSize.width, previewSize.height);
						}
						camera.setParameters(parameters1);
						camera.startPreview(); // 开始预览
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}

			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (camera != null) {
				try {
					camera.setPreviewDisplay(surfaceHolder); // 设置用于显示拍照图像的surfaceview
					camera.setPreviewCallback(mPreviewCallback);
				} catch (Throwable e) {

				}
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Runs the UI updates: 1 is the finger hint, 2 is posted on every timer tick, and 3 marks a
	 * beat. Cases 1 and 2 while idle go on to clear the wave and mListDpm; case 3 and case 2 while
	 * counting return early.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				toastText.setText(MainActivity.this.getResources().getString(R.string.toast_1));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
				params.topMargin = DensityUtil.dpToPx(MainActivity.this, 385);
				dataLayout.setLayoutParams(params);
				break;
			}
			case 2: {
				if (countdownRunning) {
					imgHeart.setImageResource(R.drawable.img_heart_red);
					toastText.setText(MainActivity.this.getResources().getString(R.string.toast_2));
					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
					params1.topMargin = DensityUtil.dpToPx(MainActivity.this, 435);
					dataLayout.setLayoutParams(params1);
					hideRestText();
					return;
				}
				imgHeart.setImageResource(R.drawable.img_heart_grey);
				imgHeart.clearAnimation();
				toastText.setText(MainActivity.this.getResources().getString(R.string.toast_1));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dataLayout.getLayoutParams();
				params.topMargin = DensityUtil.dpToPx(MainActivity.this, 385);
				dataLayout.setLayoutParams(params);
				showRestText();
				break;
			}
			case 3:
				// Speed is 160 dp in px times 100, divided by the ms between beats. For example,
				// if 160 dp is 480 px and beats are 800 ms apart, the speed is 480 * 100 / 800 =
				// 60. The first beat only records its time.
				mCelCurrentMillis = System.currentTimeMillis();
				if (mCelLastMillis != 0) {
					mCelSpeed = DensityUtil.dpToPx(MainActivity.this, 160) * 100.0f / (mCelCurrentMillis - mCelLastMillis);
				}
				mCelLastMillis = mCelCurrentMillis;
				imgHeart.startAnimation(mScaleAnimation);
				return;
			default:
				return;
			}
			cv.clearSegments();
			mListDpm.clear();
		}
	};

	/**
	 * The timer runs every 100 ms. stoptime advances only while countdownRunning is set, so 150 ticks
	 * reach 15000 ms. At that point the chosen rate is stored, and the result screen opens with it
	 * as "beat".
	 */
	Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			// While idle, the tick only posts message 2 and reschedules itself.
			if (countdownRunning) {
				circleView.setTime(stoptime);
				if (stoptime == 0) {
					Log.e("tj", System.currentTimeMillis() + "time=0");
				}
				if (stoptime == 15000) {
					Log.e("tj", System.currentTimeMillis() + "time==15000");

				}

				stoptime += 100;
				circleView.setTime(stoptime);
				if (mCelSpeed != 0) {
					cv.scrollSegments(mCelSpeed);
				}
				// At 15 s the countdown stops and the bucket sums are rebuilt to choose the stored
				// result.
				if (stoptime >= 15000) {
					countdownRunning = false;
					for (int i = 1; i < mListDpm.size(); i++) {
						Log.e("tj", String.valueOf(mListDpm.get(i)) + "dpm");
					}

					for (int k = 0; k < bpmlow.length; k++) {

						lowSum += bpmlow[k];
					}
					for (int k = 0; k < bpmmid.length; k++) {

						midSum += bpmmid[k];
					}
					for (int k = 0; k < bpmhigh.length; k++) {
						highSum += bpmhigh[k];
					}

					// With no rate recorded, only a toast is shown and the timer keeps ticking
					// with the countdown stopped.
					if (counterhigh == 0 && countermid == 0 && counterlow == 0) {
						Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
					} else {
						// Same majority rule as in the frame callback.
						if (counterhigh >= (counterlow + countermid)) {
							result = highSum / counterhigh;
						} else if (counterlow >= (countermid + counterhigh)) {
							result = lowSum / counterlow;
						} else {
							result = midSum / countermid;

						}
						Log.e("tj", "" + result);
						// The record stores a yyyy-MM-dd date and an HH:mm time, which
						// HistoryAdapter parses back with the same patterns.
						date = sdf.format(new Date());
						time = sdf2.format(new Date());
						HeartRecord mData = new HeartRecord(result, time, date);
						store.insert(mData);
						resultSaved = true;
						finish();
						Intent intent = new Intent();
						intent.putExtra("beat", result);
						intent.setClass(MainActivity.this, ResultActivity.class);
						MainActivity.this.startActivity(intent);

					}
				}
			}
			// The first run is posted through timerHandler, but every later run goes through
			// messageHandler. That is why each stop path removes updateTimer from both handlers.
			messageHandler.sendEmptyMessage(2);
			messageHandler.postDelayed(this, 100);
		}

	};

	/**
	 * Ignores the width and height and returns the middle entry of the supported sizes. For
	 * example, with 7 sizes it returns index 3; an empty list would throw.
	 */
	private static Camera.Size getensure169PreviewSize(int width, int height, Camera.Parameters parameters) {
		List<Camera.Size> list = parameters.getSupportedPreviewSizes();
		return list.get(list.size() / 2);
	}

	/**
	 * Colour of the last brightness change; see state.
	 */
	public enum PulseState {
		GREEN, RED
	}

	/**
	 * Lays the first-run guide over the whole screen and hides the first title when its text is
	 * empty. Closing it stores first=false, so it is not shown on later launches, and re-enables
	 * the buttons that onCreate disabled.
	 */
	private void initFirstView() {
		final View dialog = LayoutInflater.from(this).inflate(R.layout.remind_view, null);
		btn_close = (Button) dialog.findViewById(R.id.btn_close);

		firstTitle = (TextView) dialog.findViewById(R.id.first_title);
		secondTitle = (TextView) dialog.findViewById(R.id.second_title);
		thirdTitle = (TextView) dialog.findViewById(R.id.third_title);
		String firstStr = firstTitle.getText().toString();
		if (firstStr == null || firstStr.equals("")) {
			firstTitle.setVisibility(View.GONE);
		}
		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.removeView(dialog);
				sp.edit().putBoolean("first", false).commit();
				aboutButton.setEnabled(true);
				homeButton.setEnabled(true);
			}
		});
		dialog.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.addView(dialog);
	}

	@SuppressLint("InvalidWakeLockTag")
	private void Initview() {
		circleView = new CircleView(this);// new the circleView object!
		View view = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
		aboutButton = (Button) view.findViewById(R.id.main_about);
		controlButton = (Button) view.findViewById(R.id.btn_control);
		homeButton = (Button) view.findViewById(R.id.main_home);
		emptyText = (TextView) view.findViewById(R.id.nulldata);
		scrollView = (ScrollView) view.findViewById(R.id.main_scrollview);
		dataLayout = (LinearLayout) view.findViewById(R.id.datall);
		toastText = (TextView) view.findViewById(R.id.toastTxt);

		mylistview = (ListViewForScrollView) view.findViewById(R.id.mylistview);

		tvhr = (TextView) view.findViewById(R.id.resultTxt);
		mListDpm = new ArrayList<Integer>();
		tvjc = (TextView) view.findViewById(R.id.bmpTxt);
		tvstartTv = (TextView) view.findViewById(R.id.restTxt);
		mInterVal = new ArrayList<Integer>();
		imgHeart = (ImageView) view.findViewById(R.id.heartImg);
		// add the circleView and the main page
		layout.addView(circleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		cv = new WaveView(this);
		layout.addView(cv);

		mySurfaceView = (SurfaceView) view.findViewById(R.id.surfaceview);
		// 获取SurfaceHolder
		surfaceHolder = mySurfaceView.getHolder();
		surfaceHolder.addCallback(mSurfaceCallback);

		// 设置该SurfaceView自己不管理的缓冲区
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// onResume acquires this lock and onPause releases it, so the screen stays on while the
		// activity is in front.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

		// The adapter copies the list; history is shown only when there is at least one record,
		// otherwise the empty text replaces the scroll view.
		adapter = new HistoryAdapter(this, allDataList);
		if (allDataList.size() > 0) {
			mylistview.getDivider().setAlpha(0);
			if (adapter != null) {
				mylistview.setAdapter(adapter);
			}
		} else {
			emptyText.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
		}

		aboutButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		first = sp.getBoolean("first", true);
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (Exception e1) {
				e1.printStackTrace();
				ToastUtils.show(this, this.getResources().getString(R.string.toast_4));
			}
		}

		// Toggles measuring. Start opens the camera if needed, turns on the torch, sets the
		// preview size and posts the timer; the size comes from the last surfaceChanged. Stop
		// releases the camera, clears the buckets, shows 000 and a zero countdown, and removes the
		// timer from both handlers.
		controlButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isFirsted) {
					Log.e("tj", "onclick");
					if (camera != null) {
						mySurfaceView.setVisibility(View.VISIBLE);
						controlButton.setText(MainActivity.this.getResources().getString(R.string.stop));
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFlashMode("torch");
						Camera.Size previewSize = getensure169PreviewSize(measuredWidth, measuredHeight, parameters);
						if (previewSize != null) {
							parameters.setPreviewSize(previewSize.width, previewSize.height);
						}
						camera.setParameters(parameters);
						camera.startPreview();
						Log.e("tj", camera.getParameters().getFlashMode() + "null");
						timerHandler.post(updateTimer);
						isFirsted = false;
					} else {
						Log.e("tj", "onclick");
						try {
							camera = Camera.open();
							mySurfaceView.setVisibility(View.VISIBLE);
							controlButton.setText(MainActivity.this.getResources().getString(R.string.stop));
							Camera.Parameters parameters = camera.getParameters();
							camera.startPreview();
							parameters.setFlashMode("torch");
							Camera.Size previewSize = getensure169PreviewSize(measuredWidth, measuredHeight, parameters);
							if (previewSize != null) {
								parameters.setPreviewSize(previewSize.width, previewSize.height);
							}
							camera.setParameters(parameters);
							timerHandler.post(updateTimer);
							isFirsted = false;
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show(MainActivity.this, MainActivity.this.getResources().getString(R.string.toast_4));
						}

					}
				} else {
					isFirsted = true;
					mySurfaceView.setVisibility(View.GONE);
					controlButton.setText(MainActivity.this.getResources().getString(R.string.start));
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.release();
					camera = null;

					isGettingFrames.set(false);
					for (int i = 0; i < bpmlow.length; i++)
						bpmlow[i] = 0;
					for (int i = 0; i < bpmmid.length; i++)
						bpmmid[i] = 0;
					for (int i = 0; i < bpmhigh.length; i++)
						bpmhigh[i] = 0;
					counterlow = 0;
					countermid = 0;
					counterhigh = 0;

					showResult(0);
					stoptime = 0;
					circleView.setTime(stoptime);
					timerHandler.removeCallbacks(updateTimer);
					messageHandler.removeCallbacks(updateTimer);
				}

			}
		});
	}

	/**
	 * Posts message 1 from a new thread so the hint is drawn by messageHandler. The thread then
	 * sleeps 2 s and clears toastOver.
	 */
	public void showHintToast() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				if (toastOver) {
					return;
				} else {
					messageHandler.sendEmptyMessage(1);

				}

				try {
					Thread.sleep(2000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				toastOver = false;

			}
		}).start();

	}

	/**
	 * Pads the value to three digits: 7 gives "007", 72 gives "072" and 123 gives "123".
	 */
	public void showResult(int count) {
		if (count < 10) {
			tvhr.setText("00" + count); // tvhr是显示数字的UI控件
		} else if (count >= 100) {
			tvhr.setText(count + ""); // tvhr是显示数字的UI控件
		} else {
			tvhr.setText("0" + count);
		}

	}

	public void hideRestText() {
		if (tvstartTv != null) {
			tvstartTv.setVisibility(View.GONE);
		}

	}

	public void showRestText() {
		if (tvstartTv != null) {
			tvstartTv.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mDestroyed = true;
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == aboutButton) {
			Intent intent = new Intent(MainActivity.this, TallarexAbout.class);
			MainActivity.this.startActivity(intent);
			aboutclicked = true;
		}
		if (v == homeButton) {
			Intent intent1 = new Intent(MainActivity.this, HomePage.class);
			MainActivity.this.startActivity(intent1);
			homeclicked = true;
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = this.getSharedPreferences("first", Context.MODE_PRIVATE);
		first = sp.getBoolean("first", true);
		store = new ValueStore(this);
		allDataList = store.queryAll();
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf2 = new SimpleDateFormat("HH:mm");
		if (allDataList.size() > 0) {
			flag = true;
		} else {
			flag = false;
		}
		LauncherColorHelper.sendColorBroadcast(MainActivity.this, 0, Color.BLACK);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			View decorView = window.getDecorView();
			// 设置效果
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
		}
		// 设置视图
		setContentView(R.layout.activity_first);
		layout = (RelativeLayout) findViewById(R.id.firstrl);

		densityDpi = DensityUtil.dpToPx(MainActivity.this, 180);
		mLineOffset = DensityUtil.dpToPx(MainActivity.this, 222);

		// 心跳缩放动画
		mScaleAnimation = new ScaleAnimation(1, 1.4f, 1, 1.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		mScaleAnimation.setDuration(100);
		mScaleAnimation.setInterpolator(new AccelerateInterpolator());

		timerHandler = new Handler();
		Initview();
		if (first) {
			initFirstView();
			aboutButton.setEnabled(false);
			homeButton.setEnabled(false);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		countdownRunning = false;
	}

	@Override
	public void onPause() {

		super.onPause();
		// Pairs with the acquire in onResume.
		mWakeLock.release();
		// While measuring, pausing stops the timer, turns the torch off and stops the preview. The
		// camera stays open until stop or onStop.
		if (!isFirsted) {
			isFirsted = true;

			controlButton.setText(this.getResources().getString(R.string.start));
			timerHandler.removeCallbacks(updateTimer);
			messageHandler.removeCallbacks(updateTimer);
			// Reached only while measuring, when the camera is open.
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode("off");
			camera.setParameters(parameters);
			camera.stopPreview();

		}
		Analytics.onPause(this);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Keeps the screen on while the activity is visible.
		mWakeLock.acquire();
		Analytics.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop released the camera: it is opened again, as in Initview
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		// Turns the torch off, cancels the timer and releases the camera for other apps; the
		// preview surface is hidden until the control button starts again.
		if (camera != null) {

			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode("off");
			camera.setParameters(parameters);
			// Returns to idle so the next button press starts measuring instead of stopping it.
			isFirsted = true;

			timerHandler.removeCallbacks(updateTimer);
			messageHandler.removeCallbacks(updateTimer);
			mySurfaceView.setVisibility(View.GONE);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		super.onStop();

	}

	/**
	 * Shows past readings with a relative date. The list and the current time are copied at
	 * construction, so records added later appear only once a new adapter is built.
	 */
	private class HistoryAdapter extends BaseAdapter {

		private List<HeartRecord> datas1;
		private Context context;
		private LayoutInflater inflater;
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		private Date date;

		public HistoryAdapter(Context context, List<HeartRecord> datas) {

			this.context = context;
			datas1 = new ArrayList<HeartRecord>();
			datas1.addAll(datas);
			inflater = LayoutInflater.from(this.context);
			date = new Date();
		}

		/**
		 * Counts whole days from the stored date's midnight to the adapter's creation time. Under
		 * 1 day gives "today", 1 day gives "yesterday", 365 days or more gives the full string,
		 * and anything else drops the year, as "yyyy-MM-dd" becomes "MM-dd". An unparseable date
		 * gives "".
		 */
		private String formatDate(String str) {
			try {
				Date d = sdf.parse(str);
				if ((date.getTime() - d.getTime()) / (24 * 60 * 60 * 1000) >= 1 && (date.getTime() - d.getTime()) / (24 * 60 * 60 * 1000) < 2) {
					return MainActivity.this.getResources().getString(R.string.yesterday);
				} else if ((date.getTime() - d.getTime()) / (24 * 60 * 60 * 1000) < 1) {
					return MainActivity.this.getResources().getString(R.string.today);
				} else if ((date.getTime() - d.getTime()) / (24 * 60 * 60 * 1000) >= 365) {
					return str;
				} else {
					return str.substring(5, str.length());

				}
			} catch (ParseException e) {

				e.printStackTrace();
			}
			return "";

		}

		/**
		 * Parses and formats again as HH:mm, so the shown time always has that form; an
		 * unparseable time gives "".
		 */
		private String formatTime(String str) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				Date d = sdf.parse(str);
				Log.e("tj", d.getHours() + "");
				return sdf.format(d);
			} catch (ParseException e) {

				e.printStackTrace();
			}
			return "";

		}

		@Override
		public int getCount() {
			return datas1.size();
		}

		@Override
		public Object getItem(int position) {
			return datas1.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.item_history, null);

				holder.dpm = (TextView) convertView.findViewById(R.id.resultTxt1);
				holder.tv = (TextView) convertView.findViewById(R.id.dateTxt);
				holder.create = (TextView) convertView.findViewById(R.id.timeTxt);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.dpm.setText(datas1.get(position).getValue() + "");
			holder.tv.setText(formatDate(datas1.get(position).getDate()));
			holder.create.setText(formatTime(datas1.get(position).getTime()));
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 48)));
			convertView.setLayoutParams(param);
			return convertView;

		}

		class ViewHolder {
			private TextView dpm;
			private TextView tv;
			private TextView create;

		}

	}
}
