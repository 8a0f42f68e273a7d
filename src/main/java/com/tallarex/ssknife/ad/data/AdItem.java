/*
 * Holds one ad's values with no logic of its own: each setter stores its argument as given and
 * each getter hands it back, so every check and default lives in the code that fills or reads it.
 * A field whose setter was never called keeps Java's default, which is null for the strings and
 * lists, 0 for the numbers and false for the flags. The list fields keep the very list passed in,
 * not a copy, so a caller that changes that list later changes what this ad reports.
 */
package com.tallarex.ssknife.ad.data;

import java.util.List;

/**
 * One ad as AdLoader.parseAd reads it from the media server's JSON (the JSON key is named
 * beside each field) and as AdDisplayTask shows it.
 */
public class AdItem {
	private String source;                      // cpId
	private boolean diffHandle;                 // diffHandle
	/**
	 * Kept apart from imageWidth and imageHeight and never compared with them, so by the field's
	 * comment a 600 by 300 image would carry 0.5 only if the server sent it that way.
	 */
	private double aspectRatio;                 // imageRation, height / width
	private String deeplink;                    // actionDeepLink
	/**
	 * Any string is accepted, including ones outside the listed values; readers compare the text
	 * as it stands, case included.
	 */
	private String contentType;                 // showType: image, text, hybrid, html
	private String action;                      // actionType: download, deeplink, web, mini program
	/**
	 * Holds either an image url or a whole html page, so readers must tell the two apart;
	 * ExpandWebView does this by testing for a network url and loading anything else as html.
	 */
	private String contentUrl;                  // showImageUrl, or the decoded html of an html ad
	private String iconUrl;                     // showIconUrl
	private String title;                       // showTitle
	private String description;                 // showContent
	private int imageWidth;                     // imageWidth
	private int imageHeight;                    // imageHeight
	private String clickUrl;                    // actionUrl
	private String downloadFileName;
	private int fileSize;                       // actionDownloadSize
	private long delaySeconds;                  // expTime
	private String appName;                     // appName
	/**
	 * The five report lists below stay null until their setters run. DownloadTask.ping calls
	 * size() on each list it is given, so any list bound for it must be a list, even an empty one,
	 * not null.
	 */
	private List<String> impressionUrls;        // upShowUrl
	private List<String> clickMonitorUrls;      // upClickUrl
	private List<String> downloadTrackUrls;     // upStartDownloadUrl
	private List<String> installStartTrackUrls; // upFinishDownloadUrl
	private List<String> installFinishTrackUrls;// upInstalledUrl
	private List<String> monitorUrls;           // upActiveUrl
	private int clickType;                      // adExt.hrefType
	private boolean positionJsonEnabled;        // adExt.rtp
	private boolean positionMacroEnabled;       // adExt.rtp1
	private int displayMode;
	/**
	 * Compared as plain text like contentType, so a value outside the three listed matches none of
	 * them.
	 */
	private String placement;                   // banner, insert_screen, open_screen
	private String packageName;
	private String closeImageUrl;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setDiffHandle(boolean diffHandle) {
		this.diffHandle = diffHandle;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public String getDeeplink() {
		return deeplink;
	}

	public void setDeeplink(String deeplink) {
		this.deeplink = deeplink;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public long getDelaySeconds() {
		return delaySeconds;
	}

	public void setDelaySeconds(long delaySeconds) {
		this.delaySeconds = delaySeconds;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	public List<String> getClickMonitorUrls() {
		return clickMonitorUrls;
	}

	public void setClickMonitorUrls(List<String> clickMonitorUrls) {
		this.clickMonitorUrls = clickMonitorUrls;
	}

	public List<String> getDownloadTrackUrls() {
		return downloadTrackUrls;
	}

	public void setDownloadTrackUrls(List<String> downloadTrackUrls) {
		this.downloadTrackUrls = downloadTrackUrls;
	}

	public List<String> getInstallStartTrackUrls() {
		return installStartTrackUrls;
	}

	public void setInstallStartTrackUrls(List<String> installStartTrackUrls) {
		this.installStartTrackUrls = installStartTrackUrls;
	}

	public List<String> getInstallFinishTrackUrls() {
		return installFinishTrackUrls;
	}

	public void setInstallFinishTrackUrls(List<String> installFinishTrackUrls) {
		this.installFinishTrackUrls = installFinishTrackUrls;
	}

	public List<String> getMonitorUrls() {
		return monitorUrls;
	}

	public void setMonitorUrls(List<String> monitorUrls) {
		this.monitorUrls = monitorUrls;
	}

	public int getClickType() {
		return clickType;
	}

	public void setClickType(int clickType) {
		this.clickType = clickType;
	}

	public boolean isPositionJsonEnabled() {
		return positionJsonEnabled;
	}

	public void setPositionJsonEnabled(boolean positionJsonEnabled) {
		this.positionJsonEnabled = positionJsonEnabled;
	}

	public boolean isPositionMacroEnabled() {
		return positionMacroEnabled;
	}

	public void setPositionMacroEnabled(boolean positionMacroEnabled) {
		this.positionMacroEnabled = positionMacroEnabled;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public String getPlacement() {
		return placement;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	// Never set by parseAd: the server's JSON carries no package name or close image.
	public String getPackageName() {
		// Returns null for every AdItem, since nothing in this class assigns packageName; a caller
		// must allow for that, and DownloadTask, for one, fills an empty package from the
		// downloaded apk.
		return packageName;
	}

	public String getCloseImageUrl() {
		// Likewise null for every AdItem. AdContent's layouts call isEmpty() on its fields, so
		// this null must not be copied into an AdContent field as it is.
		return closeImageUrl;
	}
}
