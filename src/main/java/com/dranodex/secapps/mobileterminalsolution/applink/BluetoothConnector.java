/*
 * Checks for a bonded Bluetooth device with a given name and reports the outcome through a
 * ConnectCallback. When no such device is bonded it starts discovery, and when the adapter cannot
 * be enabled it restarts the adapter first. connect stores the screen, name and callback in static
 * fields that startSearch and the handler read later, so a second connect replaces the target of
 * any result still pending. Adapter and discovery statuses arrive through messageHandler, which
 * maps each status code to a dialog and a callback.
 */
package com.dranodex.secapps.mobileterminalsolution.applink;

import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.dongle.BluetoothPairer;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.util.Logger;

/**
 * 블루투스 모델용
 */
public class BluetoothConnector {

    private static NavigableActivity view;
    private static String deviceName;
    private static ConnectCallback callback;

    public interface ConnectCallback {
        /**
         * 검색된 장치의 주소
         * @param vanAddress
         */
        void onMessage(String vanAddress);
        void onError(int errorCode);
        void onConnected();		// 정상적인 결과
        void onDisconnected();
    }

    /**
     * Built with no Looper argument, the handler binds to the looper of whichever thread first
     * initializes this class, and every status is processed on that thread.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // view is only set by connect, so a status that arrives before any connect is dropped.
            if (view == null) {
                return;
            }
            try {
                handleResult(msg.what);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    };

    public static void connect(NavigableActivity view, String deviceName, ConnectCallback callback) {
        // 검색 진행.
        BluetoothConnector.view = view;
        BluetoothConnector.callback = callback;

        BluetoothConnector.deviceName = deviceName;

        // When the adapter is already on, the bond check or discovery starts at once, without a
        // restart.
        if (true == BluetoothPairer.enableAdapter()) {
            startSearch();
            return;
        } else {
            try {
                view.showLoading("휴대폰 블루투스 장치를 재시작 합니다..");
                // Restart statuses come back through the handler, where status 3 leads on to
                // startSearch.
                BluetoothPairer.restartAdapter(new BluetoothPairer.ResultListener() {
                    @Override
                    public void onStatus(int status) {
                        messageHandler.sendEmptyMessage(status);
                    }
                });
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }
    private static void handleResult(int what) {
        // Whatever dialog is showing is dismissed first for every status, including the loading
        // dialog opened by connect or startSearch.
        view.dismissCurrentDialog();

        switch(what){
            // Status 0 hands over the address found by discovery; onConnected is not called on
            // this path.
            case 0:
                // 해당 장치의 주소를 알려준다.
                callback.onMessage(BluetoothPairer.getFoundAddress());
                break;
            case 1:
                view.showDialogAndFinish(1, "연결 오류!", "두 개 이상의 장치가 검색되었습니다. 사용할 장치 1개만 켜주시고 나머지 장치는 꺼 주세요.");
                break;
            // For example, status 2 dismisses the loading dialog, shows the not-found dialog and
            // then still reaches onError(2) below.
            case 2:
                view.showDialogAndFinish(1, "연결 오류!", "장치를 찾는데 실패하였습니다.");
                break;
            case 6:
                view.showDialogAndFinish(1, "연결 오류!", "장치를 연결 요청이  실패하였습니다.");
                break;
            case 4:
                view.showErrorDialog(1, "블루투스 오류!", "휴대폰 블루투스를 켜는데 오류가 발생하였습니다. 휴대폰의 [블루투스] 메뉴를 통해 블루투스를 직접 켜주세요.");
                break;
            case 5:
                callback.onDisconnected();
                break;
            case 3:
                // 블루투스 재시작 후 검색
                startSearch();
                break;
        }

        // Statuses 0, 3 and 5 skip onError. Codes with no case still reach
        // onError.
        if (0 != what && 3 != what && 5 != what) {
            callback.onError(what);
        }
    }

    // bond된 장치가 없으면 장치 검색을 시작한다.
    private static void startSearch() {
        // A device already bonded under deviceName counts as connected right away, so no loading
        // dialog is shown and no status message follows.
        if (false == BluetoothPairer.hasBondedDevice(deviceName)) {
            view.showLoading("장치를 검색 중 입니다. 잠시 기다려 주세요...");
            BluetoothPairer.startDiscovery(view, deviceName, new BluetoothPairer.ResultListener() {
                @Override
                public void onStatus(int status) {
                    messageHandler.sendEmptyMessage(status);
                }
            });
        } else {
            callback.onConnected();
        }
    }
}
