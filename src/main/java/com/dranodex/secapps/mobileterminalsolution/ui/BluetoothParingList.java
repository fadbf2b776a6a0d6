/*
 * Lets the user pick a Bluetooth printer from a list and hands its name and MAC address back to
 * the calling activity. A static check also reports whether exactly one matching paired printer
 * exists. onCreate reads the expected name prefix, link type and view type from the launching
 * intent, builds the list, then startScan either lists bonded devices or runs classic discovery
 * whose receiver fills the list. Tapping an unbonded row starts classic bonding or a BLE GATT
 * connection, and the bond-state receiver or GATT callback finishes with the result. The socket,
 * GATT handle, receiver flags and discovery flag are shared fields released by closeSocket and
 * stopProcessing, which run before every finish and in onStop and onDestroy.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.applink.TranRecord;
import com.dranodex.secapps.mobileterminalsolution.dialog.AlertDialog2;
import com.dranodex.secapps.mobileterminalsolution.dialog.ListDialog;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Row taps from the device list arrive in onItemClick, and permission results are handled in
 * onRequestPermissionsResult for request code 200.
 */
public class BluetoothParingList extends NavigableActivity implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemClickListener{
    static final String TAG = "BluetoothParingList";

    /**
     * Delegates with a null deviceInfo, so only the result code is produced.
     */
    public static int checkBluetooth(String deviceName, Context context, Activity activity) {
        return checkBluetooth(deviceName, context, activity, null);
    }

    /**
     * Returns 0 when the check passes or when the printer type is not 14, 15, 17 or 18. Otherwise
     * it returns a negative code: -1 no adapter, -4 OS below API 18 for type 14, -3 no BLE
     * feature, -10 no coarse location permission, -2 adapter off, -5 no matching bonded device, -8
     * more than one. A non-null deviceInfo needs at least two slots and receives the name and MAC
     * of the last device counted.
     */
    public static int checkBluetooth(String deviceName, Context context, Activity activity, String[] deviceInfo) {

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        int printerType = PrinterModelHelper.getPrinterType(activity);
        // 1. 블루투스로 연결하는 단말이 아니면 점검하지 않는다
        if (14 != printerType
                && 17 != printerType
                && 15 != printerType
                && 18 != printerType) {
            return 0;
        }

        // 2. 블루투스를 지원하지 않는 단말
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) return -1; // 블루투스 미 지원

        // 3. 블루투스 사용 가능 여부
        if (14 == printerType) {
            // The BLE and permission checks run only for type 14 and in this order, so an old OS
            // reports -4 even if the permission is also missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return -4; // BLE 미 지원 OS
            // BLE 지원
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return -3;
            // 4. ACCESS_COARSE_LOCATION 권한 확인
            if(!hasLocationPermission(activity)) return -10;
        }

        // This check follows the type-14 checks, so a missing location permission is reported as
        // -10 even when Bluetooth is off.
        if (!adapter.isEnabled()) return -2; // 블루투스가 꺼져 있어서 더 이상 진행할 수 없습니다.


        // 5. 페어링된 단말 중 모델명과 이름이 일치하는 단말을 찾는다
        String modelName = PrinterModelHelper.getPrinterShortName(activity);
        // Counts bonded devices that match the model name; with deviceName set, only the device
        // whose MAC equals it is counted.
        int deviceMatchCount = 0;
        for (BluetoothDevice device : defaultAdapter.getBondedDevices()) {
            String name = device.getName();
            boolean matches = true;
            if (null != name) {
                // Type 15 accepts the model name anywhere in the device name. Other types need the
                // name to start with it, through the regex modelName + ".*", so regex characters
                // in the model name take effect. For example "ABC" matches "ABC-1" for any type,
                // but "X-ABC" only for type 15.
                if (15 == printerType) {
                    matches = name.contains(modelName);
                }
                else {
                    matches = name.matches(modelName + ".*");
                    if (true == matches) {
                        // A name that starts with the model name but contains the excluded model
                        // string is dropped.
                        if (true == name.contains("SMT-M230")) {
                            matches = false;
                        }
                    }
                }
            }
            else matches = false;
            if (true == matches) {
                // 6. 주소가 지정된 경우 해당 주소의 단말만 센다
                if (null != deviceName) {
                    // deviceName is compared with the MAC address here, not with the name.
                    // Example: bonded "ABC1" and "ABC2" with deviceName null give a count of 2 and
                    // -8; with deviceName set to ABC2's MAC the count is 1 and the result is 0.
                    if (true == device.getAddress().equals(deviceName)) deviceMatchCount++;
                    else continue;
                } else deviceMatchCount++;
                // 7. 디바이스정보(이름, MAC) 파라미터 세팅
                if (null != deviceInfo) {
                    // Overwritten on each counted match, so after a -8 result it holds the last
                    // matching device.
                    deviceInfo[0] = device.getName();
                    deviceInfo[1] = device.getAddress();
                }
            }
        }

        // More than one match is checked first, so -8 wins over -5; exactly one match falls
        // through to 0.
        if (1 < deviceMatchCount) {
            // 8. 일치하는 단말이 2개 이상 존재할 경우 진행하지 않는다.
            return -8;
        }
        else {
            if (0 == deviceMatchCount) return -5;
        }
        // 9. 모두 통과했으면 0을 리턴한다.
        return 0;
    }

    /**
     * Replaces whatever dialog is showing with a one-button alert with a 20000 timeout; its button
     * runs dialogListener, which tears down the connection and scanning.
     */
    private void showMessageDialog(String title, String message) {
        dismissDialog();
        dialog = new AlertDialog2(this, 1, title, message, "확인", null, dialogListener);
        dialog.setTimeout(20000);
        dialog.show();
    }

    /**
     * Read from the "deviceName" extra and used here only in the screen title.
     */
    private String deviceName = null;
    /**
     * Name prefix from the "paringName" extra; listed devices must match it by prefix regex or by
     * substring, depending on the path.
     */
    private String pairingName = null;
    /**
     * Configured link: discovery keeps classic devices for 0, LE devices for 1 and every device
     * for 2, and connectDevice falls back to classic only when this is 0.
     */
    private int bluetoothType = 0;
    /**
     * 1 makes startScan run discovery; other values list only bonded devices. It is also returned
     * to the caller, and a non-zero value shows the next button.
     */
    private int viewType = 0;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    private boolean gattReady = true;
    /**
     * When true, the next GATT disconnect finishes the activity with the selected device; set by
     * disconnectGatt.
     */
    private boolean retryOnDisconnect = false;
    /**
     * True only when this activity asked for the bond itself; bondReceiver then finishes directly
     * instead of first disconnecting GATT.
     */
    private boolean bondRequested = false;
    private BluetoothSocket socket = null;
    /**
     * Set while discovery runs, so stopProcessing cancels the scan only once.
     */
    private boolean isFinding = false;
    /**
     * These flags keep each unregisterReceiver call paired with one registration, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean foundReceiverRegistered = false;
    private boolean bondReceiverRegistered = false;
    private CountDownTimer timer = null;
    /**
     * The device being bonded or connected; the bond receiver and GATT callback ignore events for
     * any other name or address.
     */
    private String selectedName = null;
    private String selectedAddress = null;


    private ListView listView;
    private RelativeLayout listContainer = null;

    /**
     * Holds the scaled margin and height set in buildNavBar.
     */
    private RelativeLayout.LayoutParams containerParams = null;



    List<TranRecord> items = null;
    private DeviceListAdapter adapter = null;

    /**
     * Created on first use in showMenu and reused afterwards.
     */
    ListDialog menuDialog = null;
    /**
     * The single alert or progress dialog; dismissDialog closes it before a new one is shown.
     */
    AlertDialog2 dialog = null;

    // 다이얼로그에서 버튼을 클릭할 경우 처리
    private AlertDialog2.OnButtonClickListener dialogListener = new AlertDialog2.OnButtonClickListener() {
        @Override
        public void onPositive(int which) {
            closeSocket();
            stopProcessing();

            dismissDialog();
        }

        @Override
        public void onNegative(int which) { }
    };

    /**
     * Returns the device type on API 18 and up; older systems get 0, which equals
     * DEVICE_TYPE_UNKNOWN, so connectDevice falls back to bluetoothType.
     */
    @SuppressLint("NewApi")
    private int getDeviceType(BluetoothDevice device) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return device.getType();
        }
        return 0;// BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }

    /**
     * Standard Serial Port Profile UUID for the classic RFCOMM socket.
     */
    private static UUID SPP_UUID  = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (null != device) {
                // Labels the scan-record byte dump with the signal strength.
                String return_str = String.format("[%s] SCAN DEVICE : %d", TAG, rssi);

                String dev_name = device.getName();
                String dev_addr = device.getAddress();
                int dev_type  = device.getType();
                Logger.debug(TAG, "[onLeScan] DEVICE NAME : " + dev_name +  ", DEVICE ADDRESS : " + dev_addr + ", TYPE : " + dev_type);
                Logger.logBytes(return_str, scanRecord);
                if (null == gatt) {
                    if (null != dev_name && ((2 == dev_type) || (3 == dev_type))) {
                        if (true == dev_name.matches(pairingName + ".*")) adapter.addDevice(device);
                    }
                }
            } else {
                String return_str = String.format("SCAN DEVICE : %d, DEVICE IS NULL", rssi);
                Logger.debug(TAG, return_str);
            }
        }
    };

    @SuppressLint("NewApi")
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (android.bluetooth.le.ScanSettings.CALLBACK_TYPE_MATCH_LOST == callbackType) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            if(device != null){
                String dev_name = device.getName();
                String dev_addr = device.getAddress();
                int dev_type  = device.getType();

                Logger.debug(TAG, "[onLeScan] DEVICE NAME : " + dev_name +  ", DEVICE ADDRESS : " + dev_addr + ", TYPE : " + dev_type);
                if (null == gatt) {
                    if (null != dev_name && ((2 == dev_type) || (3 == dev_type))) {
                        if (true == dev_name.matches(pairingName + ".*")) adapter.addDevice(device);
                    }
                }
            }else{
                String return_str = String.format("SCAN DEVICE : %d, DEVICE IS NULL", 0);
                Logger.debug(TAG, return_str);
            }
        }
    };

    @SuppressLint("NewApi")
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.debug(TAG, "Connected to GATT server.");

                BluetoothDevice device = gatt.getDevice();
                String dev_name = device.getName();
                String dev_addr = device.getAddress();
                // A connection to a device that is not yet bonded does nothing here; the bond
                // receiver handles the pairing result.
                if (null != dev_name && true == dev_name.equals(selectedName) &&
                        true == dev_addr.equals(selectedAddress) &&
                        BluetoothDevice.BOND_BONDED == device.getBondState()) {
                    finishWithResult(selectedName, selectedAddress);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.debug(TAG, "Disconnected from GATT server.");

                // closeSocket also closes the GATT and sets gatt to null, so the LE scan callbacks
                // can add devices again afterwards.
                closeSocket();

                if (true == retryOnDisconnect) finishWithResult(selectedName, selectedAddress);
            }
        }
    };

    /**
     * Below API 18 this always returns true; otherwise it only reports whether
     * ACCESS_COARSE_LOCATION is granted and never requests it.
     */
    public static boolean hasLocationPermission(Activity activity) {
        boolean isAllowLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isAllowLocation = false;
            }
        }
        return isAllowLocation; // 위치 권한 허가 여부
    }


    /**
     * Picks the link from the device's reported type: classic goes to bonding or RFCOMM, LE goes
     * to connectLeDevice, and dual or unknown use bluetoothType. Example: a dual device takes the
     * classic path with bluetoothType 0 and the GATT path with 1 or 2.
     */
    private void connectDevice(BluetoothDevice device) {
        // 장치 타입에 따라서 Classic과 BLE를 구분해서 연결한다
        // 타입을 알 수 없는 경우는 설정된 블루투스 타입으로 연결한다
        int UseBluetoothType = bluetoothType;


            // Releases any earlier socket or GATT before a new attempt.
            closeSocket();

            if (null != device) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int type = getDeviceType(device);
                    switch (type) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            UseBluetoothType = 0;
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            UseBluetoothType = 1;
                            break;
                        default:
                            UseBluetoothType = bluetoothType;
                            break;

                    }
                }
            }
            else {
                showErrorDialog(2,"오류","장치를 연결할 수 없습니다");
                return;
            }

            if (0 == UseBluetoothType) {
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Logger.error(TAG, e);
                    }

                    socket = null;
                }

                try {
                    // The progress dialog goes up before bonding so its stop button can cancel the
                    // attempt.
                    showProgressDialog(false);
                    // The bond receiver is registered only for a device that is not bonded yet.
                    if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
                        if(!bondReceiverRegistered) {
                            registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                            bondReceiverRegistered = true;
                        }
                    }

                    // API 19 and up only requests the bond and waits for the broadcast. Older
                    // systems open an RFCOMM socket whose connect() blocks the calling UI thread
                    // until it connects or throws.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // 안드로이드 4.4 이상은 페어링을 요청하고 페어링 완료 후 결과를 반환한다
                        createBond(device);
                    } else {
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        if (null == socket) {
                            showErrorDialog(2, "오류", "장치를 연결 할 수 없습니다");
                            return;
                        }

                        selectedName = device.getName();
                        selectedAddress = device.getAddress();

                        // 위에서 설정한 UUID로 연결을 시도한다 실패시 예외가 발생한다
                        socket.connect();
                        // Finishes here only if connecting left the device bonded; otherwise the
                        // bond receiver finishes once pairing completes.
                        if (BluetoothDevice.BOND_BONDED == device.getBondState()) finishWithResult(selectedName, selectedAddress);
                    }
                } catch (IOException e) {
                    // 연결에 실패할 경우 호출된다
                    Logger.error(TAG, e);
                    // Any IOException from socket creation or connect closes the progress dialog
                    // and shows a connection-failure error.
                    dismissDialog();

                    showErrorDialog(2, "오류", "장치를 연결에 실패하였습니다");
                }
            }
            else {
                connectLeDevice(device);
            }

    }

    /**
     * Releases the connection and scanning, then returns RESULT_OK with result 0, the name, the
     * MAC and the current viewType.
     */
    private void finishWithResult(String deviceName, String deviceAddress) {
        closeSocket();
        stopProcessing();

        Intent backIntent = new Intent();
        backIntent.putExtra("result", 0);
        backIntent.putExtra("name", deviceName);
        backIntent.putExtra("mac", deviceAddress);
        backIntent.putExtra("viewType", viewType);

        setResult(RESULT_OK, backIntent);
        finish();
    }

    /**
     * With a GATT open, it records whether the coming STATE_DISCONNECTED should finish and then
     * disconnects. Without one there will be no disconnect callback, so the flag is cleared.
     */
    private void disconnectGatt(boolean isRetry) {
        if (null != gatt) {
            retryOnDisconnect = isRetry;
            gatt.disconnect();
        }
        else {
            retryOnDisconnect = false;
        }
    }

    @SuppressLint("NewApi")
    private void createBond(BluetoothDevice device) {
        if (!device.createBond()) {
            showErrorDialog(2, "오류", "장치를 연결 할 수 없습니다");
            return;
        }

        selectedName = device.getName();
        selectedAddress = device.getAddress();
        bondRequested = true;
    }

    /**
     * Acts only on transitions out of BONDING for the selected device: BONDED finishes, or
     * disconnects GATT first, and NONE shows a failure. Both branches unregister this receiver;
     * every other transition is ignored.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action) return;

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevstatus = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Logger.debug(TAG, "BroadcastReceiver : status - " + status + ", prevstatus - " + prevstatus);
                String dev_name = device.getName();
                String dev_addr = device.getAddress();
                if (null != dev_name && true == dev_name.equals(selectedName)
                        && null != dev_addr && true == dev_addr.equals(selectedAddress)) {
                    if ((status == BluetoothDevice.BOND_BONDED) && (prevstatus == BluetoothDevice.BOND_BONDING)) {
                        Logger.debug(TAG, "onReceive - Paired");
                        unregisterReceiver(bondReceiver);
                        bondReceiverRegistered = false;

                        // BLE 장치이고 직접 페어링을 요청하지 않은 경우 GATT 연결을 끊은 뒤 결과를 반환한다
                        if ((2 == getDeviceType(device)) && (false == bondRequested)) {
                            disconnectGatt(true);
                        }
                        else {
                            finishWithResult(selectedName, selectedAddress);
                        }
                    }
                    else if ((status == BluetoothDevice.BOND_NONE) && (prevstatus == BluetoothDevice.BOND_BONDING)) {
                        Logger.debug(TAG, "onReceive - Unpaired");
                        unregisterReceiver(bondReceiver);
                        bondReceiverRegistered = false;
                        // The failure dialog's button runs the full teardown through
                        // dialogListener.
                        showMessageDialog("페어링 실패", "페어링에 실패하였습니다");
                    }
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void showProgressDialog(boolean isScanning) {
        String title = "장비 연결";
        String text = "장비를 연결하고 있습니다";
        if (true == isScanning) {
            title = "블루투스 검색";
            text = "장비를 검색 중입니다";
        }
        dismissDialog();
        dialog = new AlertDialog2(this, 3, title, text , "중단", null, dialogListener);
        dialog.setTimeout(20000);
        dialog.show();
    }

    @SuppressLint("NewApi")
    private void connectLeDevice(BluetoothDevice device) {
        boolean registerBondReceiver = false;
        // Reset so that only a bond requested in this call counts as self-requested.
        bondRequested = false;

        showProgressDialog(false);
        if (BluetoothDevice.BOND_BONDED != device.getBondState()) {
            // 아직까지 블루투스 페어링이 되지 않은 경우
            // 단말 버전을 체크해서 페어링을 호출하고, 그 이하 버전은 connectGatt를 호출한다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (true == device.createBond()) {
                    bondRequested = true;
                } else {
                    showErrorDialog(2, "오류", "장치를 연결 할 수 없습니다");
                    return;
                }
            }
            else {
                gatt = device.connectGatt(this, false, gattCallback);
                if (null == gatt) {
                    showErrorDialog(2, "오류", "장치를 연결 할 수 없습니다");
                    return;
                }
                else {
                    gattReady = true;
                }
            }
            // Both unbonded branches depend on the bond broadcast, so the receiver is registered
            // for either.
            registerBondReceiver = true;
        }
        else {
            gatt = device.connectGatt(this, false, gattCallback);
            if (null == gatt) {
                showErrorDialog(2, "오류", "장치를 연결 할 수 없습니다");
                return;
            }
            else {
                gattReady = true;
            }
        }

        if (true == registerBondReceiver) {
            if(!bondReceiverRegistered) {
                registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                bondReceiverRegistered = true;
            }
        }

        // Stored after the request is made; both the bond receiver and the GATT callback compare
        // against these.
        selectedName = device.getName();
        selectedAddress = device.getAddress();
    }

    /**
     * The dialog is built once. Row 0 clears the list and rescans without closing the menu; any
     * other row closes it.
     */
    private void showMenu() {
        ArrayList<String> menus = new ArrayList<String>();
        menus.add("재 조회");
        menus.add("닫기");

        if (null == menuDialog) {
            menuDialog = new ListDialog(this, menus, new ListDialog.ItemSelectedListener() {
                @Override
                public void onItemSelected(int section, int row) {
                    if (0 == row) {

                        if(null != adapter) adapter.clear();
                        startScan();

                    }
                    else {
                        menuDialog.dismiss();
                    }
                }
            });
        }
        menuDialog.setTitleText("메뉴 선택");
        menuDialog.setCancelable(false);
        menuDialog.show();
    }

    /**
     * If Bluetooth is off, it asks the system to turn it on with request code 100, and
     * onActivityResult rescans or finishes with -2. viewType 1 starts discovery before the
     * progress dialog, because startDiscovery's stopProcessing would close a dialog shown earlier.
     */
    private void startScan() {
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
        } else {
            if (1 == viewType) {
                startDiscovery();
                showProgressDialog(true);
            }else {
                loadBondedDevices();
            }
        }
    }

    /**
     * Every step is guarded by a flag or null check, so calls from the dialog button, the finish
     * paths, onStop and onDestroy can repeat. Discovery is stopped through stopLeScan when
     * bluetoothType is 1 and through cancelDiscovery otherwise.
     */
    private void stopProcessing() {
        Logger.debug(TAG, "stopProcessing - mIsFinding : " + isFinding);
        closeSocket();

        dismissDialog();

        if (true == foundReceiverRegistered) {
            unregisterReceiver(scanReceiver);
            foundReceiverRegistered = false;
        }

        if (true == bondReceiverRegistered) {
            unregisterReceiver(bondReceiver);
            bondReceiverRegistered = false;
        }

        if (true == isFinding) {
            if (1 == bluetoothType) {
                stopLeScan();
            }
            else {
                bluetoothAdapter.cancelDiscovery();
            }
            isFinding = false;
        }
    }

    /**
     * Closes the RFCOMM socket and only prints IO errors, then closes the GATT as well.
     */
    private void closeSocket() {
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            socket = null;
        }

        closeGatt();
    }

    @SuppressWarnings("deprecation")
    private void dismissDialog() {
        if ((null != dialog) && (dialog.isShowing())) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @SuppressLint("NewApi")
    private void closeGatt() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                && ((true != gattReady) || (null != gatt))) {
            if (null != gatt) {
                gatt.close();
                gatt = null;
            }
            gattReady = true;
        }
    }

    @SuppressLint("NewApi")
    private void stopLeScan() {
        if (21 <= Build.VERSION.SDK_INT /* LOLLIPOP */ )
            openSplash();
        else bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Rebuilds the list from bonded devices, using pairingName as the model name. Unlike
     * checkBluetooth, only a name exactly equal to the excluded model string is dropped.
     */
    private int loadBondedDevices() {//페어링된 디바이스 정보 스캔 및 출력
        int printerType = PrinterModelHelper.getPrinterType(BluetoothParingList.this);

        adapter.clear();

        Set<BluetoothDevice> pairedDevices = null;

        if (null != bluetoothAdapter) {
            pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                String dev_name = device.getName();
                Logger.debug(TAG, "checkPreParingList : " + device.getName() + ", address : " + device.getAddress());
                if (null != dev_name) {
                    boolean matches = true;

                    if (15 == printerType) {
                        matches = dev_name.contains(this.pairingName);
                    }
                    else {
                        matches = dev_name.matches(pairingName + ".*");
                        if (true == matches) {
                            if (true == dev_name.equals("SMT-M230")){
                                matches = false;
                            }
                        }
                    }
                    if (true == matches) {
                        adapter.addDevice(device);
                    }
                }
            }
        }

        // Returns the number of bonded devices, not the number listed. Example: 3 bonded, 1
        // matching gives one row and a return of 3.
        return (null == pairedDevices) ? 0 : pairedDevices.size();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void startDiscovery() {
        stopProcessing();

        bluetoothAdapter.startDiscovery();

        foundReceiverRegistered = true;

        registerReceiver( scanReceiver, new IntentFilter( BluetoothDevice.ACTION_FOUND));
        registerReceiver( scanReceiver, new IntentFilter( BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        isFinding = true;
    }

    // 블루투스 장치 검색 결과를 받는다
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                int dev_type = -1;
                String dev_str = "????";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Below API 18 dev_type stays -1, which the filter below treats like a dual
                    // device.
                    dev_type = getDeviceType(device);
                }
                String dev_name = device.getName();
                String dev_addr = device.getAddress();
                switch (dev_type) {
                    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                        dev_str = "CLASSIC";
                        break;
                    case BluetoothDevice.DEVICE_TYPE_DUAL:
                        dev_str = "DUAL";
                        break;
                    case BluetoothDevice.DEVICE_TYPE_LE:
                        dev_str = "BLE";
                        break;
                    case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                        dev_str = "UNKNOWN";
                        break;
                }
                Logger.debug(TAG, "[mScanReceiver] DEVICE FOUND : " + dev_name + ", MAC : " + dev_addr + ", TYPE : " + dev_str);

                if (null != dev_name) {
                    boolean matches = true;
                    // When pairingName ends with the excluded model string, a substring match is
                    // used; otherwise the name must start with pairingName.
                    if (true == pairingName.endsWith("SMT-M230")) {
                        matches = dev_name.contains(pairingName);
                    }
                    else {
                        matches = dev_name.matches(pairingName + ".*");
                    }
                    if (true == matches) {
                        // 1. 장치 타입을 알 수 없거나 Dual인 경우 항상 추가한다
                        // 2. BLE로 설정된 경우 BLE 장치를 추가한다
                        // 3. Classic으로 설정된 경우 Classic 장치를 추가한다
                        // 4. 설정값이 2인 경우 모든 장치를 추가한다
                        if ((-1 == dev_type) || (BluetoothDevice.DEVICE_TYPE_DUAL == dev_type)
                                || ((1 == bluetoothType ) && (BluetoothDevice.DEVICE_TYPE_LE == dev_type))
                                || ((0 == bluetoothType) && (BluetoothDevice.DEVICE_TYPE_CLASSIC == dev_type))
                                || (2 == bluetoothType)) {
                            adapter.addDevice(device);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                stopProcessing();
            }
        }
    };

    /**
     * The header row reuses the item layout with white column titles and is added as a
     * non-selectable header. Row positions are therefore shifted by one, which getDevice undoes.
     * It replaces the adapter made in onCreate and needs listContainer from buildNavBar.
     */
    private void initList() {
        View header = null;
        LayoutInflater layoutInflater = (LayoutInflater) this.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        header = layoutInflater.inflate(R.layout.adapter_view_list, null);
        header.setBackgroundResource(R.drawable.bg_inq_tran_type_cell);

        TextView view = (TextView) header.findViewById(R.id.textName);
        view.setTextColor(Color.WHITE);
        view.setText("      장비명                ");

        view = (TextView) header.findViewById(R.id.textMAC);
        view.setTextColor(Color.WHITE);
        view.setText("       MAC       ");

        view = (TextView) header.findViewById(R.id.textType);
        view.setTextColor(Color.WHITE);
        view.setText("연결타입");

        listView = new ListView(this);
        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
        listView.addHeaderView(header, null, false);
        listContainer.addView(listView);

        FontHelper.applyDefaultFont(this);
    }


    /**
     * Stops everything first. -7 returns just the result code with RESULT_OK and no dialog; other
     * codes show a success or failure dialog and pass the code under "result" through
     * showDialogAndReturn. -3 and -100 fall to the generic error message.
     */
    protected void finishWithCode(int result) {
        closeSocket();
        stopProcessing();

        String resTitle = "";
        int icon;
        if (result == 0) {
            resTitle = "성공";
            icon = 3;
        } else {
            resTitle = "실패";
            icon = 2;
        }
        String resMsg = null;
        switch (result) {
            case 0:
                resMsg = "정상적으로 등록되었습니다";
                break;

            case -1:
                resMsg = "블루투스를 지원하지 않는 핸드폰입니다";
                break;

            case -2:
                resMsg = "블루투스가 꺼져 있어서 더 이상 진행할 수 없습니다";
                break;

            case -4:
                resMsg = "BLE 미 지원 OS를 사용중 입니다";
                break;

            case -6:
                resMsg = "앱 실행을 위해서는 권한을 승인해 주셔야 합니다";
                break;

            case -7:
                // 취소된 경우 결과 코드만 전달하고 종료한다
                Intent intent = new Intent();
                intent.putExtra("result", result);
                setResult(RESULT_OK, intent);
                finish();
                return;

            default:
                resMsg = "오류가 발생하였습니다";
                break;
        }

        showDialogAndReturn(icon, "result", result, resTitle, resMsg);
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void openSplash() {// BLE 스캔 정지
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    /**
     * Creates the white list container with its top margin and height scaled by getScale(); for
     * example a scale of 0.5 gives 53 and 550. initList later adds the list to it.
     */
    protected void buildNavBar() {
        listContainer = new RelativeLayout(this);

        containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (null != containerParams) {
            containerParams.topMargin = (int)(106.0f*getScale());
            containerParams.height = (int)(1100.0f*getScale());
        }

        rootLayout.addView(listContainer, containerParams);
        listContainer.setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (100 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            }
            else finishWithCode(-2);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setSessionManaged(false);
        super.setHideBackground(true);
        super.setCustomBack(true);
        this.setListener(new NavigableActivity.ResultListener() {
            @Override
            public void onResult(int event, int response, final int flagsOrError) {
                if (event == 31001) {
                    switch (response) {
                        case 31010:
                            try {
                                showMenu();
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                            break;

                        case 10001:
                            try {
                                finishWithCode(-7);
                            }
                            catch (Exception e) {
                                Logger.error(e);
                            }
                            break;
                    }//end switch

                }
            }
        });

        Intent intent = getIntent();
        deviceName = intent.getStringExtra("deviceName");
        // The extra key is spelled "paringName", so callers must use that exact key.
        pairingName = intent.getStringExtra("paringName");
        bluetoothType = intent.getIntExtra("bluetoothType", 0);
        viewType  = intent.getIntExtra("viewType", 0);

        if (0 != viewType) {
            super.setShowNextButton(true);
        }

        super.onCreate(savedInstanceState);

        setTitle(deviceName + " 선택");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 블루투스 모듈 체크

        // 1. 블루투스를 지원하지 않는 단말
        if (null == bluetoothAdapter) {
            finishWithCode(-1);
            return;
        }

        // 2. 블루투스 사용 가능 여부
        if ((1 == bluetoothType) || (2 == bluetoothType)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                finishWithCode(-4); // BLE 미 지원 OS
                return;
            }

            // BLE 지원
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                finishWithCode(-3);
                return;
            }
        }
        // Filled by startScan only after buildNavBar and initList have created the list that shows
        // it.
        adapter = new DeviceListAdapter();

        buildNavBar();
        initList();

        startScan();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        closeSocket();
        stopProcessing();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = adapter.getDevice(position);
        if (null == device) {
            finishWithCode(-100);
            return;
        }

        // 이미 페어링된 장치이거나 해당 단말의 BLE 장치인 경우 바로 결과를 반환한다
        if ((BluetoothDevice.BOND_BONDED == device.getBondState())
                || ((17 == PrinterModelHelper.getPrinterType(this)) && (2 == getDeviceType(device)))) {
            finishWithResult(device.getName(), device.getAddress());
        }
        else {
            connectDevice(device);
        }
    }

    // 권한상태가 변경됐을 경우
    @SuppressLint("Override")
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            boolean granted;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// If request is cancelled, the result arrays are empty.
                granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
                        granted = false;
                        break;
                    }
                }
            }
            else {
                granted = false;
            }

            if (true == granted) {
                // 권한이 허가되었으므로 접근시도한다
                startScan();
            }
            else {
                finishWithCode(-6); // 앱 실행을 위해서는 권한을 승인해 주셔야 합니다
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:// 재 조회
                if (0 != viewType) viewType = 1;

                adapter.clear();
                startScan();
                return true;
            case 1:// 닫기
                finishWithCode(-7);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        closeSocket();
        stopProcessing();

        super.onStop();
    }

    /**
     * Keeps devices in the order they were added, without removing duplicates, and refreshes the
     * list after each change.
     */
    class DeviceListAdapter extends BaseAdapter {
        List<BluetoothDevice> devices = null;

        public DeviceListAdapter() {
            devices = new LinkedList<BluetoothDevice>();
        }

        /**
         * Maps a ListView position that includes the header to list index position - 1. With 3
         * devices, position 3 gives index 2 and position 4 gives null.
         */
        public BluetoothDevice getDevice(int position) {
            if (devices.size() < position) return null;
            return devices.get(position - 1);
        }

        /**
         * Notifies the list only when there was something to clear.
         */
        public void clear() {
            if (devices.size() != 0) {
                devices.clear();
                notifyDataSetChanged();
            }
        }

        public void addDevice(BluetoothDevice device) {
            devices.add(device);
            notifyDataSetChanged();
        }

        public int getCount() {
            return devices.size();
        }

        /**
         * These use raw adapter positions without the header offset that getDevice applies.
         */
        public Object getItem(int position) {
            return devices.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the holder stored on a recycled row. The status column shows the bonded label in
         * blue and the new label in red.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.adapter_view_list, null);

                holder.nameView = (TextView) view.findViewById(R.id.textName);
                holder.addressView = (TextView) view.findViewById(R.id.textMAC);
                holder.typeView = (TextView) view.findViewById(R.id.textType);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            BluetoothDevice device = devices.get(position);

            holder.nameView.setText(device.getName());
            holder.addressView.setText(device.getAddress());

            if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
                holder.typeView.setText("설정됨");
                holder.typeView.setTextColor(Color.BLUE);
            }
            else {
                holder.typeView.setText("신규");
                holder.typeView.setTextColor(Color.RED);
            }

            return view;
        }//view end
    }

    /**
     * Row TextViews cached as the row view's tag so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView typeView;
    }

}
