/*
 * Holds one captured image as raw bytes, with its frame orientation and a front-camera marker,
 * both stored as plain ints.
 */
package com.qualator.tiltr.Models;

public class ImageTaken {
	private byte[] imgData;
	private int frameOrientation;
	private int isFrontCam;

	public int getIsFrontCam() {
		return isFrontCam;
	}
	public void setIsFrontCam(int isFrontCam) {
		this.isFrontCam = isFrontCam;
	}
	public byte[] getImgData() {
		return imgData;
	}
	public void setImgData(byte[] imgData) {
		this.imgData = imgData;
	}
	public int getFrameOrientation() {
		return frameOrientation;
	}
	public void setFrameOrientation(int frameOrientation) {
		this.frameOrientation = frameOrientation;
	}
}
