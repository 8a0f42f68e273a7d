package com.tallarex.ssknife.heartbeat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.stats.agent.Analytics;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tallarex.ssknife.ad.callback.AdStatusCallback;
import com.tallarex.ssknife.ad.view.BannerAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Home screen listing the ssknife tools, each shipped as its own package. Tapping a tile starts
 * that package's com.tallarex.ssknife.SplashActivity2 when it is installed and closes this screen.
 * Otherwise it offers a store download.
 */
public class HomePage extends Activity {
	/**
	 * Set to this in onCreate before bindViews runs, because every installed-package check in
	 * bindViews and the tile listeners passes it to isPackageInstalled; it is null until then.
	 */
	Context appContext;
	/**
	 * Full package name of the most recently tapped tile; the install dialog's positive button
	 * reads it for the market link, so each tile assigns it before it can open the dialog.
	 */
	String currentPackage;
     /**
      * Tile containers; each one holds the click listener for its tool, because the tool buttons
      * inside them are made non-clickable in bindListeners.
      */
     LinearLayout torchLayout, compassLayout,gradienterLayout,pictureLayout,heavyVerticalLayout,rulerLayout,magnifierLayout,highLayout,alarmLayout,noiseLayout,heartLayout,protractorLayout;
     /**
      * Tool buttons only show the tool icon, which updateInstalledIcons swaps for installed tools;
      * aboutButton keeps its own click and touch listeners.
      */
     Button aboutButton,torchButton, compassButton,gradienterButton,pictureButton,heavyVerticalButton,rulerButton,magnifierButton,highButton,alarmButton,noiseButton,heartButton,protractorButton;
    private RelativeLayout rootLayout;
    BannerAdView adView;
    ScrollView scrollView;
    public static Intent getMarketIntent(Context context, String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
	    return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	/**
	 * Returns true when no activity matches the intent, with a null list treated like an empty
	 * one, so callers can skip startActivity instead of hitting ActivityNotFoundException.
	 */
	public static boolean isIntentUnresolvable(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.GET_INTENT_FILTERS);
		return list == null || list.size() <= 0;
	}
    /**
     * Runs last in onCreate, after bindViews has assigned rootLayout, which the banner is given as
     * its container.
     */
    private void initAdView() {
        adView = new BannerAdView(HomePage.this, rootLayout, new AdStatusCallback() {
            @Override
            public void onAdStatus(int status, Boolean runBySdk) {
            	Log.e("111","status:"+status);
            	// Statuses 0 through 5 all hand the root layout over to the mini program tap; any
            	// other status skips that step.
            	switch(status){
            	case 0:
            	case 1:
            	case 2:
            	case 3:
            	case 4:
            	case 5:
                    bindWechatClick();
            		break;
            	}
            	// Outside the switch, so an about icon is added on every status callback, whatever
            	// its value.
            	addAboutIcon();
            }
        }, 1, "");
    }
    /**
     * Fetches the full installed-package list on every call, copies the names and tests
     * membership; a null list gives false. updateInstalledIcons calls it twelve times, and each
     * tile tap calls it once more.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageList = pm.getInstalledPackages(0);
		List<String> list = new ArrayList<String>();
		if (packageList != null) {
			for (int n = 0; n < packageList.size(); ++n) {
				list.add(packageList.get(n).packageName);
			}
		}
		return list.contains(packageName);
	}
    /**
     * Releases the banner first, then makes the root layout itself clickable; a View holds one
     * click listener, so this replaces any earlier one on rootLayout.
     */
    private void bindWechatClick() {
        if (adView != null) {
            adView.release();
        }
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One analytics event on every tap, then a second that records whether WeChat was
                // found.
                Analytics.onEvent(HomePage.this, "launchMiniProgram2");
                // The request is built only when the WeChat package is present; otherwise the tap
                // shows a one-second toast and sends nothing.
                if (LauncherColorHelper.isPackageInstalled(HomePage.this, "com.tencent.mm")) {
                	Analytics.onEvent(HomePage.this, "wechatInstalled2");
                    IWXAPI api = WXAPIFactory.createWXAPI(HomePage.this, "YOUR_WECHAT_APP_ID");

                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                    req.path = "pages/index/index?ch=ssk1&aldad=YOUR_ALD_AD_ID";  // 拉起的小程序页面的路径
                    req.miniprogramType = 0;  // 可选打开 开发版，体验版和正式版
                    api.sendReq(req);
                } else {
                	Analytics.onEvent(HomePage.this, "wechatNotInstalled2");
                    ToastHelper.makeToast(HomePage.this,"请安装微信", 1000).show();
                }
            }
        });
    }
    private void addAboutIcon() {
        // RelativeLayout.LayoutParams take raw pixels, so the icon is 150 by 150 pixels, 30 pixels
        // in from the top and right edges.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(150, 150);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = 30;
        params.topMargin = 30;

        final ImageView img = new ImageView(HomePage.this);
        img.setImageResource(R.drawable.btn_about_n);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added as the last child of the RelativeLayout, so it is drawn above the views that were
        // already there.
        rootLayout.addView(img, params);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same about screen as aboutButton.
                startActivity(new Intent(HomePage.this, TallarexAbout.class));
            }
        });
    }
    

    
	private void bindViews(){
		// Must run after setContentView, or every findViewById here returns null.
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
		scrollView = (ScrollView) findViewById(R.id.scrollView1);
		torchLayout = (LinearLayout) findViewById(R.id.torchlayout);
		compassLayout = (LinearLayout) findViewById(R.id.compasslayout);
		gradienterLayout = (LinearLayout) findViewById(R.id.gradienterlayout);
		pictureLayout = (LinearLayout) findViewById(R.id.picturelayout);
		heavyVerticalLayout = (LinearLayout) findViewById(R.id.heavyverticallayout);
		rulerLayout = (LinearLayout) findViewById(R.id.rulerlayout);
		magnifierLayout = (LinearLayout) findViewById(R.id.magnifierlayout);
		highLayout = (LinearLayout) findViewById(R.id.highlayout);
		alarmLayout = (LinearLayout) findViewById(R.id.alarmlayout);
		noiseLayout = (LinearLayout) findViewById(R.id.noiselayout);
		heartLayout = (LinearLayout) findViewById(R.id.heartlayout);
		protractorLayout = (LinearLayout) findViewById(R.id.protractorlayout);


		torchButton = (Button) findViewById(R.id.torchbtn);
		compassButton = (Button) findViewById(R.id.compassbtn);
		gradienterButton = (Button) findViewById(R.id.gradienterbtn);
		pictureButton = (Button) findViewById(R.id.picturebtn);
		heavyVerticalButton = (Button) findViewById(R.id.heavyverticalbtn);
		rulerButton = (Button) findViewById(R.id.rulerbtn);
		magnifierButton = (Button) findViewById(R.id.magnifierbtn);
		highButton = (Button) findViewById(R.id.highbtn);
        alarmButton = (Button) findViewById(R.id.alarmbtn);
        noiseButton = (Button) findViewById(R.id.noisebtn);
        heartButton = (Button) findViewById(R.id.heartbtn);
        protractorButton = (Button) findViewById(R.id.protractorbtn);


        // Needs all twelve tool buttons assigned, so it comes after the last tool findViewById.
        updateInstalledIcons();
		
		aboutButton = (Button) findViewById(R.id.uiabout);
	}
	
	private void bindListeners(){
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomePage.this, TallarexAbout.class);
				startActivity(intent);
			}
		});
		// Swaps between the pressed and normal drawables. Returning false leaves the event
		// unconsumed, so the button's own click handling still runs and onClick fires.
		aboutButton.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					aboutButton.setBackgroundResource(R.drawable.btn_about_s);
					break;
				case MotionEvent.ACTION_UP:
					aboutButton.setBackgroundResource(R.drawable.btn_about_n);
					break;
				}
				return false;
			}
		});
		// With the button non-clickable, a touch on the icon is not consumed by it and reaches
		// torchLayout's click listener.
		torchButton.setClickable(false);
		torchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the tapped tile with the bgswitch background before either branch runs.
				torchLayout.setBackgroundResource(R.drawable.bgswitch);
				// Assigned before the installed check, so the install dialog's positive button
				// sees this tool's package.
				currentPackage = "com.tallarex.ssknife.torch";
				if(isPackageInstalled(appContext, "com.tallarex.ssknife.torch")){
					// Only the torch tile also switches its button to the installed drawable
					// before launching.
					torchButton.setBackgroundResource(R.drawable.sdt_icon_down);
					Intent intent = new Intent();
					// Every tile targets the same class name,
					// com.tallarex.ssknife.SplashActivity2, inside its own tool package.
					intent.setComponent(new ComponentName("com.tallarex.ssknife.torch", "com.tallarex.ssknife.SplashActivity2"));
					startActivityForResult(intent, Activity.RESULT_OK);
					// Closes this screen once the tool is started; the dialog branch leaves it
					// open.
					finish();
				}else {
					String strfunc = getString(R.string.torch);
					// The suffix must equal the package name after "com.tallarex.ssknife." because it
					// builds the Play Store link. For example, "torch" gives
					// com.tallarex.ssknife.torch. It therefore matches currentPackage.
					showInstallDialog(strfunc,"torch");
				}
				
			}
		});
		compassButton.setClickable(false);
		// Same flow as the torch tile, without the icon swap.
		compassLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						compassLayout.setBackgroundResource(R.drawable.bgswitch);
						currentPackage = "com.tallarex.ssknife.compass";
						if(isPackageInstalled(appContext, "com.tallarex.ssknife.compass")){
							Intent intent = new Intent();
							intent.setComponent(new ComponentName("com.tallarex.ssknife.compass", "com.tallarex.ssknife.SplashActivity2"));
							startActivityForResult(intent, Activity.RESULT_OK);
							finish();
						}else {
							String strfunc = getString(R.string.compass);
							showInstallDialog(strfunc,"compass");
						}
						
					}
				});
		gradienterButton.setClickable(false);
		gradienterLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						gradienterLayout.setBackgroundResource(R.drawable.bgswitch);
						currentPackage = "com.tallarex.ssknife.gradienter";
						if(isPackageInstalled(appContext, "com.tallarex.ssknife.gradienter")){
							Intent intent = new Intent();
							intent.setComponent(new ComponentName("com.tallarex.ssknife.gradienter", "com.tallarex.ssknife.SplashActivity2"));
							startActivityForResult(intent, Activity.RESULT_OK);
							finish();
						}else {
							String strfunc = getString(R.string.gradienter);
							showInstallDialog(strfunc,"gradienter");
						}
					}
				});
		pictureButton.setClickable(false);
		// The picture tile uses the package suffix handlepaint for currentPackage, the installed
		// check and the dialog suffix alike.
		pictureLayout.setOnClickListener(new  OnClickListener(){
				@Override
				public void onClick(View v) {
					pictureLayout.setBackgroundResource(R.drawable.bgswitch);
					currentPackage = "com.tallarex.ssknife.handlepaint";
					if(isPackageInstalled(appContext, "com.tallarex.ssknife.handlepaint")){
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.tallarex.ssknife.handlepaint", "com.tallarex.ssknife.SplashActivity2"));
						startActivityForResult(intent, Activity.RESULT_OK);
						finish();
					}else {
						String strfunc = getString(R.string.handingpaint);
						showInstallDialog(strfunc,"handlepaint");
					}
				}
			});
		heavyVerticalButton.setClickable(false);
		heavyVerticalLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				heavyVerticalLayout.setBackgroundResource(R.drawable.bgswitch);
				currentPackage = "com.tallarex.ssknife.heavyvertical";
				if(isPackageInstalled(appContext, "com.tallarex.ssknife.heavyvertical")){
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.tallarex.ssknife.heavyvertical", "com.tallarex.ssknife.SplashActivity2"));
					startActivityForResult(intent, Activity.RESULT_OK);
					finish();
				}else {
					String strfunc = getString(R.string.heavyvertical);
					showInstallDialog(strfunc,"heavyvertical");
				}
			}
		});
		rulerButton.setClickable(false);
		rulerLayout.setOnClickListener(new  OnClickListener(){
			@Override
			public void onClick(View v) {
				rulerLayout.setBackgroundResource(R.drawable.bgswitch);
				currentPackage = "com.tallarex.ssknife.ruler";
				if(isPackageInstalled(appContext, "com.tallarex.ssknife.ruler")){
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.tallarex.ssknife.ruler", "com.tallarex.ssknife.SplashActivity2"));
					startActivityForResult(intent, Activity.RESULT_OK);
					finish();
				}else {
					String strfunc = getString(R.string.ruler);
					showInstallDialog(strfunc,"ruler");
				}
				
			}
		});
		magnifierButton.setClickable(false);
		magnifierLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				magnifierLayout.setBackgroundResource(R.drawable.bgswitch);
				currentPackage = "com.tallarex.ssknife.magnifier";
				if(isPackageInstalled(appContext, "com.tallarex.ssknife.magnifier")){
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.tallarex.ssknife.magnifier", "com.tallarex.ssknife.SplashActivity2"));
					startActivityForResult(intent, Activity.RESULT_OK);
					finish();
				}else {
					String strfunc = getString(R.string.mangnifier);
					showInstallDialog(strfunc,"magnifier");
				}
				
			}
		});
		highButton.setClickable(false);
		highLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				highLayout.setBackgroundResource(R.drawable.bgswitch);
				currentPackage = "com.tallarex.ssknife.high";
				if(isPackageInstalled(appContext, "com.tallarex.ssknife.high")){
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.tallarex.ssknife.high", "com.tallarex.ssknife.SplashActivity2"));
					startActivityForResult(intent, Activity.RESULT_OK);
					finish();
				}else {
					String strfunc = getString(R.string.high);
					showInstallDialog(strfunc,"high");
				}
			}
		});
          alarmButton.setClickable(false);
        // Alarm, noise, heart and protractor tiles repeat the same launch-or-dialog flow with
        // their own package suffixes.
        alarmLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    alarmLayout.setBackgroundResource(R.drawable.bgswitch);
                    currentPackage = "com.tallarex.ssknife.alarm";
                    if(isPackageInstalled(appContext, "com.tallarex.ssknife.alarm")){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.tallarex.ssknife.alarm", "com.tallarex.ssknife.SplashActivity2"));
                        startActivityForResult(intent, Activity.RESULT_OK);
                        finish();
                    }else {
                        String strfunc = getString(R.string.alarm);
                        showInstallDialog(strfunc,"alarm");
                    }
                }
            });
          noiseButton.setClickable(false);
        noiseLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    noiseLayout.setBackgroundResource(R.drawable.bgswitch);
                    currentPackage = "com.tallarex.ssknife.noise";
                    if(isPackageInstalled(appContext, "com.tallarex.ssknife.noise")){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.tallarex.ssknife.noise", "com.tallarex.ssknife.SplashActivity2"));
                        startActivityForResult(intent, Activity.RESULT_OK);
                        finish();
                    }else {
                        String strfunc = getString(R.string.noise);
                        showInstallDialog(strfunc,"noise");
                    }
                }
            });
          heartButton.setClickable(false);
        heartLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    heartLayout.setBackgroundResource(R.drawable.bgswitch);
                    currentPackage = "com.tallarex.ssknife.heartbeat";
                    if(isPackageInstalled(appContext, "com.tallarex.ssknife.heartbeat")){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.tallarex.ssknife.heartbeat", "com.tallarex.ssknife.SplashActivity2"));
                        startActivityForResult(intent, Activity.RESULT_OK);
                        finish();
                    }else {
                        String strfunc = getString(R.string.heartbeat);
                        showInstallDialog(strfunc,"heartbeat");
                    }
                }
            });
          protractorButton.setClickable(false);
        protractorLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    protractorLayout.setBackgroundResource(R.drawable.bgswitch);
                    currentPackage = "com.tallarex.ssknife.protractor";
                    if(isPackageInstalled(appContext, "com.tallarex.ssknife.protractor")){
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.tallarex.ssknife.protractor", "com.tallarex.ssknife.SplashActivity2"));
                        startActivityForResult(intent, Activity.RESULT_OK);
                        finish();
                    }else {
                        String strfunc = getString(R.string.protractor);
                        showInstallDialog(strfunc,"protractor");
                    }
                }
            });
	}
	

	/**
	 * Returns a region tag only for the four cases below. For example, zh/CN gives "zh-CN", pt/BR
	 * gives "pt-BR", zh/HK gives "zh" and en/US gives "en".
	 */
	private String getLanguageTag(){
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// Lowercased so that a country code such as "CN" matches the "cn" comparison.
		String country = locale.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}
		}
		return language;
	}
	
	/**
	 * 界面初始化时判断已安装模块并更改显示图标显示状态
	 */
	public void updateInstalledIcons(){		
		// Each installed tool gets its alternate drawable; tools that are not installed keep
		// whatever background the layout gives them.
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.torch")){
			torchButton.setBackgroundResource(R.drawable.sdt_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.compass")){
			compassButton.setBackgroundResource(R.drawable.znz_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.gradienter")){
			gradienterButton.setBackgroundResource(R.drawable.spy_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.handlepaint")){
			pictureButton.setBackgroundResource(R.drawable.gh_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.heavyvertical")){
			heavyVerticalButton.setBackgroundResource(R.drawable.qc_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.ruler")){
			rulerButton.setBackgroundResource(R.drawable.zc_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.magnifier")){
			magnifierButton.setBackgroundResource(R.drawable.fdj_icon_down);
		}
		if(isPackageInstalled(appContext, "com.tallarex.ssknife.high")){
			highButton.setBackgroundResource(R.drawable.gdcl_icon_down);
		}
        if(isPackageInstalled(appContext, "com.tallarex.ssknife.alarm")){
            alarmButton.setBackgroundResource(R.drawable.jl_icon_down);
        }
        if(isPackageInstalled(appContext, "com.tallarex.ssknife.noise")){
            noiseButton.setBackgroundResource(R.drawable.zycs_icon_down);
        }
        if(isPackageInstalled(appContext, "com.tallarex.ssknife.heartbeat")){
            heartButton.setBackgroundResource(R.drawable.xl_icon_down);
        }
        if(isPackageInstalled(appContext, "com.tallarex.ssknife.protractor")){
            protractorButton.setBackgroundResource(R.drawable.ljq_icon_down);
        }

	}
	
	/**
	 * 创建一个提示框（下载对话框）
	 */
	public void showInstallDialog(String strShow,final String suffix){
		// The message is message1, a space, the tool name, a space, then message2 and message3
		// joined; for the torch tile the tool name comes from R.string.torch.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		String message1 = HomePage.this.getString(R.string.message1);
		String message2 = HomePage.this.getString(R.string.message2);
		String message3 = HomePage.this.getString(R.string.message3);
		String message4 = HomePage.this.getString(R.string.message4);		
		String message5 = HomePage.this.getString(R.string.message5);
		String message6 = HomePage.this.getString(R.string.message6);	
		customBuilder.setMessage(message1 +" "+ strShow +" " + message2 + message3);
		customBuilder.setTitle(message4);
		// Positive button: opens a store page for the tapped tool.
		customBuilder.setPositiveButton(message5, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String languageTag = getLanguageTag();
				// Only the exact tags "zh-CN" and "zh-TW" take the market route; a locale such as
				// zh/HK yields plain "zh" and gets the Play web link.
				if (languageTag != null && (languageTag.trim().equals("zh-CN") || languageTag.trim().equals("zh-TW")))
				{
					// Uses currentPackage here, while the web branch below builds its id from
					// suffix.
					Intent intent = getMarketIntent(HomePage.this, currentPackage);
					if(!isIntentUnresolvable(HomePage.this, intent)) {
						startActivity(intent);
					}
				}
				else {
					// Built from suffix, so "ruler" gives the details page for
					// com.tallarex.ssknife.ruler; this intent is started without a resolvability
					// check.
					String url = "https://play.google.com/store/apps/details?id=com.tallarex.ssknife."+suffix;
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				
			}
			});
        // Negative button: opens a different store listing instead of the tapped tool, with a
        // market id that differs from the web id used below.
        customBuilder.setNegativeButton(message6, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
    				String languageTag = getLanguageTag();
    				if (languageTag != null && (languageTag.trim().equals("zh-CN") || languageTag.trim().equals("zh-TW")))
    				{
    					// Market route for the same two Chinese locale tags, guarded by the same
    					// resolvability check.
    					Intent intent = getMarketIntent(HomePage.this, "com.tallarex.android.knife.free");
    					if(!isIntentUnresolvable(HomePage.this, intent)) {
    						startActivity(intent);
    					}
    				}
    				else {
    					String url = "https://play.google.com/store/apps/details?id=com.tallarex.ssknife.all";
    					Uri uri = Uri.parse(url);
    					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    					startActivity(intent);
    				}
                }
        });
        // Neutral button with an empty label; it only dismisses.
        customBuilder.setNeutralButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
    });
	    customBuilder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each step depends on the one before it: views need the layout, the installed checks need
		// appContext, listeners need the views, and the ad needs rootLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage);
		appContext = this; 
		bindViews();
		bindListeners();
		initAdView();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        // Clears Glide's in-memory image cache, then releases the banner if one was created.
        Glide.get(getApplicationContext()).clearMemory();
        if (adView!=null){
            adView.release();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes this screen directly and returns false; any other key goes to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the Analytics.onResume call in onResume.
		Analytics.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
	}
}
