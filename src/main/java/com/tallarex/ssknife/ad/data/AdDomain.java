package com.tallarex.ssknife.ad.data;

import java.io.Serializable;
import java.util.List;

/**
 * The download half of an ad, handed to DownloadService inside an Intent. The four lists are
 * reported at their stages: start download = downloadTrack, downloaded = installStartTrack,
 * installed = installFinishTrack, app opened = monitor.
 */
public class AdDomain implements Serializable {
	private List<String> monitorUrls;
	private List<String> downloadTrackUrls;
	private List<String> installStartTrackUrls;
	private List<String> installFinishTrackUrls;
	private String appName;
	private String packageName;
	private String downloadUrl;
	private int fileSize;
	private String iconUrl;

	public List<String> getMonitorUrls() {
		return monitorUrls;
	}

	public void setMonitorUrls(List<String> monitorUrls) {
		this.monitorUrls = monitorUrls;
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

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	// Never set by AdDisplayTask: the ad's icon is not part of the download.
	public String getIconUrl() {
		return iconUrl;
	}
}
