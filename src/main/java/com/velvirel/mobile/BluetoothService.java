/*
 * Manages one serial Bluetooth link through three worker threads: AcceptThread waits for incoming
 * connections, ConnectThread dials out, and ConnectedThread reads from an established socket and
 * posts each read to the handler. Thread fields and state change only under the service's monitor,
 * and every state change posts message 1. Both the accept and dial paths end in connected(), which
 * cancels the other threads and starts the reader. A failed dial or a dropped link calls
 * connectionEnded, which resets to STATE_NONE only if the ending thread is still the current one.
 */
package com.velvirel.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 
 * @类说明: 串口蓝牙（SPP）服务：监听、连接、收发数据。
 * 发给 handler 的消息：1 状态变化（arg1 新状态），2 收到数据（arg1 字节数，obj 缓冲区），4 已连接（data 中 device_name）。
 *
 */
public class BluetoothService {
	private static final String NAME = "MafbBluetooth";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;        // 无
	public static final int STATE_LISTEN = 1;      // 监听中
	public static final int STATE_CONNECTING = 2;  // 连接中
	public static final int STATE_CONNECTED = 3;   // 已连接

	private final BluetoothAdapter adapter;
	private final Handler handler;
	/**
	 * Read and written only under the service lock; write() reads it inside the lock and does the
	 * socket write outside.
	 */
	private int state = STATE_NONE;
	private AcceptThread acceptThread = null;
	private ConnectThread connectThread = null;
	private ConnectedThread connectedThread = null;

	public BluetoothService(Context context, Handler handler) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * 
	 * @方法说明: 开始监听连接
	 */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		// An existing accept thread is kept, so calling start again does not open a second server
		// socket.
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * 
	 * @方法说明: 连接设备
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Any pending dial or live link is closed first, while the accept thread keeps listening
		// during the new dial.
		cancelConnect();
		cancelConnected();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		// Accept is cancelled only here and in stop, so once a link exists no further incoming
		// connection is taken.
		cancelAccept();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		// Message 4 is sent before the state-3 message, so the handler receives the device name
		// first.
		Message msg = handler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/**
	 * 
	 * @方法说明: 关闭全部连接
	 */
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}

	/**
	 * 
	 * @方法说明: 发送数据（仅已连接时）
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		// The state check and the thread fetch happen under the lock, but the blocking socket
		// write runs outside it so other synchronized calls are not held up.
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			thread = connectedThread;
		}
		thread.write(out);
	}

	/**
	 * These helpers are called only from synchronized methods, which guard the thread fields they
	 * clear.
	 */
	private void cancelAccept() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}

	private void cancelConnect() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
	}

	private void cancelConnected() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	/* 连接失败或断开 */
	private synchronized void connectionEnded(Thread thread) {
		// The identity check ignores threads that were already replaced: a ConnectThread cancelled
		// by a newer connect() fails with IOException but must not reset the new attempt's state.
		if (thread == connectThread || thread == connectedThread) {
			connectThread = null;
			connectedThread = null;
			setState(STATE_NONE);
		}
	}

	/**
	 * Accepts null and swallows close errors, so the cancel paths work on threads whose socket was
	 * never created.
	 */
	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/* 监听外来连接 */
	private class AcceptThread extends Thread {
		private BluetoothServerSocket serverSocket = null;

		public AcceptThread() {
			try {
				// On failure serverSocket stays null and run() exits at once.
				serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			while (serverSocket != null) {
				BluetoothSocket socket;
				try {
					// Blocks until a peer connects; cancel() closing the server socket makes this
					// throw, which ends the loop.
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (BluetoothService.this) {
					// An incoming link is taken while listening or dialing; in any other state the
					// extra socket is closed.
					if (state == STATE_LISTEN || state == STATE_CONNECTING) {
						// connected() cancels this thread's server socket, so the next accept
						// throws and the loop ends.
						connected(socket, socket.getRemoteDevice());
					} else {
						close(socket);
					}
				}
			}
		}

		public void cancel() {
			close(serverSocket);
		}
	}

	/* 主动连接设备 */
	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket = null;

		public ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			try {
				// Discovery is stopped before dialing because an ongoing scan slows the
				// connection; a SecurityException from missing permission is ignored.
				adapter.cancelDiscovery();
			} catch (SecurityException e) {
			}
			try {
				// Creating the socket under this thread's lock pairs with the synchronized
				// cancel(), so cancel closes either nothing or the fully created socket.
				synchronized (this) {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				socket.connect();
			} catch (IOException e) {
				close(socket);
				connectionEnded(this);
				return;
			}
			synchronized (BluetoothService.this) {
				// A newer connect() or stop() has replaced this thread, so the socket it just
				// opened is discarded.
				if (connectThread != this) {
					close(socket);
					return;
				}
				// Cleared before connected() so that its cancelConnect does not close the socket
				// being handed over.
				connectThread = null;
				connected(socket, device);
			}
		}

		public synchronized void cancel() {
			close(socket);
		}
	}

	/* 已连接：读取数据 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream input = null;
		private OutputStream output = null;

		public ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			// If the constructor failed to get the streams, input is null and the thread goes
			// straight to connectionEnded.
			while (input != null) {
				try {
					// A fresh buffer is used for each read because the handler receives the array
					// itself and processes it later; reusing one would let the next read overwrite
					// pending data.
					byte[] buffer = new byte[1024];
					int count = input.read(buffer);
					// A negative count means the peer closed the stream.
					if (count < 0) {
						break;
					}
					handler.obtainMessage(2, count, -1, buffer).sendToTarget();
				} catch (IOException e) {
					break;
				}
			}
			// Reached after end of stream, a read error, or cancel() closing the socket;
			// connectionEnded ignores it if this thread has already been replaced.
			connectionEnded(this);
		}

		public void write(byte[] bytes) {
			try {
				output.write(bytes);
				output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			close(socket);
		}
	}
}
