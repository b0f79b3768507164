package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

public class BluetoothManager_raw extends CommunicationManagerBase {

    private ConditionVariable mSetupBondCondition = null;

    private static ConditionVariable mCloseDeviceCondition = new ConditionVariable();

    private static android.os.Handler mCtrlHandler = null;

    private String pinCode = "0000";
    private boolean needSetpin = false;
    private boolean defaultNeedSetpin = false;

    private static boolean closeDevice = false;

    private BluetoothDevice btDevice = null;

    private static BluetoothDevice btDeviceCmp = null;

    private int creabBondCount = 0;

    private boolean isBreakOpenProcess = false;

    private boolean pairing = false;


    private static BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            BluetoothLog.e("BluetoothCommManager_raw", "receive disconnect state change broadcast:" + intent.getAction());

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                BluetoothLog.w("BluetoothCommManager_raw", "device is null");
                return;
            }

            BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_raw", "btDeviceCmp=" + btDeviceCmp);
            if (!btDeviceCmp.equals(device)) {
                BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
                return;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");
            }

            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                BluetoothLog.w("BluetoothCommManager_raw", "ACTION_CONNECTION_STATE_CHANGED state =" + state);

                switch (state) {
                    case BluetoothAdapter.STATE_DISCONNECTED:

                        BluetoothLog.e("BluetoothCommManager_raw", "disconnect state change--STATE_DISCONNECTED");
                        // notify the control handler of the disconnect (arg1 = 20)
                        if (mCtrlHandler != null) {
                            android.os.Message updateUiMessage = mCtrlHandler.obtainMessage();
                            updateUiMessage.arg1 = 20;

                            updateUiMessage.obj = null;
                            updateUiMessage.sendToTarget();
                        }

                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_CONNECTING");
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_CONNECTED");
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        BluetoothLog.e("BluetoothCommManager_raw", "STATE_DISCONNECTING");
                        break;
                    default:
                        break;
                }
            }
            //接收硬断开
            if (intent.getAction().equals(
                    BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothLog.w("BluetoothCommManager_raw", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");

                if (mCtrlHandler != null) {
                    android.os.Message updateUiMessage = mCtrlHandler.obtainMessage();
                    updateUiMessage.arg1 = 20;

                    updateUiMessage.obj = null;
                    updateUiMessage.sendToTarget();
                }

                // release a thread waiting for the device to close
                if (closeDevice && mCloseDeviceCondition != null) {
                    BluetoothLog.w("BluetoothCommManager_raw", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                    mCloseDeviceCondition.open();
                }
            }
        }
    };

    public static final int ON_RECEIVE = 1;

    private BroadcastReceiver bluetoothPairingRequest = new BroadcastReceiver() {//为了设置系统密码
        @Override
        public void onReceive(final Context context, Intent intent) {

            BluetoothLog.e("BluetoothCommManager_raw", "receive PairingRequest Broadcast:" + intent.getAction());

            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                BluetoothLog.w("BluetoothCommManager_raw", "device is null");
                return;
            }

            BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_raw", "btDeviceCmp=" + btDeviceCmp);
            if (!btDeviceCmp.equals(device)) {
                BluetoothLog.e("BluetoothCommManager_raw", "BluetoothDevice is not equal last,exit");
                return;
            } else {
                BluetoothLog.w("BluetoothCommManager_raw", "BluetoothDevice equal last,coutinue...");
            }


            if (intent.getAction().equals(
                    "android.bluetooth.device.action.PAIRING_REQUEST")) {
                BluetoothLog.w("BluetoothCommManager_raw", "PairingRequest");

                pairing = true;//此处我们置为真
                //获得配对类型
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                BluetoothLog.w("BluetoothCommManager_raw", "Pair type=" + type);
                try {
                    if (needSetpin) {
                        String psw = pinCode;
                        BluetoothLog.w("BluetoothCommManager_raw", "needSetpin=true--user ready setpin");
                        switch (type) {
                            case 0:
                                if (!ClsUtils.setPin(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPin fail");
                                }
                                break;
                            case 1:
                                if (!ClsUtils.setPasskey(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPasskey fail");
                                }
                                break;
                            case 2:
                            case 3:
                                if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPairingConfirmation fail");
                                }
                                break;
                            case 4:
                                // nothing to set for this pairing type
                                break;
                            case 5:
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
                                }
                                break;
                            default:
                                BluetoothLog.e("BluetoothCommManager_raw", "Incorrect pairing type received");
                        }
                    } else if (defaultNeedSetpin) {
                        // the default pin is the last four characters of the device name
                        String psw = device.getName().substring(device.getName().length() - 4);
                        BluetoothLog.w("BluetoothCommManager_raw", "defaultNeedSetpin=true--ready setpin");
                        switch (type) {
                            case 0:
                                if (!ClsUtils.setPin(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPin fail");
                                }
                                break;
                            case 1:
                                if (!ClsUtils.setPasskey(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPasskey fail");
                                }
                                break;
                            case 2:
                            case 3:
                                if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setPairingConfirmation fail");
                                }
                                break;
                            case 4:
                                // nothing to set for this pairing type
                                break;
                            case 5:
                                if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, psw)) {
                                    BluetoothLog.e("BluetoothCommManager_raw", "setRemoteOutOfBandData fail");
                                }
                                break;
                            default:
                                BluetoothLog.e("BluetoothCommManager_raw", "Incorrect pairing type received");
                        }
                    } else {
                        BluetoothLog.w("BluetoothCommManager_raw", "defaultNeedSetpin=false--not setpin");
                    }
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager_raw", "PAIRING failed");
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals(
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothLog.w("BluetoothCommManager_raw", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + device.getBondState());
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDING--is bonding......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDED--finish bonding");
                        if (mSetupBondCondition != null) {
                            mSetupBondCondition.open();
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_BONDED--mSetupBondCondition.open");
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded");
                        if (isBreakOpenProcess) {
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + isBreakOpenProcess);
                            if (mSetupBondCondition != null) {
                                mSetupBondCondition.open();
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--isBreakOpenProcess=" + isBreakOpenProcess);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing=" + pairing);
                            if (!pairing) {
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--creatBondCount=" + creabBondCount);
                                if (creabBondCount < 6) {
                                    //connect again
                                    try {
                                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--createBond again...");
                                        creabBondCount++;
                                        if (!ClsUtils.createBond(btDevice.getClass(), btDevice)) {
                                            BluetoothLog.e("BluetoothCommManager_raw", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BluetoothLog.e("BluetoothCommManager_raw", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                    }
                                } else {//connect fail
                                    if (mSetupBondCondition != null) {
                                        mSetupBondCondition.open();
                                        BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                                    }
                                }
                            } else {
                                BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--no bonded--pairing, no createBond again");
                                if (mSetupBondCondition != null) {
                                    mSetupBondCondition.open();
                                    BluetoothLog.w("BluetoothCommManager_raw", "BOND_NONE--mSetupBondCondition.open");
                                }
                            }
                        }

                        break;
                }
            }
        }
    };

}
