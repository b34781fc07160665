/*
 * Opens and drives serial ports named like "COM3" through SerailPortOpt, keeping one instance per
 * name in the static SerialList. createSerialPort parses the device number and stores the line
 * settings; openPort opens the device, applies speed and parity and creates the reader thread.
 * startReadThread has to come after a successful openPort, because the thread only exists from
 * then on. The reader thread hands each received chunk to the callback as GBK text plus a hex
 * listing. sendDatas writes either a JSON array of byte values or GBK-encoded text.
 */
package com.velvirel.exts;

import com.dwin.navy.serialportapi.SerailPortOpt;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 串口操作处理类。
 */
public class MafbSerialPort {
  /**
   * 用来存储串口列表
   */
  public static final HashMap<String, MafbSerialPort> SerialList = new HashMap<String, MafbSerialPort>();

  /**
   * Native port wrapper that holds both the settings and the file descriptor; a null mFd is how
   * the rest of the class tells that the port is not open.
   */
  private SerailPortOpt serialPort;
  private String portName;

  /**
   * 输入流
   */
  private InputStream mInputStream;
  /**
   * 输出流
   */
  protected OutputStream mOutputStream;
  /**
   * 读取数据线程
   */
  private ReadThread mReadThread;

  /**
   * 接收数据的回调方法 callback
   */
  private SerialPortCallback callback;

  /**
   * 构造方法，创建串口操作对象
   */
  public MafbSerialPort() {
    serialPort = new SerailPortOpt();
    portName = null;
  }

  /**
   * 将二进制转换字符串打印出来
   *
   * @param src
   * @param size
   * @return String
   */
  private static String bytesToHexString(byte[] src, int size) {
    String ret = "";
    // Returns null rather than an empty string for no data.
    if (src == null || size <= 0) {
      return null;
    }
    for (int i = 0; i < size; i++) {
      // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints "ff" and not
      // "ffffffff"; bytes {0x0A, 0xFF} with size 2 give "0x0a,0xff".
      String hex = Integer.toHexString(src[i] & 0xFF);
      if (hex.length() < 2) {
        hex = "0" + hex;
      }
      if (i > 0) { ret += ","; }
      ret += "0x" + hex;
    }
    return ret;
  }

  private static int getDevNum(String portName) {
    int devNum = -1;
    // " com3" is trimmed and upper-cased to "COM3", and the first "COM" is removed to leave "3",
    // which parses to 3; a remainder that is not a number keeps -1.
    String s = portName.trim().toUpperCase().replaceFirst("COM", "");
    try {
      devNum = Integer.parseInt(s);
    } catch (Exception e) {
    }

    return devNum;
  }

  public static MafbSerialPort createSerialPort(String portName, int speed, int bits, int stopBits, SerialPortCallback callback) {
    MafbSerialPort serialPort;
    // Lookup uses the exact name string, so "COM3" and "com3" get separate entries; for a name
    // already cached, the new settings and callback are ignored.
    if (!SerialList.containsKey(portName)) {
      int mDevNum = getDevNum(portName);
      if (mDevNum == -1) {
        // An unparsable name is not cached.
        return null;
      }

      serialPort = new MafbSerialPort();
      serialPort.portName = portName;
      serialPort.callback = callback;

      serialPort.setParam(mDevNum, speed, bits, stopBits);
      SerialList.put(portName, serialPort);
    } else {
      serialPort = SerialList.get(portName);
    }

    return serialPort;
  }

  /**
   * 设置串口参数
   *
   * @param mDevNum  串口号
   * @param speed    波特率
   * @param bits     数据位
   * @param stopBits 停止位
   */
  public void setParam(int mDevNum, int speed, int bits, int stopBits) {
    serialPort.mDevNum = mDevNum;
    serialPort.mSpeed = speed;
    serialPort.mDataBits = bits;
    serialPort.mStopBits = stopBits;
    serialPort.mParity = 110;
  }

  /**
   * 打开串口
   */
  public boolean openPort() {
    // Only opens when no descriptor is held, so repeated calls return true without reopening or
    // creating a second thread.
    if (serialPort.mFd == null) {
      serialPort.openDev(serialPort.mDevNum);
      if (serialPort.mFd == null) {
        // openDev leaving mFd null is the only failure signal checked.
        return false;
      }
      // 设置串口
      serialPort.setSpeed(serialPort.mFd, serialPort.mSpeed);
      serialPort.setParity(serialPort.mFd, serialPort.mDataBits, serialPort.mStopBits, serialPort.mParity);

      // 获取打开的串口中的输入输出流，以便于串口数据的收发
      mInputStream = serialPort.getInputStream();
      mOutputStream = serialPort.getOutputStream();
      // Created but not started; startReadThread starts it.
      mReadThread = new ReadThread();
    }

    return true;
  }

  /**
   * 关闭串口
   */
  public void closePort() {
    if (mReadThread != null) {
      // 关闭串口之前要先把接受数据的线程关闭否则会空指针
      mReadThread.interrupt();
      mReadThread = null;
    }
    if (serialPort.mFd != null) {
      serialPort.closeDev(serialPort.mFd);
    }
  }

  /**
   * 开启读取消息的线程
   */
  public void startReadThread() {
    // A Thread can be started only once, so later calls do nothing while it runs or after it ends.
    if (mReadThread.getState() == Thread.State.NEW) {
      mReadThread.start();
    }
  }

  /**
   * 发送数据：JSON 数组形式按字节发送，否则按 GBK 编码发送字符串。
   *
   * @param data 字符串格式
   */
  public boolean sendDatas(String data) {
    // Stays false if the port is not open, the JSON is malformed or the write throws.
    boolean ec = false;
    if (serialPort.mFd != null) {
      byte[] dataBytes = null;

      // "[1,2,255]" becomes bytes 0x01,0x02,0xFF; the byte cast keeps the low 8 bits, so 256 is
      // sent as 0x00, and an element that is not an integer makes the call return false.
      if (data.startsWith("[") && data.endsWith("]")) {
        try {
          JSONArray dataList = new JSONArray(data);
          dataBytes = new byte[dataList.length()];
          for (int index = 0; index < dataList.length(); index++) {
            dataBytes[index] = (byte) dataList.getInt(index);
          }
        } catch (JSONException e) {
          return ec;
        }
      } else {
        try {
          dataBytes = data.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
          // Falls back to the platform default charset.
          dataBytes = data.getBytes();
        }
      }
      if (dataBytes != null) {
        try {
          mOutputStream.write(dataBytes);
          mOutputStream.flush();
        } catch (Exception e) {
          e.printStackTrace();
          return ec;
        }
      }
      ec = true;
    }
    return ec;
  }

  /**
   * 自己封装的一个接口，目的是要把接收到的数据回调方法里面去
   */
  public interface SerialPortCallback {
    /**
     * 回调的方法
     */
    void onReceived(String portName, String text, String hex);
  }

  /**
   * 收数据线程
   */
  private class ReadThread extends Thread {
    /**
     * Reused across reads; each callback only sees the first size bytes.
     */
    byte[] buf = new byte[512];

    @Override
    public void run() {
      super.run();
      //判断线程是否被中断，以便安全地结束线程
      while (!isInterrupted()) {
        int size = 0;
        if (mInputStream == null) {
          return;
        }
        try {
          // A read error leaves size at 0 and the loop tries again; a return of -1 is also skipped
          // by the size check.
          size = mInputStream.read(buf);
        } catch (Exception e) {
        }
        if (size > 0) {
          // size为接收数据的字节大小
          String text = "";
          String hex = "";
          try {
            hex = bytesToHexString(buf, size);
            text = new String(buf, 0, size, "GBK");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          // Runs on the reader thread, not the UI thread.
          callback.onReceived(portName, text, hex);
        }
      }
    }
  }

}
