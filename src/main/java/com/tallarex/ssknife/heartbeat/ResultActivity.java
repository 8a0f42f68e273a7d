/*
 * Shows a count passed in the "beat" intent extra as a three-digit number, next to records loaded
 * from ValueStore. onCreate loads every record and the extra, then initViews stacks a CircleView,
 * a HeartRateChart fed with up to ten record values, a PulseScaleView and the inflated result
 * layout inside rootLayout. initViews also fills the history list through the inner
 * HistoryAdapter. Tapping the data panel slides it between two positions and shows or hides the
 * chart, while the buttons lead to the main, about and home screens.
 */
package com.tallarex.ssknife.heartbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stats.agent.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultActivity extends Activity implements View.OnClickListener {

    private CircleView circleView;
    private TextView resultText;
    private TextView toastText;
    private Button mainButton, aboutButton;
    private Button homeButton;
    private PulseScaleView progressView;
    private RelativeLayout rootLayout;
    /**
     * Values of at most the first ten records, in reverse index order; filled in initViews and
     * handed to chartView.
     */
    private List<Integer> beatList;
    private HeartRateChart chartView;
    private List<HeartRecord> records;
    private LinearLayout dataLayout;
    private ValueStore recordStore;
    private ListViewForScrollView historyList;
    private int screenHeight;

    /**
     * Value of the "beat" extra, 0 when the extra is absent; shown by showCount and given to
     * progressView.
     */
    private int beatCount;

    /**
     * Requires rootLayout, records and beatList to be set, which onCreate does before calling it.
     * Children are drawn in the order they are added, so the inflated layout, added last with
     * MATCH_PARENT, sits above the circle, chart and progress views.
     */
    private void initViews() {
        circleView = new CircleView(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; its size comes from the MATCH_PARENT params given when it is
        // added to rootLayout below.
        View v = inflater.inflate(R.layout.activity_result, null);
        mainButton = (Button) v.findViewById(R.id.btn_result);
        homeButton = (Button) v.findViewById(R.id.result_home);
        aboutButton = (Button) v.findViewById(R.id.result_about);
        historyList = (ListViewForScrollView) v.findViewById(R.id.result_listview1);
        dataLayout = (LinearLayout) v.findViewById(R.id.result_datall);

        resultText = (TextView) v.findViewById(R.id.result_resultTxt);
        toastText = (TextView) v.findViewById(R.id.result_toastTxt);

        circleView.setTime(14999.999f);
        rootLayout.addView(circleView);
        chartView = new HeartRateChart(this);
        progressView = new PulseScaleView(this);

        rootLayout.addView(chartView);

        rootLayout.addView(progressView);

        // Walks from index min(size, 10) - 1 down to 0, so 15 records put records 9, 8, ... 0 into
        // beatList and 3 records put 2, 1, 0; an empty list adds nothing.
        for (int i = (records.size() > 10 ? 10 : records.size()) - 1; i >= 0; i--) {
            beatList.add(records.get(i).getValue());
        }
        HistoryAdapter ha = new HistoryAdapter(this, records);
        // With no records the list gets no adapter at all; otherwise its divider is made fully
        // transparent before the rows are set.
        if (records.size() > 0) {
            historyList.getDivider().setAlpha(0);
            historyList.setAdapter(ha);
        }

        chartView.setValues(beatList);
        progressView.setValue(beatCount);
        rootLayout.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Acts only on the finger-up event and returns false, so the touch is not consumed and the
        // click listener on dataLayout still receives it.
        dataLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dataLayout
                            .getLayoutParams();
                    // At exactly 350dp the panel moves down to 575dp and the chart appears; any
                    // other margin, including whatever the layout starts with, moves it up to
                    // 350dp and hides the chart.
                    if (params.topMargin == DensityUtil.dpToPx(ResultActivity.this, 350)) {
                        params.topMargin = DensityUtil.dpToPx(ResultActivity.this, 575);
                        chartView.setVisibility(View.VISIBLE);
                    } else {
                        params.topMargin = DensityUtil.dpToPx(ResultActivity.this, 350);
                        chartView.setVisibility(View.GONE);

                    }
                    // The changed params take effect only once they are set again, which requests
                    // a new layout.
                    dataLayout.setLayoutParams(params);
                }
                return false;
            }
        });
    }

    private void refreshCount() {
        showCount(beatCount);
    }

    /**
     * Pads to three digits: 7 becomes "007" and 42 becomes "042", while 100 and above print
     * unchanged, so 1234 stays "1234".
     */
    public void showCount(int count) {
        if (count < 10) {
            resultText.setText("00" + count);
        } else if (count >= 100) {
            resultText.setText(count + "");
        } else {
            resultText.setText("0" + count);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity. The main and home targets finish this screen after
        // starting the next one, while the about screen is stacked on top so Back returns here.
        if (v == mainButton) {
            Intent intent = new Intent(ResultActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        if (v == aboutButton) {
            Intent intent = new Intent(ResultActivity.this, TallarexAbout.class);
            startActivity(intent);
        }
        if (v == homeButton) {
            Intent intent = new Intent(ResultActivity.this, HomePage.class);
            startActivity(intent);
            finish();
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherColorHelper.sendColorBroadcast(this, 0x00000000, 0xFF000000);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_second);
        recordStore = new ValueStore(this);
        records = recordStore.queryAll();
        // A missing extra gives 0, which shows as "000".
        beatCount = getIntent().getIntExtra("beat", 0);
        beatList = new ArrayList<Integer>();

        rootLayout = (RelativeLayout) findViewById(R.id.secondrl);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;

        // initViews reads records, beatList and rootLayout, so they are set first; the listeners
        // below come after it because the buttons are looked up inside initViews.
        initViews();

        refreshCount();
        mainButton.setOnClickListener(this);
        dataLayout.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kept paired with the Analytics.onPause call in onPause for this activity.
        Analytics.onResume(ResultActivity.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPause(ResultActivity.this);
    }

    /**
     * Builds the history rows: the record value, a relative or shortened date and an HH:mm time.
     */
    private class HistoryAdapter extends BaseAdapter {

        /**
         * Captured once when the adapter is built; every date label is measured against this
         * instant, not against the time a row is drawn.
         */
        private Date now;
        private LayoutInflater mInflater;
        private List<HeartRecord> items;
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        private Context context;

        public HistoryAdapter(Context context, List<HeartRecord> list) {
            this.context = context;
            // Copies the records into its own list, so later changes to the caller's list do not
            // change the row count.
            items = new ArrayList<HeartRecord>();
            items.addAll(list);
            mInflater = LayoutInflater.from(context);
            now = new Date();
        }

        /**
         * Parses yyyy-MM-dd to local midnight and divides the elapsed milliseconds by 86,400,000
         * to get whole days. Viewed 10 hours after that midnight this gives 0 and shows today; 30
         * hours after, it gives 1 and shows yesterday. A future date also gives less than 1 and
         * shows today, and unparseable input returns an empty string.
         */
        private String formatDate(String inDate) {
            try {
                Date date = sdf.parse(inDate);
                if ((now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24) >= 1
                    && (now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24) < 2) {
                    return getResources().getString(R.string.yesterday);
                } else if ((now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24) < 1) {
                    return getResources().getString(R.string.today);

                } else if ((now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24) >= 365) {
                    // 365 days or more keeps the full year-month-day text.
                    return inDate;
                } else {
                    // Between 2 and 364 days the year and its dash are cut off, leaving the
                    // month-day part from index 5.
                    return inDate.substring(5, inDate.length());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Parsing and then formatting with HH:mm normalises the text, so "9:5" becomes "09:05" and
         * trailing seconds are dropped; bad input gives an empty string.
         */
        private String formatTime(String inTime) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            try {
                Date date = sdf2.parse(inTime);
                return sdf2.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public int getCount() {

            return items.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int pos, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // A recycled row brings its holder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_history, null);
                holder.scoreText = (TextView) convertView.findViewById(R.id.resultTxt1);
                holder.dateText = (TextView) convertView.findViewById(R.id.dateTxt);
                holder.timeText = (TextView) convertView.findViewById(R.id.timeTxt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.scoreText.setText(items.get(pos).getValue() + "");

            holder.dateText.setText(formatDate(items.get(pos).getDate()));
            holder.timeText.setText(formatTime(items.get(pos).getTime()));
            // Forces each row to 48dp high; the params are rewrapped as AbsListView.LayoutParams
            // because the children of a list view need that type.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, // 宽度
                    DensityUtil.dpToPx(context, 48));
            convertView.setLayoutParams(new AbsListView.LayoutParams(lp));
            return convertView;
        }

        class ViewHolder {
            private TextView scoreText;
            private TextView dateText;
            private TextView timeText;
        }

    }

}
