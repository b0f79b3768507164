/*
 * Sends every entry of a directory over an open Bluetooth socket, one at a time, and does all of
 * its work in the constructor. Each entry gets its own L_landiDownload, whose downLoad result
 * decides the outcome, and downloadEnd runs after each attempt. The first failure stops the loop.
 * Callers read the outcome from errCode (0 or 1) and errMsg.
 */
package com.landicorp.tms_for_noack;

import android.bluetooth.BluetoothSocket;

import java.io.File;

public class L_tmsSend {
    private static final String DEBUG_TAG = "L_tmsSend";
    /**
     * Messages pile up across files with no separator; two successes give "tmsSend
     * successfultmsSend successful".
     */
    public String errMsg = "";
    public int errCode = 0;

    public L_tmsSend(BluetoothSocket bluetoothSocket, String path){

        // A null socket or path sets errCode to 1 and returns before any file is touched.
        if ((bluetoothSocket==null)||(path==null))
        {
            L_BluetoothLog.e(DEBUG_TAG, "(bluetoothSocket==null)||(path==null)");
            errCode =1;
            errMsg += "bluetoothSocket=null||path=null";
            return;
        }
        L_BluetoothLog.d(DEBUG_TAG, "bluetoothSocket="+bluetoothSocket+",path="+path);
        File f_dirpath = new File(path);
        // listFiles returns null when the path is not a readable directory; its order is not
        // specified, and subdirectories are included and passed on like files.
        File[] filelist=f_dirpath.listFiles();

        // An empty directory skips the loop, leaving errCode at 0 and errMsg empty.
        if (filelist==null)
        {
            errMsg += "path error";
            errCode =1;
            return;
        }

        String filePath  = "";
        for(int i=0;i<filelist.length;i++) {
            L_BluetoothLog.d(DEBUG_TAG, "i="+i+",file name="+filelist[i].getName());
            filePath = filelist[i].getAbsolutePath();
            L_BluetoothLog.d(DEBUG_TAG, "i="+i+",filePath="+filePath);
            L_landiDownload landi_download = new L_landiDownload(bluetoothSocket,filePath);

            int dlRet = landi_download.downLoad(filePath,null );

            if ( dlRet != 0 ){
                L_BluetoothLog.e(DEBUG_TAG, "landi_download.downLoad failed,ret="+dlRet);
                // Codes -6, -8 and any code not listed all add the same unknown-error text.
                switch(dlRet ){
                    case -8:
                        errMsg += "unknown error";
                        break;
                    case -7:
                        errMsg += "it is downloading currently, it can not download now.";
                        break;
                    case -5:
                        errMsg += "file transmit error" ;
                        break;
                    case -4:
                        errMsg += "Failed to operate the file" ;
                        break;
                    case -3:
                        errMsg += "file path error" ;
                        break;
                    case -2:
                        errMsg += "handshark error" ;
                        break;
                    case -1:
                        errMsg += "unsurpported file error" ;
                        break;
                    default:
                        errMsg += "unknown error" ;
                        break;
                }
                errCode =1;
            }else {
                errMsg += "tmsSend successful" ;
                // A success resets errCode, so only the outcome of the last file attempted is
                // kept.
                errCode = 0;
            }

            // downloadEnd runs before the failure check, so it is called for failed transfers as
            // well.
            landi_download.downloadEnd();
            if (errCode !=0)
            {
                L_BluetoothLog.e(DEBUG_TAG, "i="+i+",download error happen");
                return;
            }
        }
    }

}
