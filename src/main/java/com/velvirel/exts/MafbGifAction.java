package com.velvirel.exts;

/**
 * GIF 播放监听接口。
 *
 */
public interface MafbGifAction {
  /**
   * 解析状态回调的方法。
   */
  void parseOk(boolean parseStatus, int frameIndex);
}
