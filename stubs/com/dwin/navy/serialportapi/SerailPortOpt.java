/*
 * Stand-in for the DWIN serial port API (a vendor library that no registry serves): openDev(n) opens the
 * device file ttyS<n> for reading and writing in the folder named by the system property "serialport.dir"
 * (default /dev), when that file exists. Line settings (speed, parity) are not applied here.
 */
package com.dwin.navy.serialportapi;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerailPortOpt {
	public int mDevNum;
	public int mSpeed;
	public int mDataBits;
	public int mStopBits;
	public int mParity;
	public FileDescriptor mFd = null;
	private RandomAccessFile device = null;

	public FileDescriptor openDev(int devNum) {
		File file = new File(System.getProperty("serialport.dir", "/dev"), "ttyS" + devNum);
		try {
			if (!file.exists()) {
				throw new IOException("no device " + file);
			}
			device = new RandomAccessFile(file, "rw");
			mFd = device.getFD();
		} catch (IOException e) {
			device = null;
			mFd = null;
		}
		return mFd;
	}

	public int setSpeed(FileDescriptor fd, int speed) {
		return 0;
	}

	public int setParity(FileDescriptor fd, int dataBits, int stopBits, int parity) {
		return 0;
	}

	public InputStream getInputStream() {
		return new FileInputStream(mFd);
	}

	public OutputStream getOutputStream() {
		return new FileOutputStream(mFd);
	}

	public void closeDev(FileDescriptor fd) {
		try {
			if (device != null) {
				device.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		device = null;
		mFd = null;
	}
}
