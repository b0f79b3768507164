/*
 * Sends and receives payloads over a serial port in frames of STX 0x02, a two-byte packed BCD
 * length, the payload, ETX 0x03 and an LRC byte. connect opens and configures the port before send
 * or receive are used. receive and simpleSendAndReceive use the same reading steps: skip bytes
 * until STX, then read the length, the payload and the two-byte trailer in turn. Each failure path
 * closes the port. abort sets a volatile flag and closes the port, so later read or write failures
 * are reported as CommunicateInterruptException instead of a timeout.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.io.IOException;
import java.net.SocketAddress;

public class SerialPortConnection implements Connection {
  private SerialPort serialPort;
  /**
   * Both values are in milliseconds and are passed to each read or write call. recvTimeout also
   * limits the total time spent looking for STX.
   */
  private int sendTimeout = 5 * 1000, recvTimeout = 5 * 1000;

  public SerialPortConnection(SerialPort serialPort) {
    super();
    this.serialPort = serialPort;
  }

  @Override
  public boolean isSimpleIO() {
    return false;
  }

  @Override
  public byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data)
      throws IOException,
      CommunicateTimeoutException,
      CommunicateRejectException,
      CommunicateInterruptException {
    // Marks the start of the overall budget for finding STX, checked on every byte read.
    long startTime = System.currentTimeMillis();
    byte[] recvHead = new byte[1];
    // The loop reads one byte at a time and continues only while each read returns exactly one
    // byte. Any other result falls through to the timeout exception at the end of the method.
    while (1 == serialPort.read(recvHead, recvTimeout)) {
      if (System.currentTimeMillis() - startTime > recvTimeout) {
        checkAbortedAndDisabledAbort();
        serialPort.close();
        throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
      }
      // Bytes other than STX are dropped, with a 100 ms pause before the next one is read.
      if (recvHead[0] == 0x02) { // receive first byte
        byte[] recvLenBuffer = new byte[2];
        if (recvLenBuffer.length != serialPort.read(recvLenBuffer, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        // Bytes 0x00 0x05 become "0005", so five payload bytes are read next.
        int recvLen = readLength(recvLenBuffer);
        byte[] respData = new byte[recvLen];
        if (respData.length != serialPort.read(respData, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        byte[] recvEnd = new byte[2];
        if (recvEnd.length != serialPort.read(recvEnd, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        // A wrong ETX byte gives a plain IOException, without the abort check.
        if (recvEnd[0] != 0x03) {
          serialPort.close();
          throw new IOException();
        }
        // The LRC covers the length bytes, the payload and ETX but not STX, which matches how send
        // builds it. For length 0x00 0x01 and payload 0x41 the value is 0x00^0x01^0x41^0x03 =
        // 0x43.
        int lrc = 0;
        for (int i = 0; i < recvLenBuffer.length; i++) lrc = lrc ^ recvLenBuffer[i];
        for (int i = 0; i < respData.length; i++) lrc = lrc ^ respData[i];
        lrc = lrc ^ 0x03;
        if (lrc != recvEnd[1]) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new IOException();
        }
        FieldTypeUtil.logBuffer("SerialPortConnection-resp", respData);
        return respData;
      } else {
        try {
          Thread.sleep(100, 0);
        } catch (InterruptedException ex) {
        }
      }
    }
    checkAbortedAndDisabledAbort();
    serialPort.close();
    throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
  }

  @Override
  public void connect(SocketAddress localAddress)
      throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
    if (0 != serialPort.open()) {
      throw new IOException();
    }
    // Configures the port with fixed parameters, then drops any stale input so the first receive
    // does not see leftover bytes.
    serialPort.init(4, 78, 8);
    serialPort.clearInputBuffer();
  }

  @Override
  public void send(byte[] data)
      throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
    // frame: STX, BCD length, data, ETX, LRC
    byte[] len = BytesUtil.hexString2Bytes(String.format("%04d", data.length));
    // The length above is the payload size written as four decimal digits and packed two per byte,
    // so 123 bytes gives 0x01 0x23.
    byte[] pre = new byte[] {0x02};
    // ETX followed by a zero slot that is filled with the LRC once the frame is merged.
    byte[] post = new byte[] {0x03, 0x00};
    byte[] d = BytesUtil.merage(new byte[][] {pre, len, data, post});
    byte lrc = 0;
    // XORs from index 1 to the second-to-last byte, which skips STX and the LRC slot itself. This
    // matches the check done when receiving.
    for (int i = 1; i < d.length - 1; i++) {
      lrc = (byte) (lrc ^ d[i]);
    }
    d[d.length - 1] = lrc;
    FieldTypeUtil.logBuffer("SerialPortConnection", d);
    if (d.length != serialPort.write(d, sendTimeout)) {
      checkAbortedAndDisabledAbort();
      serialPort.close();
      throw new IOException();
    }
    try {
      // Each successful send pauses 500 ms before returning.
      Thread.sleep(500);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public byte[] receive()
      throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
    long startTime = System.currentTimeMillis();
    byte[] recvHead = new byte[1];
    // Same framing and checks as simpleSendAndReceive.
    while (1 == serialPort.read(recvHead, recvTimeout)) {
      if (System.currentTimeMillis() - startTime > recvTimeout) {
        checkAbortedAndDisabledAbort();
        serialPort.close();
        throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
      }
      if (recvHead[0] == 0x02) { // receive first byte
        byte[] recvLenBuffer = new byte[2];
        if (recvLenBuffer.length != serialPort.read(recvLenBuffer, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        int recvLen = readLength(recvLenBuffer);
        byte[] respData = new byte[recvLen];
        if (respData.length != serialPort.read(respData, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        byte[] recvEnd = new byte[2];
        if (recvEnd.length != serialPort.read(recvEnd, recvTimeout)) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
        }
        if (recvEnd[0] != 0x03) {
          serialPort.close();
          throw new IOException();
        }
        int lrc = 0;
        for (int i = 0; i < recvLenBuffer.length; i++) lrc = lrc ^ recvLenBuffer[i];
        for (int i = 0; i < respData.length; i++) lrc = lrc ^ respData[i];
        lrc = lrc ^ 0x03;
        if (lrc != recvEnd[1]) {
          checkAbortedAndDisabledAbort();
          serialPort.close();
          throw new IOException();
        }
        FieldTypeUtil.logBuffer("SerialPortConnection-resp", respData);
        return respData;
      } else {
        try {
          Thread.sleep(100, 0);
        } catch (InterruptedException ex) {
        }
      }
    }
    checkAbortedAndDisabledAbort();
    serialPort.close();
    throw new CommunicateTimeoutException("通讯失败\n数据接收超时", false);
  }

  @Override
  public void disconnect() throws IOException, CommunicateInterruptException {
    serialPort.close();
  }

  public int getSendTimeout() {
    return sendTimeout;
  }

  public void setSendTimeout(int sendTimeout) {
    this.sendTimeout = sendTimeout;
  }

  public int getRecvTimeout() {
    return recvTimeout;
  }

  public void setRecvTimeout(int recvTimeout) {
    this.recvTimeout = recvTimeout;
  }

  /**
   * Only abort sets this flag, and it stays set for the rest of this instance's life.
   */
  private volatile boolean isAbort;

  @Override
  public void abort() {
    this.isAbort = true;
    this.serialPort.close();
  }

  /**
   * The length is packed BCD, so bytes 0x01 0x23 give "0123", which is 123 payload bytes. A nibble
   * above 9 closes the port and is reported as IOException.
   */
  private int readLength(byte[] recvLenBuffer) throws IOException {
    try {
      return Integer.parseInt(BytesUtil.bytes2HexString(recvLenBuffer));
    } catch (NumberFormatException e) {
      serialPort.close();
      throw new IOException();
    }
  }

  /**
   * Called before the port is closed on a failure path, so an aborted read exits here and does not
   * close the port a second time.
   */
  private void checkAbortedAndDisabledAbort() throws CommunicateInterruptException {
    if (isAbort) {
      throw new CommunicateInterruptException();
    }
  }
}
