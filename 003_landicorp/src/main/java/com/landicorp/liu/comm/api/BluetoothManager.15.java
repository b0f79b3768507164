package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.utils.Util;

@SuppressLint("DefaultLocale")
public class BluetoothManager extends CommunicationManagerBase{

    private int downloadVendor = 0;//联迪=0 新大陆=1
    private DownloadCallback dlCallback = null;
    private DownloadCallback dlCallback_temp = null;

    private void downLoad_cfg(String filePath, DownloadCallback dlCB, String harConfig){
        BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"filePath=" + filePath +",hardcfg="+harConfig);
        // Reset on every call so a previous NLP file does not carry over.
        downloadVendor = 0;
        dlCallback_temp = dlCB;
        // Assigned before any error check because the error threads below read dlCallback when
        // they run, not when they are started.
        dlCallback = dlCallback_temp;

        // The suffix match is case-sensitive: only "NLP" or "nlp" set vendor 1, so "Nlp" stays 0.
        if(filePath.endsWith("NLP") || filePath.endsWith("nlp")) {
            BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"newLand download--0");
            downloadVendor = 1;
        }
        byte[] rawFileData = file2Bytes(filePath);
        // a single-byte result is an error code from file2Bytes
        if(rawFileData.length == 1){
            BluetoothLog.w("BluetoothCommManager",""+Util.getMethodLine()+"downLoad FileNotFoundException");
            // Code 1 maps to -4 and code 2 to -5. Any other single byte returns with no callback
            // at all.
            switch (rawFileData[0]) {
                case 1:
                    // Errors are reported on a new thread, so the callback fires only after
                    // downLoad_cfg has returned.
                    new Thread(){
                        @Override
                        public void run()
                        {
                            if(dlCallback != null)
                                dlCallback.onDownloadError(-4);
                        }}.start();
                    break;
                case 2:
                    new Thread(){
                        @Override
                        public void run()
                        {
                            if(dlCallback != null)
                                dlCallback.onDownloadError(-5);
                        }}.start();
                    break;
                default:
                    break;
            }
            return;
        }

        int fileLen = rawFileData.length;
        if(fileLen < 16){
            BluetoothLog.e("BluetoothCommManager",""+Util.getMethodLine()+"fileLen<16, no surport this file");
            new Thread(){
                @Override
                public void run()
                {
                    if(dlCallback != null)
                        dlCallback.onDownloadError(-1);
                }}.start();
            return;
        }

        byte[] newFileData = unsFileFilter(rawFileData, harConfig);
        // A lone byte 1 means no match for harConfig. Other single-byte results go on to
        // downLoad_old.
        if(newFileData.length == 1 && newFileData[0] == (byte)1){
            BluetoothLog.e("BluetoothCommManager",""+Util.getMethodLine()+"NOT_FIND_MATCH_FILE");
            new Thread(){
                @Override
                public void run()
                {
                    if(dlCallback != null)
                        dlCallback.onDownloadError(-18);
                }}.start();
            return;
        }
        downLoad_old(newFileData, dlCB);
    }
}
