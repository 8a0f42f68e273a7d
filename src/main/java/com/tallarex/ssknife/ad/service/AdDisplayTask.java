/*
 * Picks the first displayable ad from a list on a worker thread. Then, on the UI thread, it builds
 * a RelativeLayout for that ad inside a host container, sized and filled by its placement (banner,
 * insert_screen or open_screen) and its content type, and adds a close or skip button. selectAd
 * sets currentAd, which every later step reads, and returns an AdContent of urls that showResult
 * passes to buildAdView and the three layoutContent methods. A touch listener stores finger
 * coordinates, which the click listener writes into tracking urls before it pings them and runs
 * the ad's action: a download service, a deeplink, a mini program launch or a web open. Results go
 * to the AdLoader as messages with what 5 and an arg1 marking the event, and releaseAds stops the
 * timers and the web view.
 */
package com.tallarex.ssknife.ad.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tallarex.ssknife.ad.data.AdContent;
import com.tallarex.ssknife.ad.data.AdDomain;
import com.tallarex.ssknife.ad.data.AdItem;
import com.tallarex.ssknife.ad.data.DeviceInfo;
import com.tallarex.ssknife.ad.data.PositionData;
import com.tallarex.ssknife.ad.util.AdLog;
import com.tallarex.ssknife.ad.util.DisplayUtil;
import com.tallarex.ssknife.ad.util.HttpUtil;
import com.tallarex.ssknife.ad.view.ExpandWebView;
import com.tallarex.ssknife.heartbeat.MyApplicatioin;
import com.tallarex.ssknife.heartbeat.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This is a raw AsyncTask, so its parameters and result are plain Objects. The two overrides cast
 * them to String[] and AdContent, so the array given to execute must itself be a String array.
 */
public class AdDisplayTask extends AsyncTask {
	
	/**
	 * Receives every outcome message and is wrapped in a Messenger for DownloadService, so it is
	 * an android.os.Handler.
	 */
	AdLoader handler;
	/**
	 * Context for every view, Glide load, service start and activity start below.
	 */
	Activity activity;
	/**
	 * Host the ad layout is added to; its measured width and height drive the sizing in
	 * buildAdView.
	 */
	ViewGroup container;
	/**
	 * Read only for banner and insert_screen placements; open_screen ads always get the skip
	 * button.
	 */
	Boolean showCloseButton;
	/**
	 * Read only for insert_screen, where it makes the ad fill the host and moves the close button
	 * onto the host.
	 */
	Boolean fullScreen;
    /**
     * Scanned in list order by selectAd; the first acceptable ad wins.
     */
    List<AdItem> ads;
    /**
     * Set by selectAd on the worker thread and read by every UI-thread method afterwards. It stays
     * null when no ad is accepted, and then buildAdView is never reached.
     */
    AdItem currentAd=null;
    /**
     * Root of the ad's views and the holder of the click and touch listeners; its children return
     * false from onTouchEvent so taps reach it.
     */
    RelativeLayout adContainer;
    /**
     * Non-null only when a layout method took its web branch; then showResult sends no arg1 10
     * message and buildAdView adds no close button.
     */
    ExpandWebView hybridView;
    /**
     * Height-to-width ratio sent as msg.obj with arg1 10; it stays 0 unless a sizing branch in
     * buildAdView sets it.
     */
    float aspectRatio=0;
    /**
     * Five second countdown ticking each second; only addCloseButton starts it, and only for
     * open_screen ads.
     */
    SkipCountdown skipTimer;
    /**
     * Two second impression timer made in buildAdView; it is null again once it has finished.
     */
    CountDownTimer closeTimer;
    /**
     * Set by the first "download" click, or when a click-type-3 report starts its download, so
     * repeated taps do not start a second DownloadService. Only resetDownloading clears it.
     */
    Boolean downloading=false;
    /**
     * Kept in step by adContainer's attach and detach callbacks; the impression timer pings only
     * while it is true.
     */
    Boolean attached=false;

	/**
	 * Only stores references and creates the skip timer; nothing is shown until execute runs.
	 */
	public AdDisplayTask(Activity activity, ViewGroup container,List<AdItem> ads,Boolean showCloseButton,Boolean fullScreen,AdLoader handler) {
		this.activity = activity;
		this.container = container;
        this.showCloseButton = showCloseButton;
        this.fullScreen= fullScreen;
        this.handler=handler;
        this.ads = ads;
        skipTimer = new SkipCountdown(5000,1000);
    }
	
	/**
	 * Runs on a worker thread, so this path only reads the ad list and sets currentAd, and builds
	 * no views.
	 */
	@Override
	protected Object doInBackground(Object[] paramsObjects) {
		String[] params = (String[])paramsObjects;
		return selectAd(params);
	}
	
	/**
	 * Runs on the UI thread; a null result means no ad passed selectAd.
	 */
	@Override
	protected void onPostExecute(Object paramsObjects) {
		AdContent result = (AdContent)paramsObjects;
		showResult(result);
	}


    /**
     * Sizes adContainer from the host, the window and the ad's ratio, fills it by placement,
     * attaches it, adds the close button and starts the impression timer. It reads currentAd
     * throughout, so it is only called with a non-null result.
     */
    private void buildAdView(AdContent ad) {
        Boolean pointToAdjust=false;
        AdLog.debug("para time:"+ currentAd.getDelaySeconds()*1000L+"/"+System.currentTimeMillis());
        // Anonymous subclass only to keep the attached flag in step with the window.
        adContainer = new RelativeLayout(activity){
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                attached=true;
                AdLog.debug("on isAttach:"+System.currentTimeMillis());
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                attached=false;
                AdLog.debug("de isAttach:"+System.currentTimeMillis());
            }
        };
        // Runs after the touch listener has stored the up coordinates for the same tap, because
        // that listener returns false and the click is raised after ACTION_UP.
        adContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                    // Only ads whose source is OneMob get position data and the click-type-3 path.
                    if (currentAd.getSource().equals("OneMob")) {

                        // Appends the raw screen coordinates of the last press and release, as
                        // JSON from buildPositionJson, to the click url under the s parameter, and
                        // stores the result back on the ad.
                        if (currentAd.isPositionJsonEnabled()) {
                            //将封装好的对象转换为json格式
                            currentAd.setClickUrl(currentAd.getClickUrl()+"&s="+buildPositionJson());
                        }
                        if (currentAd.isPositionMacroEnabled()) {
                            // replace the position macros in every tracking url
                            currentAd.setClickUrl(replacePositionTokens(currentAd.getClickUrl()));
                            // Each list is rebuilt and set back on the ad, so the ping loop and
                            // the DownloadService domain below read the filled urls.
                            List<String> databack = new ArrayList();
                            for (int i=0;i<currentAd.getClickMonitorUrls().size();i++){
                                databack.add(replacePositionTokens(currentAd.getClickMonitorUrls().get(i)));
                            }
                            currentAd.setClickMonitorUrls(databack);

                            List<String> dataDL = new ArrayList();
                            for (int i=0;i<currentAd.getDownloadTrackUrls().size();i++){
                                dataDL.add(replacePositionTokens(currentAd.getDownloadTrackUrls().get(i)));
                            }
                            currentAd.setDownloadTrackUrls(dataDL);

                            List<String> dataIS = new ArrayList();
                            for (int i=0;i<currentAd.getInstallStartTrackUrls().size();i++){
                                dataIS.add(replacePositionTokens(currentAd.getInstallStartTrackUrls().get(i)));
                            }
                            currentAd.setInstallStartTrackUrls(dataIS);

                            List<String> dataIF = new ArrayList();
                            for (int i=0;i<currentAd.getInstallFinishTrackUrls().size();i++){
                                dataIF.add(replacePositionTokens(currentAd.getInstallFinishTrackUrls().get(i)));
                            }
                            currentAd.setInstallFinishTrackUrls(dataIF);

                            List<String> dataMonitor = new ArrayList();
                            for (int i=0;i<currentAd.getMonitorUrls().size();i++){
                                dataMonitor.add(replacePositionTokens(currentAd.getMonitorUrls().get(i)));
                            }
                            currentAd.setMonitorUrls(dataMonitor);
                        }

                        // Click type 3 hands the click url to reportClickAsync, which starts the
                        // download itself. It sends arg2 0 and skips both the click-monitor pings
                        // and the action handling below. A tap while that download runs does
                        // nothing.
                        if (3==currentAd.getClickType()){
                            if(downloading){
                                return;
                            }
                            reportClickAsync(currentAd.getClickUrl());
                            Message message = Message.obtain();
                            message.what = 5;
                            message.arg1 = 11;
                            message.arg2 = 0;
                            handler.sendMessage(message);
                            return;
                        }else{
                            // Other click types ping each click-monitor url here and then go on to
                            // the action handling.
                            for(int i=0;i<currentAd.getClickMonitorUrls().size();i++){
                                HttpUtil.pingUrl(currentAd.getClickMonitorUrls().get(i));
                            }
                        }

                    }else{
                        // Ads from other sources skip both position steps and only ping the click
                        // monitors before the action handling.
                        for(int i=0;i<currentAd.getClickMonitorUrls().size();i++){
                            HttpUtil.pingUrl(currentAd.getClickMonitorUrls().get(i));
                        }
                    }

                    // Becomes arg2 of the click message: 14 for download, 17 for an opened
                    // deeplink, 16 for web or a failed deeplink, 18 for a mini program. Each
                    // branch below sets it.
                    int actionCode = 0;
                    if(currentAd.getAction().equals("download")){
                        // A second tap while a download runs returns before any message is sent,
                        // though the monitor pings above have already gone out.
                        if(downloading){
                            AdLog.debug("taskDownloading already " + downloading);
                            return;
                        }
                        downloading=true;
                        actionCode = 14;
                        // Carries the tracking lists and app details to DownloadService as a
                        // Serializable extra; here the click url itself is the download url.
                        AdDomain domain = new AdDomain();
                        domain.setMonitorUrls(currentAd.getMonitorUrls());
                        domain.setDownloadTrackUrls(currentAd.getDownloadTrackUrls());
                        domain.setInstallStartTrackUrls(currentAd.getInstallStartTrackUrls());
                        domain.setInstallFinishTrackUrls(currentAd.getInstallFinishTrackUrls());
                        domain.setAppName(currentAd.getAppName());
                        domain.setPackageName(currentAd.getPackageName());
                        domain.setDownloadUrl(currentAd.getClickUrl());
                        domain.setFileSize(currentAd.getFileSize());
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.putExtra("key", "ok");
                        // Lets the service send its own messages back to the same handler.
                        intent.putExtra("messenger", new Messenger(handler));
                        Bundle bdname = new Bundle();
                        bdname.putSerializable("ad_domain", domain);
                        intent.putExtras(bdname);
                        activity.startService(intent);

                    }else{
                        if(currentAd.getAction().equals("deeplink")){
                            // Stops the open-screen skip countdown so its finish message does not
                            // follow the click; the download branch leaves the countdown running.
                            if (!skipTimer.finished)  skipTimer.cancel();
                            MyApplicatioin.getKnifeInstance().setAdClicked(true);
                            actionCode = 17;
                            try{
                                // Parses an intent-scheme uri. Clearing component and selector and
                                // adding the browsable category means it resolves only to
                                // activities that accept browsable links, not to a target named in
                                // the uri.
                                Intent it = Intent.parseUri(currentAd.getDeeplink(), Intent.URI_INTENT_SCHEME);
                                it.addCategory(Intent.CATEGORY_BROWSABLE);
                                it.setComponent(null);
                                it.setSelector(null);
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(it);
                            }catch(Exception e){
                                // A parse failure, or no activity to start, turns the action into
                                // 16, which attaches the click url to the message.
                                actionCode = 16;
                            }
                        }else{

                            // Any action other than download, deeplink and web is treated as a
                            // mini program launch.
                            if(!currentAd.getAction().equals("web")){
                                if (!skipTimer.finished)  skipTimer.cancel();
                                MyApplicatioin.getKnifeInstance().setAdClicked(true);
                                actionCode = 18;
                                IWXAPI api = WXAPIFactory.createWXAPI(activity,"YOUR_WECHAT_APP_ID");
                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                // the click url holds "userName&&path"
                                String wx_content = currentAd.getClickUrl();
                                // The split is at the first "&&": "abc&&p/q?x=1" gives userName
                                // "abc" and path "p/q?x=1". With no "&&", the whole url is the
                                // userName and the path is empty.
                                if (!wx_content.contains("&&")) wx_content += "&&";
                                String userName = wx_content.substring(0, wx_content.indexOf("&&"));
                                String wx_content_after= wx_content.substring(userName.length()+"&&".length(),wx_content.length());

                                req.userName = userName;
                                req.path = wx_content_after;
                                req.miniprogramType = 0;
                                // Hands the request to WeChat through its SDK; the returned value
                                // is not read, so arg2 is 18 whether or not the launch succeeded.
                                api.sendReq(req);
                            }else{
                                // Web only marks the click and stops the countdown; the url
                                // reaches the handler in the bundle below.
                                if (!skipTimer.finished)  skipTimer.cancel();
                                MyApplicatioin.getKnifeInstance().setAdClicked(true);
                                actionCode = 16;
                            }

                        }
                    }
                    Message message = Message.obtain();
                    message.what = 5;
                    message.arg1 = 11;
                    message.arg2 = actionCode;
                    // Only code 16 carries the url, in a bundle under the key url.
                    if (actionCode == 16){
                        Bundle b = new Bundle();
                        b.putString("url", currentAd.getClickUrl());
                        message.setData(b);
                    }
                    handler.sendMessage(message);

            }
        });

        // Records each event in view space (getX) and screen space (getRawX). Returning false lets
        // the same events go on to the view's own handling, which raises the click.
        adContainer.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                AdLog.debug("layout:+onTouch");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downX = event.getX();
                        downY = event.getY();

                        AdLog.debug("layout:+onTouch-"+"起始位置："+"("+downX+","+downY+";"+downRawX+","+downRawY);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        curX = event.getX();
                        curY = event.getY();
                        AdLog.debug("layout:+onTouch-"+"实时位置："+curX+","+curY);
                        break;

                    case MotionEvent.ACTION_UP:
                        upRawX = event.getRawX();
                        upRawY = event.getRawY();
                        upX = event.getX();
                        upY = event.getY();
                        AdLog.info("layout:+onTouch-"+"结束位置："+"("+upX+","+upY+";"+upRawX+","+upRawY+")");
                        break;
                }

                return false;
            }
        });

    // Starts as usable screen height over width, for example 2160 usable by 1080 wide gives 2; the
    // placement code below scales or replaces it.
    float aspectRatio_temp=(DisplayUtil.getScreenHeight(activity)-DeviceInfo.getStatusBarHeight(activity))/DisplayUtil.getScreenWidth(activity);
    AdLog.debug("SCREEN INFOS:" + "NBH:" + DeviceInfo.getNavigationBarHeight(activity)+
                "/SH:" + DeviceInfo.getStatusBarHeight(activity) +
                "/FSSZ:" + DeviceInfo.getFullScreenSize(activity) +
                "/NVSSZ:"+DeviceInfo.getVisibleScreenSize(activity)
);
        AdLog.debug("para0:"+aspectRatio_temp);

        // Every size case below either builds params or sets pointToAdjust, and each placement
        // builds params when pointToAdjust is set, so params is filled before it is used.
        RelativeLayout.LayoutParams params =null;
        int containerHeight=0;
        int containerWidth=0;
        // Layout size
        WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
        AdLog.debug("tttt:wl_WH-"+wl.width+":"+wl.height);
        // The host's current size; a dimension not yet laid out reads 0, which picks one of the
        // four cases below.
        containerHeight =container.getHeight();
        containerWidth = container.getWidth();
        AdLog.debug("tttt:P_WH-"+containerWidth+":"+containerHeight);

        // Both dimensions known: the ad fills the host.
        if (containerHeight>0&&containerWidth>0) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }else  if ((containerHeight==0)&&(containerWidth>0)){

            // Only width known: height follows the ad ratio, for example 1080 at 0.6 gives 648. A
            // banner with ratio 0.5 or more is capped at a quarter of the width, 270. A ratio of 0
            // leaves the size to the placement step.
            if (currentAd.getAspectRatio()==0) {
                pointToAdjust=true;
                containerHeight=0;
            }else {
                containerHeight=(int)(containerWidth*currentAd.getAspectRatio());
                if (currentAd.getPlacement().equals("banner")&&currentAd.getAspectRatio()>=0.5){
                    containerHeight=containerWidth/4;
                }
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
                aspectRatio=(float)currentAd.getAspectRatio();
            }
        }else if (containerHeight>0&&containerWidth==0)
        {
            // Only height known: width is height over ratio, for example 300 at 0.25 gives 1200.
            // With ratio 0 the ad fills the host and containerWidth stays 0.
            if (currentAd.getAspectRatio()!=0) {
                containerWidth =(int)(containerHeight/currentAd.getAspectRatio());
                params=new  RelativeLayout.LayoutParams((int)(containerHeight/currentAd.getAspectRatio()), ViewGroup.LayoutParams.MATCH_PARENT);
                aspectRatio=(float)currentAd.getAspectRatio();
            }else{
                params=new  RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                containerWidth =0;
            }
        }else{
            // Neither known: falls back to the window width when it is a pixel count. MATCH_PARENT
            // and WRAP_CONTENT are negative, so those go to pointToAdjust with both sizes 0.
            if (wl.width>0) {
                containerWidth = wl.width;
                if (currentAd.getAspectRatio()!=0) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(wl.width*currentAd.getAspectRatio()));
                    containerHeight = (int) (wl.width * currentAd.getAspectRatio());
                    aspectRatio = (float) currentAd.getAspectRatio();
                }else{
                    pointToAdjust=true;
                    containerHeight=0;
                }

            }else{
                pointToAdjust=true;
                containerHeight=0;
                containerWidth=0;
            }
        }
        AdLog.debug("tttt:C_WH-"+containerWidth+":"+containerHeight);
		
		// On screens taller than 4:3 the banner ratio shrinks: a ratio of 2 becomes 1 when the ad
		// has an image or icon, and 0.3 when it has neither.
		if(currentAd.getPlacement().equals("banner")){
            if (aspectRatio_temp>1.33f){
                if (ad.imageUrl.isEmpty() && ad.iconUrl.isEmpty()){
                    aspectRatio_temp=aspectRatio_temp*0.15f;
                }else{
                    aspectRatio_temp=aspectRatio_temp*0.5f;
                }
            }

			// The ad's own ratio replaces the screen-based one when set, and a ratio of 0.5 or
			// more again caps the height at a quarter of the width. With no width the display
			// width is used, for example 1080 at 0.15 gives 162.
			if(pointToAdjust){

                if (currentAd.getAspectRatio()!=0){
                    aspectRatio_temp=(float)currentAd.getAspectRatio();
                }

                if (containerWidth>0) {
                    containerHeight = (int)(containerWidth * aspectRatio_temp);
                    if (currentAd.getAspectRatio()>=0.5) {
                        containerHeight = containerWidth / 4;
                    }
                }else {
                    containerWidth = DisplayUtil.getDisplayWidth(activity);
                    containerHeight = (int) (DisplayUtil.getDisplayWidth(activity) * aspectRatio_temp);
                    if (currentAd.getAspectRatio()>=0.5) {
                        containerHeight = containerWidth / 4;
                    }
                }
                    aspectRatio=aspectRatio_temp;
                    params = new RelativeLayout.LayoutParams(containerWidth,containerHeight);
            }
            AdLog.info("tttt:B containerHeight-" + containerHeight);
            adContainer.setLayoutParams(params);
			adContainer.setBackgroundColor(0xffdfdcdd);
			// When containerHeight is still 0, display width times the ratio is used as the height
			// the inner views are laid out from.
			layoutContent(ad,containerHeight==0?(int)(DisplayUtil.getDisplayWidth(activity)*aspectRatio_temp):containerHeight);

		}else if(currentAd.getPlacement().equals("insert_screen")){

            // With a known width and ad ratio the height follows the ratio. Otherwise the ad takes
            // 87.5% of the display width (945 of 1080), and its height is that width times the
            // ratio or, with ratio 0, half the display height.
            if(pointToAdjust){

                if (currentAd.getAspectRatio()!=0){
                    aspectRatio_temp=(float)currentAd.getAspectRatio();
                }

                if (containerWidth>0&&(currentAd.getAspectRatio()!=0)) {

                        containerHeight= (int)(containerWidth*aspectRatio_temp);

                    }else{
                    containerWidth=(int) (DisplayUtil.getDisplayWidth(activity)*0.875f);
                    if ((currentAd.getAspectRatio()!=0)) {
                        containerHeight = (int) (containerWidth * currentAd.getAspectRatio());
                    }else {
                        containerHeight= (int)(DisplayUtil.getDisplayHeight(activity) * 6f/12f);
                    }
                }
                aspectRatio=aspectRatio_temp;
                params = new RelativeLayout.LayoutParams(containerWidth,containerHeight);
            }
            AdLog.info("tttt:I containerHeight-" + containerHeight);
            // Centred in the host. With fullScreen the container instead fills the host, and only
            // containerHeight carries the computed size into the inner layout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            if (fullScreen) {
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                adContainer.setLayoutParams(params2);
            }else {
                adContainer.setLayoutParams(params);
            }
			adContainer.setBackgroundColor(0xffdfdcdd);
			// A containerHeight of 0 falls back to half the screen height times the ratio.
			layoutContentAlt(ad,containerHeight==0?(int)(DisplayUtil.getScreenHeight(activity)*aspectRatio_temp*0.5):containerHeight);

		}else if(currentAd.getPlacement().equals("open_screen")){

            // Open-screen ads fill the host when resized; the inner layout always works from half
            // the screen height, not from the container.
            if(pointToAdjust){

                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            adContainer.setLayoutParams(params);
			adContainer.setBackgroundColor(0xffdfdcdd);
			layoutContentLarge(ad,(int)(DisplayUtil.getScreenHeight(activity)*0.5));
		}
		// Adding to a host that is on screen fires onAttachedToWindow, which sets the flag the
		// impression timer checks.
		container.addView(adContainer);
        // Web-view ads get no close button from this class.
        if(hybridView==null){
            addCloseButton(ad.closeImageUrl,containerWidth);
        }
        // report the impression urls if the ad is still attached after two seconds
        closeTimer = new CountDownTimer(2000, 2000){
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {

                // Also reached directly from the close button, so closing before two seconds still
                // pings the impressions if the view is attached.
                if(attached){
                    for(int i=0;i<currentAd.getImpressionUrls().size();i++){
                        HttpUtil.pingUrl(currentAd.getImpressionUrls().get(i));
                    }
                }
                // Cleared so a close tap after the timer has ended does not ping them again.
                closeTimer=null;

            }
        };
        closeTimer.start();
	}

    // 点击坐标封装为json
    private String buildPositionJson() {

        //封装点击坐标
        PositionData positionData = new PositionData();
        // Fields a to d take press x, press y, release x and release y in screen pixels as
        // strings; Gson then turns the object into a JSON string.
        positionData.a = String.valueOf(downRawX);
        positionData.b = String.valueOf(downRawY);
        positionData.c = String.valueOf(upRawX);
        positionData.d = String.valueOf(upRawY);

        //将封装好的对象转换为json格式
        String s=new  Gson().toJson(positionData);
        AdLog.info("Position check Status: "+s);
        return s;

    }

    // Check before show ad
    protected AdContent selectAd(String... idArr) {

		// Scans the ads in order and returns a fresh AdContent for the first one accepted, leaving
		// currentAd pointing at it; it returns null when none is accepted.
		int size = ads.size();
        AdLog.info("total size:"+size);
        AdContent adContent = new AdContent();
		for (int i = 0; i < size; i++){
			currentAd = ads.get(i);
            // Only display mode 2 copies the content, close-image and icon urls into AdContent; a
            // close image url of the literal text null is ignored. Other modes leave those fields
            // at AdContent's defaults.
            if (currentAd.getDisplayMode()==2){
                if (!TextUtils.isEmpty(currentAd.getContentUrl())){
                    adContent.imageUrl=currentAd.getContentUrl();
                }
                if (!TextUtils.isEmpty(currentAd.getCloseImageUrl())&&!currentAd.getCloseImageUrl().equals("null")){
                    adContent.closeImageUrl=currentAd.getCloseImageUrl();
                }
                if (!TextUtils.isEmpty(currentAd.getIconUrl())){
                    adContent.iconUrl=currentAd.getIconUrl();
                }
            }
            // An ad is accepted if it is an image with a url, a text ad with a title, html or
            // hybrid, or any ad with a title or description. For example, a mode 1 image ad with
            // neither title nor description is skipped, and a following text ad with a title is
            // returned.
            if((currentAd.getContentType().equals("image")&&(!adContent.imageUrl.isEmpty()))
                ||(currentAd.getContentType().equals("text")&&!currentAd.getTitle().equals(""))
                ||currentAd.getContentType().equals("html")){
                return adContent;
            }
            else {
                if (currentAd.getContentType().equals("hybrid")){
                    return adContent;
                } else if(!TextUtils.isEmpty(currentAd.getTitle())){
                        return adContent;
                    }else if (!TextUtils.isEmpty(currentAd.getDescription())){
                    return adContent;
                }
            }
            // Cleared so a rejected ad is never left behind as the current one, nor its urls.
            currentAd=null;
            adContent = new AdContent();
		}
		return null;
	}

    //Check after clicked for position info
    public String replacePositionTokens(String value) {
        // Swaps the four macro tokens for the view-relative press and release coordinates as float
        // text, so a press at x 12.5 puts 12.5 where the press-x token was. A url without the
        // tokens comes back unchanged.
        String clickLink =value
                .replace("SZST_DX", String.valueOf(downX))
                .replace("SZST_DY", String.valueOf(downY))
                .replace("SZST_UX", String.valueOf(upX))
                .replace("SZST_UY", String.valueOf(upY));

        AdLog.info("Position check Status: "+clickLink);
        return clickLink;
    }

    public void resetDownloading(){
        // Clears the guard so the next download click, or the next click-type-3 report, can start
        // another download.
        downloading =false;
    }

	/**
	 * On success it sends arg1 10 with aspectRatio boxed as obj, unless a web view was built. With
	 * no ad it sends arg1 4 instead.
	 */
	protected void showResult(AdContent ad) {
        Message msg=null;
        if (null != ad) {
            buildAdView(ad);
            AdLog.debug("tttt:TYPESHOW-"+currentAd.getPlacement());
            if (hybridView != null)
            {
                return;
            } else {
                msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 10;
                msg.obj = aspectRatio;
            }
        } else {
            msg = Message.obtain();
            msg.what = 5;
            msg.arg1 = 4;
        }
        handler.sendMessage(msg);
    }

	/**
	 * Banner content. The literal ids 100, 111 and 121 let RelativeLayout rules put the title
	 * right of the image and the description below the title, and the lint suppression covers
	 * those raw ids. Each child returns false from onTouchEvent so taps fall through to
	 * adContainer.
	 */
	@SuppressLint("ResourceType")
	public void layoutContent(AdContent ad,int containerHeight){
		ImageView ivA = new ImageView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvA = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvB = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        RelativeLayout.LayoutParams params=null;
        if(currentAd.getContentType().equals("text")){//AD_TYPE_TEXT
            // The image is a left strip as wide as the container is high, for example 162 for a
            // 162 high banner; title and description sit right of it.
            if (!ad.imageUrl.isEmpty()) {

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(containerHeight, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                params1.leftMargin =20;
                params1.bottomMargin =4;
                params1.topMargin =4;
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivA.setId(100);
                adContainer.addView(ivA, params1);
            }
                if (!TextUtils.isEmpty(currentAd.getTitle())) {
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The title sits a quarter of the height down, for example 40 for 162.
                    params2.topMargin = containerHeight/4;
                    params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params2.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
                    if (!ad.imageUrl.isEmpty()) {
                        params2.addRule(RelativeLayout.RIGHT_OF, 100);
                    }

                    tvA.setText(currentAd.getTitle());
                    tvA.setTextSize(14);
                    tvA.setTextColor(0xff0000ff);
                    tvA.setId(111);
                    tvA.setGravity(Gravity.CENTER);
                    adContainer.addView(tvA, params2);
                }
                // Without a description the method returns before tvB is added. With one, tvB goes
                // below the title, or a quarter down when there is no title.
                if (!TextUtils.isEmpty(currentAd.getDescription())) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                    if (!TextUtils.isEmpty(currentAd.getTitle())) {
                        params.addRule(RelativeLayout.BELOW, 111);
                    } else {
                        params.topMargin = containerHeight/4;
                    }
                    if (!ad.imageUrl.isEmpty()){
                        params.addRule(RelativeLayout.RIGHT_OF, 100);
                    }
                }
                else {
                    return;
                }

        }else if(currentAd.getContentType().equals("image")){//AD_TYPE_IMAGE
            if(!ad.imageUrl.isEmpty()) {
                // An image width from the ad sets the view size together with the ad's image
                // height; otherwise the image fills the container.
                if (currentAd.getImageWidth()>0){
                    params=new RelativeLayout.LayoutParams(currentAd.getImageWidth(), currentAd.getImageHeight());
                }else {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    // 告诉Glide你想要自己占位图而不是默认占位图。
                    Glide.with(activity.getApplicationContext()).load(ad.imageUrl).placeholder(R.drawable.pplets).centerCrop().into(ivA);
                ivA.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivA.setId(100);
                adContainer.addView(ivA, params);
                return;

            }
            else
            {
                // With no image url nothing is added, and the container shows only its background
                // colour.
                return;
            }
        }
        else if(currentAd.getContentType().equals("hybrid")){
            // Uses the same left image as text ads, but the title and description use an eighth of
            // the height as margin (20 for 162) and are always added.
            if (!ad.imageUrl.isEmpty()) {

                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(containerHeight, ViewGroup.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                params1.leftMargin =20;
                params1.bottomMargin =4;
                params1.topMargin =4;
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setId(100);
                adContainer.addView(ivA, params1);
            }

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params2.topMargin = containerHeight/8;
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            if (!ad.imageUrl.isEmpty()) {
                params2.addRule(RelativeLayout.RIGHT_OF, 100);
            }

            tvA.setText(currentAd.getTitle());
            tvA.setTextSize(14);
            tvA.setTextColor(0xff0000ff);
            tvA.setId(111);
            tvA.setGravity(Gravity.CENTER);
            adContainer.addView(tvA, params2);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            params.addRule(RelativeLayout.BELOW, 111);
            params.topMargin = containerHeight/8;
            if (!ad.imageUrl.isEmpty()){
                params.addRule(RelativeLayout.RIGHT_OF, 100);
            }

        }
            else{
                // Any other content type becomes a web view over a transparent container. Setting
                // hybridView makes showResult skip its success message and buildAdView skip the
                // close button.
                adContainer.setBackgroundColor(0);
                hybridView = new ExpandWebView(activity,adContainer, currentAd.getContentUrl(),handler);
                return;
            }

		// Text & Content
		tvB.setText(currentAd.getDescription());
		// Reached by text ads with a description and by hybrid ads; params was set in the branch
		// that led here.
		tvB.setTextSize(12);
		tvB.setTextColor(0xff000000);
		tvB.setId(121);
        tvB.setGravity(Gravity.CENTER);
		adContainer.addView(tvB, params);
	}

    /**
     * Open screen gets a text Button as its skip control, twice as wide as a sixth of the screen
     * width, so 336 by 168 on 1080. Other placements get an ImageView a third that size, 56 px,
     * and only when showCloseButton is true.
     */
    public void addCloseButton(String adCloseImageUrl, int containerWidth){
        View closeButton;
        int closeSize;
        int closeWidth;
        if (currentAd.getPlacement().equals("open_screen")) {
            closeSize = (int)(DisplayUtil.getScreenWidth(activity)/6.4f);
            closeWidth=closeSize*2;
            closeButton = new Button(activity);
            closeButton.setBackgroundResource(0);
            ((Button) closeButton).setText("");
        } else {
            AdLog.info("tttt extraCloseFlag:"+showCloseButton);
            if (!showCloseButton) {
                return;
            }
                closeSize = (int)(DisplayUtil.getScreenWidth(activity)/6.4f/3);
                closeButton = new ImageView(activity);
                // Loads the ad's own close image when given, otherwise the bundled close_new.png
                // asset read through the class loader.
                if (!adCloseImageUrl.isEmpty()) {
                    Glide.with(activity.getApplicationContext()).load(adCloseImageUrl).into((ImageView) closeButton);
                } else {
                    InputStream is = this.getClass().getResourceAsStream("/assets/close_new.png");
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    try { is.close(); } catch (Exception e) { }
                    ((ImageView) closeButton).setImageBitmap(bm);
                    ((ImageView) closeButton).setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                closeWidth=closeSize;

        }
        closeButton.setClickable(true);
        // Ends the impression timer by hand, so impressions are pinged now if the ad is still
        // attached. It then ends a running skip countdown, which sends arg1 12 before this sends
        // 13.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("111","closeButton11111");
                if(closeTimer!=null) {
                    closeTimer.cancel();
                    closeTimer.onFinish();
                }
                if (!skipTimer.finished) {
                    skipTimer.cancel();
                    skipTimer.onFinish();
                }
                final Message msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 13;
                handler.sendMessage(msg);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeWidth, closeSize);

        int parentWidth;
        //意外容器宽度0
        AdLog.info("tttt getWidth0:"+container.getWidth()+":"+adContainer.getWidth());
        // When the host has no width yet, the screen width is used to place the open-screen
        // button.
        if (container.getWidth() > 0) {
            parentWidth = container.getWidth();
        }else{
            parentWidth = (int)DisplayUtil.getScreenWidth(activity);
        }

        // Banner: the button sits at the right edge, vertically centred.
        if (currentAd.getPlacement().equals("banner")) {

            params.rightMargin = 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

        } else if (currentAd.getPlacement().equals("insert_screen")) {

            params.rightMargin = 2;
            params.topMargin = 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Full-screen interstitials put the button on the host, drawn over the ad, and return
            // before the skip timer code, which only open screen uses.
            if (fullScreen) {
                params.rightMargin = 10;
                params.topMargin = 10;
                container.addView(closeButton, params);
                return;
            }
        }else if (currentAd.getPlacement().equals("open_screen")){
            // Places the button from the left edge, e.g. 1080 − 336 − 2 = 742.
            params.leftMargin = parentWidth - closeWidth - 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        adContainer.addView(closeButton, params);
        // Only the open-screen Button drives the countdown text. finished is cleared first so that
        // close and release know to cancel the timer.
        if (currentAd.getPlacement().equals("open_screen")){
            skipTimer.setCloseView(closeButton);
            skipTimer.finished=false;
            skipTimer.start();
        }
    }

    /**
     * Same placement and click behaviour as addCloseButton, but always uses the bundled close
     * image and takes neither a url nor a width.
     */
    public void addCloseButtonDefault(){
        View closeButton;
        int closeSize;
        int closeWidth;
        if (currentAd.getPlacement().equals("open_screen")) {
            closeSize = (int)(DisplayUtil.getScreenWidth(activity)/6.4f);
            closeWidth=closeSize*2;
            closeButton = new Button(activity);
            closeButton.setBackgroundResource(0);
            ((Button) closeButton).setText("");
        } else {
            AdLog.info("tttt extraCloseFlag:"+showCloseButton);
            if (!showCloseButton) {
                return;
            }
            closeWidth = (int)(DisplayUtil.getScreenWidth(activity)/6.4f/3);
            closeButton = new ImageView(activity);

            InputStream is = this.getClass().getResourceAsStream("/assets/close_new.png");
            Bitmap bm = BitmapFactory.decodeStream(is);
            try { is.close(); } catch (Exception e) { }
            ((ImageView) closeButton).setImageBitmap(bm);
            ((ImageView) closeButton).setScaleType(ImageView.ScaleType.CENTER_CROP);
            closeSize=closeWidth;

        }
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("111","closeButton");
                if(closeTimer!=null) {
                    closeTimer.cancel();
                    closeTimer.onFinish();
                }
                if (!skipTimer.finished) {
                    skipTimer.cancel();
                    skipTimer.onFinish();
                }
                final Message msg = Message.obtain();
                msg.what = 5;
                msg.arg1 = 13;
                handler.sendMessage(msg);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeWidth, closeSize);

        int containerWidth;
        //意外容器宽度0
        AdLog.info("tttt getWidth0:"+container.getWidth()+":"+adContainer.getWidth());
        if (container.getWidth() > 0) {
            containerWidth = container.getWidth();
        }else{
            containerWidth = (int)DisplayUtil.getScreenWidth(activity);
        }

        if (currentAd.getPlacement().equals("banner")) {

            params.rightMargin = 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

        } else if (currentAd.getPlacement().equals("insert_screen")) {

            params.rightMargin = 2;
            params.topMargin = 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (fullScreen) {
                params.rightMargin = 10;
                params.topMargin = 10;
                container.addView(closeButton, params);
                return;
            }
        }else if (currentAd.getPlacement().equals("open_screen")){
            // The open-screen button is placed from the left edge, as in addCloseButton.
            params.leftMargin = containerWidth - closeWidth - 2;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        adContainer.addView(closeButton, params);
        if (currentAd.getPlacement().equals("open_screen")){
            skipTimer.setCloseView(closeButton);
            skipTimer.finished=false;
            skipTimer.start();
        }
    }
	
    /**
     * Written by the touch listener: down and up are view-space values for the url tokens, the raw
     * values are screen space for the JSON, and cur is updated on each move.
     */
    float downX , downY;
    float curX , curY;
    float upX , upY;
    float downRawX,downRawY,upRawX,upRawY;

	/**
	 * Interstitial content laid out from containerHeight: a top image strip a third of it high and
	 * text margins of a sixth, so 333 and 166 for 1000. Image ads fill the container; hybrid ads
	 * centre the image and pin the texts a sixteenth from top and bottom.
	 */
	@SuppressLint("ResourceType")
	public void layoutContentAlt(AdContent ad,int containerHeight){
        ImageView ivA = new ImageView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvA = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvB = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        RelativeLayout.LayoutParams params=null;
        if(currentAd.getContentType().equals("text")){
            if (!ad.imageUrl.isEmpty()) {

                // The image strip runs across the top at containerHeight/3.
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight / 3);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setScaleType(ImageView.ScaleType.FIT_XY);
                ivA.setId(100);
                adContainer.addView(ivA, params);
            }
            // The title goes below the image when there is one, otherwise a sixth from the top;
            // the description goes a sixth below the title.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = containerHeight / 6;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.topMargin = containerHeight / 6;
            if (!ad.imageUrl.isEmpty()) {
                params.topMargin = containerHeight / 6;
                params2.topMargin = containerHeight / 6;
                params.addRule(RelativeLayout.BELOW, 100);
            }

            tvA.setText(currentAd.getTitle());
            tvA.setTextSize(14);
            tvA.setTextColor(0xff0000ff);
            tvA.setId(111);
            tvA.setGravity(Gravity.CENTER);
            adContainer.addView(tvA, params);

            params2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            params2.addRule(RelativeLayout.BELOW, 111);
            tvB.setText(currentAd.getDescription());
            tvB.setTextSize(12);
            tvB.setTextColor(0xff000000);
            tvB.setId(121);
            tvB.setGravity(Gravity.CENTER);
            adContainer.addView(tvB, params2);
            return;
        }else if(currentAd.getContentType().equals("image")){
            if (!ad.imageUrl.isEmpty()) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setScaleType(ImageView.ScaleType.FIT_XY);
                ivA.setId(100);
                adContainer.addView(ivA, params);
            } else {
                return;
            }
        }else if(currentAd.getContentType().equals("hybrid")){

                if (!ad.imageUrl.isEmpty()) {

                    // The ad's image size is used only when both width and height are positive;
                    // otherwise the image is a full-width strip a third of the height with 2 px
                    // sides.
                    if (currentAd.getImageWidth()>0&&currentAd.getImageHeight()>0){
                        params = new RelativeLayout.LayoutParams(currentAd.getImageWidth(), currentAd.getImageHeight());
                    }else {
                        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight / 3);
                        params.leftMargin = 2;
                        params.rightMargin = 2;
                    }
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                    ivA.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivA.setId(100);
                    adContainer.addView(ivA, params);
                }

                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = containerHeight / 16;
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                RelativeLayout.LayoutParams params2=null;
                tvA.setText(currentAd.getTitle());
                tvA.setTextSize(14);
                tvA.setTextColor(0xff0000ff);
                tvA.setId(111);
                tvA.setGravity(Gravity.CENTER);
                adContainer.addView(tvA, params);

                params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.bottomMargin = containerHeight / 16;
                params2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tvB.setText(currentAd.getDescription());
                tvB.setTextSize(12);
                tvB.setTextColor(0xff000000);
                tvB.setId(121);
                tvB.setGravity(Gravity.CENTER);
                adContainer.addView(tvB, params2);
                return;

        }
            else{
                // Any other content type becomes a web view, as in the banner layout.
                adContainer.setBackgroundColor(0);
                hybridView = new ExpandWebView(activity,adContainer,currentAd.getContentUrl(),handler);
                return;
            }

	}
	/**
	 * Fetches the click url on a new thread and expects JSON with ret and data. With ret 0 it
	 * reads dstlink as the download url and clickid, writes the click id into the three install
	 * tracking lists and starts DownloadService. An empty response, a nonzero ret or any parse
	 * error ends the thread with no download.
	 */
	public void reportClickAsync(final String clickLink) {
		new Thread(new Runnable() {
			public void run() {
				// Blocks only this thread; the click listener has already sent its message before
				// the response arrives.
				String  mcRsp = HttpUtil.requestUrl(clickLink);
                if (mcRsp.equals("")){
                    return;
                }
				int ret = 0;
				String dstlink = "";
                String adId = "";
				try {
                    AdLog.info("pingUrlClickSpecial check Status: "+mcRsp);
                    JSONObject json = new JSONObject(mcRsp);
					ret = json.getInt("ret");
					if (ret == 0) {
						// data is parsed again as its own object holding dstlink and clickid.
						json = new JSONObject(json.getString("data"));
						dstlink = json.getString("dstlink");
						adId = json.getString("clickid");
                        List dataDL = new ArrayList();
                        for (int i=0;i<currentAd.getDownloadTrackUrls().size();i++){
                            // DisplayUtil.replaceClickId puts the server's click id into each
                            // tracking url; the monitor urls are passed on unchanged.
                            dataDL.add(DisplayUtil.replaceClickId(currentAd.getDownloadTrackUrls().get(i), adId));
                        }
                        currentAd.setDownloadTrackUrls(dataDL);

                        List dataIS = new ArrayList();
                        for (int i=0;i<currentAd.getInstallStartTrackUrls().size();i++){
                            dataIS.add(DisplayUtil.replaceClickId(currentAd.getInstallStartTrackUrls().get(i), adId));
                        }
                        currentAd.setInstallStartTrackUrls(dataIS);

                        List dataIF = new ArrayList();
                        for (int i=0;i<currentAd.getInstallFinishTrackUrls().size();i++){
                            dataIF.add(DisplayUtil.replaceClickId(currentAd.getInstallFinishTrackUrls().get(i), adId));
                        }
                        currentAd.setInstallFinishTrackUrls(dataIF);

                        AdDomain domain = new AdDomain();
                        domain.setMonitorUrls(currentAd.getMonitorUrls());
                        domain.setDownloadTrackUrls(currentAd.getDownloadTrackUrls());
                        domain.setInstallStartTrackUrls(currentAd.getInstallStartTrackUrls());
                        domain.setInstallFinishTrackUrls(currentAd.getInstallFinishTrackUrls());
                        domain.setAppName(currentAd.getAppName());
                        domain.setPackageName(currentAd.getPackageName());
                        domain.setDownloadUrl(dstlink);
                        domain.setFileSize(currentAd.getFileSize());
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.putExtra("key", "ok");
                        intent.putExtra("messenger", new Messenger(handler));
                        Bundle bdname = new Bundle();
                        bdname.putSerializable("ad_domain", domain);
                        intent.putExtras(bdname);
                        // Set just before the service starts, so the click listener's guard blocks
                        // type-3 taps only from this point on.
                        downloading=true;
                        activity.startService(intent);

                    }
				}catch(Exception e){
                }
			}
		}).start();
	}

    /**
     * Releases the web view if there is one and cancels whichever timers still run; cancel sends
     * neither timer's finish message.
     */
    public void releaseAds(){
        if (hybridView!=null ){
            hybridView.release();
        }
        if (!skipTimer.finished) skipTimer.cancel();
        if (closeTimer!=null) closeTimer.cancel();
    }
	
	/**
	 * Open-screen content, with half the screen height as containerHeight. Text ads put an image
	 * of that height on top and the text a sixth below it, or a third down with no image. Image
	 * ads fill the container with a placeholder; hybrid ads centre the image and pin the texts a
	 * sixth from top and bottom.
	 */
	@SuppressLint("ResourceType")
	public void layoutContentLarge(AdContent ad,int containerHeight){
        ImageView ivA = new ImageView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvA = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        TextView tvB = new TextView(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        RelativeLayout.LayoutParams params=null;
		if(currentAd.getContentType().equals("text")){

            if (!ad.imageUrl.isEmpty()) {

                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight );
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setScaleType(ImageView.ScaleType.FIT_XY);
                ivA.setId(100);
                    adContainer.addView(ivA, params);
            }

            // For a 2000 high screen, h is 1000, so the title sits 333 down without an image or
            // 166 below it.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = containerHeight/3;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.topMargin =  containerHeight/3;
            if (!ad.imageUrl.isEmpty()) {
                params.topMargin = containerHeight/6;
                params2.topMargin = containerHeight/6;
                params.addRule(RelativeLayout.BELOW, 100);
            }

            tvA.setText(currentAd.getTitle());
			tvA.setTextSize(14);
			tvA.setTextColor(0xff0000ff);
			tvA.setId(111);
            tvA.setGravity(Gravity.CENTER);
            adContainer.addView(tvA, params);

            params2.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            params2.addRule(RelativeLayout.BELOW, 111);
            tvB.setText(currentAd.getDescription());
			tvB.setTextSize(12);
			tvB.setTextColor(0xff000000);
			tvB.setId(121);
            tvB.setGravity(Gravity.CENTER);
            adContainer.addView(tvB, params2);
			return;
		} else if(currentAd.getContentType().equals("image")){
            if (!ad.imageUrl.isEmpty()) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ivA.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivA.setId(100);
                    Glide.with(activity.getApplicationContext()).load(ad.imageUrl).placeholder(R.drawable.jinju).centerCrop().into(ivA);
                    adContainer.addView(ivA, params);

            }
            else
            {
                return;
            }
        } else if(currentAd.getContentType().equals("hybrid")){
            if (!ad.imageUrl.isEmpty()) {

                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight );
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                params.leftMargin =2;
                params.rightMargin =2;
                Glide.with(activity.getApplicationContext()).load(ad.imageUrl).into(ivA);
                ivA.setScaleType(ImageView.ScaleType.FIT_XY);
                ivA.setId(100);
                adContainer.addView(ivA, params);
            }

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = containerHeight/6;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            tvA.setText(currentAd.getTitle());
            tvA.setTextSize(14);
            tvA.setTextColor(0xff0000ff);
            tvA.setId(111);
            tvA.setGravity(Gravity.CENTER);
            adContainer.addView(tvA, params);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = containerHeight/6;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvB.setText(currentAd.getDescription());
            tvB.setTextSize(12);
            tvB.setTextColor(0xff000000);
            tvB.setId(121);
            tvB.setGravity(Gravity.CENTER);
            adContainer.addView(tvB, params);

		}else{
            adContainer.setBackgroundColor(0);
            hybridView = new ExpandWebView(activity,adContainer,currentAd.getContentUrl(),handler);
		}

	}
	
	/**
	 * Countdown whose ticks write the remaining seconds onto the open-screen Button and whose
	 * finish sends arg1 12.
	 */
	class SkipCountdown extends CountDownTimer {

		/**
		 * Must be a Button once the timer starts, since onTick casts it.
		 */
		public View closeView;
		/**
		 * Starts true, so release and close do not cancel a timer that was never started.
		 */
		public Boolean finished=true;
		public SkipCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		public void setCloseView(View view)
		{
			closeView=view;
		}
		@Override
		public void onFinish(){
			// Also called directly by the close button, so arg1 12 can come from a tap as well as
			// from the timer.
			finished=true;
			Message message = Message.obtain();
			message.what = 5;
			message.arg1 = 12;
			handler.sendMessage(message);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, rounded down, followed by the skip caption; for example 4600 ms
			// shows 4.
			String label = millisUntilFinished/1000+"秒跳过";
			((Button)closeView).setText(label);
			((Button)closeView).setTextColor( Color.WHITE);
		}
	}

}
