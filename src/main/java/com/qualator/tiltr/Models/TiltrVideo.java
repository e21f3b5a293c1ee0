/*
 * Holds one video's server metadata, local file state and current-user social counters as a
 * mutable bean. Identity rests on id_azure alone: equals and hashCode compare it ignoring case, so
 * lists, sets and maps treat two instances with the same id as the same video whatever their other
 * fields hold. compareTo orders videos by upload date, newest first. copySharedVideo builds a new
 * instance from an existing one, marked as downloaded at the moment of copying and holding no file
 * bytes or bitmap.
 */
package com.qualator.tiltr.Models;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Locale;

public class TiltrVideo implements Comparable<TiltrVideo> {

	/**
	 * Set only by the first constructor or setDatabaseId. The other constructors and
	 * copySharedVideo leave it at 0.
	 */
	private int databaseId;
	
	private String id_azure;
	private String uploader_id;
	private String uploader_name;
	private Date upload_date;
	private String shared_comments;
	private String thumbnail_url;
	private Date downloaded_at;
	private String file_name;
	private String file_url;
	private boolean is_gyro;
	private boolean is_landscape;
	private int frames_number;
	private boolean isCached;
	private boolean isUploading;
	private int viewsNumber;
	private String owner_id;
	private String owner_name;
	private String original_video_id;
	
	/**
	 * In-memory content, kept apart from the name and URL fields. copySharedVideo sets both to
	 * null on the copy.
	 */
	private byte[] fileData;
	private Bitmap videoThumbnail;

	private String thumbnailName;
	private boolean isforLater;
	private boolean isCaching;
	private String tempFileName;
	private boolean isDownloadingFile;
	
	/**
	 * These per-user flags and counters start as false and 0. No constructor sets them; only their
	 * setters do.
	 */
	private boolean isLikedByCurrentUser;
	private boolean isRetiltedByCurrentUser;
	private boolean isDownlaoded;
	
	private int likesNumber;
	private int commentsNumber;
	private int retiltsNumber;
	private boolean isViewSynced;

	public String getOwner_name() {
		return owner_name;
	}

	public void setOwner_name(String owner_name) {
		this.owner_name = owner_name;
	}

	public String getOwner_id() {
		return owner_id;
	}
	
	public String getOriginal_video_id() {
		return original_video_id;
	}

	public void setOriginal_video_id(String original_video_id) {
		this.original_video_id = original_video_id;
	}

	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
	}

	public boolean isCaching() {
		return isCaching;
	}

	public void setCaching(boolean isCaching) {
		this.isCaching = isCaching;
	}

	public boolean isDownloadingFile() {
		return isDownloadingFile;
	}

	public void setDownloadingFile(boolean isDownloadingFile) {
		this.isDownloadingFile = isDownloadingFile;
	}

	public boolean isLikedByCurrentUser() {
		return isLikedByCurrentUser;
	}

	public void setLikedByCurrentUser(boolean isLikedByCurrentUser) {
		this.isLikedByCurrentUser = isLikedByCurrentUser;
	}

	public boolean isRetiltedByCurrentUser() {
		return isRetiltedByCurrentUser;
	}

	public void setRetiltedByCurrentUser(boolean isRetiltedByCurrentUser) {
		this.isRetiltedByCurrentUser = isRetiltedByCurrentUser;
	}
	
	/**
	 * Leaves id_azure null, along with the dates, URLs and owner fields. Two instances built this
	 * way are therefore equal under equals and share hash 0 until setId_azure gives one of them an
	 * id.
	 */
	public TiltrVideo(int databaseId, String sharedComments, String thumbnailName, String videoName, boolean isGyro, boolean isLandscape, int framesNumber) {
		this.shared_comments = sharedComments;
		this.file_name = videoName;
		this.is_gyro = isGyro;
		this.is_landscape = isLandscape;
		this.databaseId = databaseId;
		this.thumbnailName = thumbnailName;
		this.frames_number = framesNumber;
	}
	
	public int getLikesNumber() {
		return likesNumber;
	}

	public void setLikesNumber(int likesNumber) {
		this.likesNumber = likesNumber;
	}

	public int getCommentsNumber() {
		return commentsNumber;
	}

	public void setCommentsNumber(int commentsNumber) {
		this.commentsNumber = commentsNumber;
	}

	public int getRetiltsNumber() {
		return retiltsNumber;
	}

	public void setRetiltsNumber(int retiltsNumber) {
		this.retiltsNumber = retiltsNumber;
	}
	
	public String getThumbnailName() {
		return thumbnailName;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}
	
	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}
	
	public boolean isforLater() {
		return isforLater;
	}

	public void setIsforLater(boolean isforLater) {
		this.isforLater = isforLater;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}
	
	public TiltrVideo() {
		
	}
	
	/**
	 * Sets every server field except databaseId, which stays 0. The likes, comments and retilts
	 * counters and the per-user flags also keep their defaults.
	 */
	public TiltrVideo(String id_azure, String uploader_id, String uploader_name,
			Date upload_date, String shared_comments, String thumbnail_url,
			Date downloaded_at, String file_name,
			String file_url, boolean is_gyro, boolean is_landscape,
			int frames_number, boolean isDownlaoded, int viewsNumber, String ownerId, String ownerName) {
		super();
		this.id_azure = id_azure;
		this.uploader_id = uploader_id;
		this.uploader_name = uploader_name;
		this.upload_date = upload_date;
		this.shared_comments = shared_comments;
		this.thumbnail_url = thumbnail_url;
		this.downloaded_at = downloaded_at;
		this.file_name = file_name;
		this.file_url = file_url;
		this.is_gyro = is_gyro;
		this.is_landscape = is_landscape;
		this.frames_number = frames_number;
		this.setDownlaoded(isDownlaoded);
		this.viewsNumber = viewsNumber;
		this.owner_id = ownerId;
		this.owner_name = ownerName;
	}
	
	public String getId_azure() {
		return id_azure;
	}
	public void setId_azure(String id_azure) {
		this.id_azure = id_azure;
	}
	public String getUploader_id() {
		return uploader_id;
	}
	public void setUploader_id(String uploader_id) {
		this.uploader_id = uploader_id;
	}
	public String getUploader_name() {
		return uploader_name;
	}
	public void setUploader_name(String uploader_name) {
		this.uploader_name = uploader_name;
	}
	public Date getUpload_date() {
		return upload_date;
	}
	public void setUpload_date(Date upload_date) {
		this.upload_date = upload_date;
	}
	public String getShared_comments() {
		return shared_comments;
	}
	public void setShared_comments(String shared_comments) {
		this.shared_comments = shared_comments;
	}
	public String getThumbnail_url() {
		return thumbnail_url;
	}
	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}
	public Date getDownloaded_at() {
		return downloaded_at;
	}
	public void setDownloaded_at(Date downloaded_at) {
		this.downloaded_at = downloaded_at;
	}
	public boolean isIs_gyro() {
		return is_gyro;
	}
	public void setIs_gyro(boolean is_gyro) {
		this.is_gyro = is_gyro;
	}
	public boolean isIs_landscape() {
		return is_landscape;
	}
	public void setIs_landscape(boolean is_landscape) {
		this.is_landscape = is_landscape;
	}
	public int getFrames_number() {
		return frames_number;
	}
	public void setFrames_number(int frames_number) {
		this.frames_number = frames_number;
	}
	public boolean isCached() {
		return isCached;
	}
	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}
	
	public boolean isUploading() {
		return isUploading;
	}
	public void setUploading(boolean isUploaded) {
		this.isUploading = isUploaded;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public String getFile_url() {
		return file_url;
	}
	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	/**
	 * Videos are equal when both ids are null or the ids match ignoring case. A null or non-video
	 * argument gives false.
	 */
	@Override
	public boolean equals(Object o) {
		
		boolean res = true;
		
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals a TiltrVideo, and the reverse is also true.
		if(o != null && o.getClass().equals(getClass())) {
			
			try {
				
				TiltrVideo item = (TiltrVideo)o;
				
				if(item.getId_azure() == null && this.getId_azure() == null || this.getId_azure() == null && item.getId_azure() == null) {
					res = true;
				}
			    else if(item.getId_azure().equalsIgnoreCase(id_azure)) {
			        res = true;
			    }
			    else {
			        res = false;
			    }

			}
			catch(Exception e) {
				res = false;
			}
		}
		else {
			res = false;
		}
		
		return res;	
	}

	/**
	 * Follows equals: the id ignoring case, so equal videos find each other as hash keys.
	 */
	@Override
	public int hashCode() {
		return id_azure == null ? 0 : id_azure.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public int compareTo(TiltrVideo another) {
		// The arguments are reversed, so the sort runs in descending date order: a video uploaded
		// later sorts before an earlier one. Both upload dates must be non-null, or this throws
		// NullPointerException. Two videos with the same upload date but different ids compare as
		// 0, so this ordering does not match equals, and a sorted set keyed on it keeps only one
		// of them.
		return another.getUpload_date().compareTo(this.getUpload_date());
	}

	public byte[] getFileData() {
		return fileData;
	}

	public void setFileData(byte[] fileData) {
		this.fileData = fileData;
	}

	public Bitmap getVideoThumbnail() {
		return videoThumbnail;
	}

	public void setVideoThumbnail(Bitmap videoThumbnail) {
		this.videoThumbnail = videoThumbnail;
	}
	
	/**
	 * Copies the id, file name and URL, frame count, gyro and landscape flags, thumbnail URL,
	 * shared comments, upload date, uploader and owner id. The copy keeps defaults for owner_name,
	 * original_video_id, databaseId, thumbnailName, tempFileName, viewsNumber, the counters and
	 * the per-user flags.
	 */
	public TiltrVideo copySharedVideo() {
		TiltrVideo video = new TiltrVideo();
		video.setId_azure(this.id_azure);
		video.setCached(false);
		// Records the time of the copy, not the source's downloaded_at.
		video.setDownloaded_at(new Date());
		video.setFile_name(this.file_name);
		video.setFile_url(this.file_url);
		video.setFrames_number(this.frames_number);
		video.setIs_gyro(this.is_gyro);
		video.setIs_landscape(this.is_landscape);
		video.setUploading(false);
		video.setThumbnail_url(this.thumbnail_url);
		video.setShared_comments(this.shared_comments);
		video.setUpload_date(this.upload_date);
		video.setFileData(null);
		video.setVideoThumbnail(null);
		video.setUploader_id(this.uploader_id);
		video.setUploader_name(this.uploader_name);
		// Combined with setCached(false) above, the copy reports isDownlaoded as true while
		// isCached is false.
		video.setDownlaoded(true);
		video.setOwner_id(this.owner_id);
		
		return video;
	}

	public boolean isDownlaoded() {
		return isDownlaoded;
	}

	public void setDownlaoded(boolean isDownlaoded) {
		this.isDownlaoded = isDownlaoded;
	}

	public boolean isViewSynced() {
		return isViewSynced;
	}

	public void setViewSynced(boolean isViewSynced) {
		this.isViewSynced = isViewSynced;
	}

	public int getViewsNumber() {
		return viewsNumber;
	}

	public void setViewsNumber(int viewsNumber) {
		this.viewsNumber = viewsNumber;
	}
}
