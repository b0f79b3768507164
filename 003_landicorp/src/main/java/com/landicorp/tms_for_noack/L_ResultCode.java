/*
 * Pairs an integer result code with a text description, and defines the known codes together with
 * their message strings. Code and text are set independently, through the constructor or the
 * setters. autoDespriction picks the text that matches a given code from the constants below.
 * Codes 1 and 2 and their messages are protected, so only the package and subclasses can reach
 * them.
 */
package com.landicorp.tms_for_noack;

public class L_ResultCode {

    /**
     * Holds any int; nothing checks it against the constants below.
     */
    private int Code;
    private String CodeDespriction;

    /**
     * Code 0 has no message constant; autoDespriction gives it the literal text "Success."
     */
    public static final int TRANS_SUCCESS = 0;
    /**
     * Codes 1 and 2 and their messages are protected, so only this package and subclasses see
     * them.
     */
    protected final static int TRANS_ERROR_NOT_OVER = 1;
    protected final static String TRANS_ERROR_NOT_OVER_MESSAGE = "Parse the wave data isn't over!";
    protected final static int TRANS_ERROR_ALREADY_OVER = 2;
    protected final static String TRANS_ERROR_ALREADY_OVER_MESSAGE = "Parse the wave data is already over!";
    public final static int TRANS_RECV_ERROR_HAS_NOISE = 3;
    public final static String TRANS_RECV_ERROR_HAS_NOISE_MESSAGE = "Failed to decode audio waveform, prompt send command again.";
    public final static int TRANS_RECV_ERROR_MALLOC_MEMORY = 4;
    public final static String TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE = "Not enough memory, call closeAudioResource and open device again.";
    public final static int TRANS_ERROR_TIMEOUT = 5;
    public final static String TRANS_ERROR_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";
    public final static int TRANS_DECODE_ERROR_BYTEFORMAT = 6;
    public final static String TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE = "Byte format error, prompt send command again.";
    public final static int TRANS_DECODE_ERROR_FRAMEFORMAT = 7;
    public final static String TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE = "Frame format error, prompt send command again.";
    /**
     * No case lists code 8, but the default branch gives it this message all the same.
     */
    public final static int TRANS_ERROR_UNKNOWN = 8;
    public final static String TRANS_ERROR_UNKNOWN_MESSAGE = "Unknown Error, call closeResource and open device again.";
    public final static int TRANS_ERROR_TRACK_FAILED = 9;
    public final static String TRANS_ERROR_TRACK_FAILED_MESSAGE = "AudioTrack write data error, you must call openDevice again.";
    public final static int TRANS_ERROR_RECORD_FAILED = 10;
    public final static String TRANS_ERROR_RECORD_FAILED_MESSAGE = "AudioRecord read data error, you must call openDevice again.";
    public final static int TRANS_EXCHANGE_ERROR_STATE = 11;
    public final static String TRANS_EXCHANGE_ERROR_STATE_MESSAGE = "Exchage state error,prompt send command again.";
    public final static int TRANS_ERROR_USER_CANCEL_SUCCESS = 12;
    public final static String TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE = "Cancel success.";
    public final static int TRANS_ERROR_USER_CANCEL_FAILED = 13;
    public final static String TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE = "Cancel failed.";
    /**
     * Code 14 uses the same text as code 5, so the text alone cannot tell the two apart.
     */
    public final static int TRANS_ERROR_DATA_TIMEOUT = 14;
    public final static String TRANS_ERROR_DATA_TIMEOUT_MESSAGE = "Timeout,prompt check the device is power on. ";

    /**
     * Codes 17 and 18 have no message constant; autoDespriction gives them the unknown-error text.
     */
    public final static int TRANS_ERROR_REPEAT = 17;
    public final static int TRANS_ERROR_SUBFRAME = 18;

    /**
     * Codes 15, 16 and 19 are not defined here, so autoDespriction gives them the unknown-error
     * text.
     */
    public final static int TRANS_ERROR_BLUETOOTH_DISCONNECTED = 20;
    public final static String TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE = "Bluetooth channel disconnected";


    /**
     * Stores both values as given; the description is not derived from the code.
     */
    public L_ResultCode(int code, String codeDespriction)
    {
        this.Code = code;
        this.CodeDespriction = codeDespriction;
    }
    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public String getCodeDespriction() {
        return CodeDespriction;
    }

    public void setCodeDespriction(String codeDespriction) {
        CodeDespriction = codeDespriction;
    }
    /**
     * Only the description changes; the stored code stays as it was. For example, new
     * L_ResultCode(0, null).autoDespriction(5) leaves getCode at 0 with the timeout text.
     */
    public void autoDespriction(int code)
    {
        switch (code)
        {
            case TRANS_ERROR_NOT_OVER:
                setCodeDespriction(TRANS_ERROR_NOT_OVER_MESSAGE);
                break;
            case TRANS_ERROR_ALREADY_OVER:
                setCodeDespriction(TRANS_ERROR_ALREADY_OVER_MESSAGE);
                break;
            case TRANS_RECV_ERROR_HAS_NOISE:
                setCodeDespriction(TRANS_RECV_ERROR_HAS_NOISE_MESSAGE);
                break;
            case TRANS_RECV_ERROR_MALLOC_MEMORY:
                setCodeDespriction(TRANS_RECV_ERROR_MALLOC_MEMORY_MESSAGE);
                break;
            case TRANS_ERROR_TIMEOUT:
                setCodeDespriction(TRANS_ERROR_TIMEOUT_MESSAGE);
                break;
            case TRANS_DECODE_ERROR_BYTEFORMAT:
                setCodeDespriction(TRANS_DECODE_ERROR_BYTEFORMAT_MESSAGE);
                break;
            case TRANS_DECODE_ERROR_FRAMEFORMAT:
                setCodeDespriction(TRANS_DECODE_ERROR_FRAMEFORMAT_MESSAGE);
                break;
            case TRANS_ERROR_TRACK_FAILED:
                setCodeDespriction(TRANS_ERROR_TRACK_FAILED_MESSAGE);
                break;
            case TRANS_ERROR_RECORD_FAILED:
                setCodeDespriction(TRANS_ERROR_RECORD_FAILED_MESSAGE);
                break;
            case TRANS_EXCHANGE_ERROR_STATE:
                setCodeDespriction(TRANS_EXCHANGE_ERROR_STATE_MESSAGE);
                break;
            case TRANS_SUCCESS:
                setCodeDespriction("Success.");
                break;
            case TRANS_ERROR_USER_CANCEL_SUCCESS:
                setCodeDespriction(TRANS_ERROR_USER_CANCEL_SUCCESS_MESSAGE);
                break;
            case TRANS_ERROR_USER_CANCEL_FAILED:
                setCodeDespriction(TRANS_ERROR_USER_CANCEL_FAILED_MESSAGE);
                break;
            case TRANS_ERROR_DATA_TIMEOUT:
                setCodeDespriction(TRANS_ERROR_DATA_TIMEOUT_MESSAGE);
                break;
            case TRANS_ERROR_BLUETOOTH_DISCONNECTED:
                setCodeDespriction(TRANS_ERROR_BLUETOOTH_DISCONNECTED_MESSAGE);
                break;
            // Codes 0 to 7, 9 to 14 and 20 get their own text. Every other code gets the
            // unknown-error text.
            default:
                setCodeDespriction(TRANS_ERROR_UNKNOWN_MESSAGE);
                break;
        }

    }


}
