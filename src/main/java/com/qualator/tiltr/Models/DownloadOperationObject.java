/*
 * Carries the details of one file download: the URL to fetch, the video it belongs to, whether it
 * is a thumbnail, and a slot for the resulting bitmap. The constructor sets the first three, and
 * the bitmap is filled in later through its setter.
 */
package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

public class DownloadOperationObject {
	
	private String fileUrl;
	private TiltrVideo video;
	private boolean thumbnail;
	/**
	 * Not set by the constructor, so it stays null until setDownloadedBitmap is called.
	 */
	private Bitmap downloadedBitmap;

	public DownloadOperationObject(String fileUrl, TiltrVideo video, boolean isThumbnail) {
		this.fileUrl = fileUrl;
		this.video = video;
		this.thumbnail = isThumbnail;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public TiltrVideo getVideo() {
		return video;
	}

	public void setVideo(TiltrVideo video) {
		this.video = video;
	}

	public boolean isThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Bitmap getDownloadedBitmap() {
		return downloadedBitmap;
	}

	public void setDownloadedBitmap(Bitmap downloadedBitmap) {
		this.downloadedBitmap = downloadedBitmap;
	}
}
