/*
 * Runs a printer settings screen that turns printer use on or off and, when it is on, finds, pairs
 * with and test-prints to a Bluetooth printer. Bluetooth callbacks and worker threads post integer
 * status codes to the static messageHandler, which forwards them to findInputItem on the latest
 * instance. An adapter restart or discovery leads to pairing, a bonded printer starts retryTimer,
 * its finish offers a test print, and a successful print stores printer use as on. Dongle type 15
 * skips the Bluetooth work.
 */
package com.dranodex.secapps.mobileterminalsolution.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.dranodex.secapps.dongle.BluetoothPairer;
import com.dranodex.secapps.dongle.PrinterHelper;
import com.dranodex.secapps.mobileterminalsolution.InputFormActivity;
import com.dranodex.secapps.mobileterminalsolution.NavigableActivity;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.util.Logger;

public class SettingPrint extends InputFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept static so messageHandler can reach the live screen; each creation replaces it.
		instance = this;
		setTitle("프린터 설정");
		setupPrinterOptions();
	}

	private static SettingPrint instance;

	/**
	 * message.what is the status code; with no instance yet the message is dropped.
	 */
	private static Handler messageHandler = new Handler() {
		@Override public void handleMessage(Message message) {
			if (getInstance() == null) return;

			try {getInstance().findInputItem(message.what);}
			catch (Exception ex) {Logger.error(ex);}
		}
	};

	/**
	 * Unbonded: discover and report through messageHandler; bonded: go straight to the delayed
	 * test-print offer.
	 */
	private void connectBluetoothDevice() {
		if (!BluetoothPairer.hasBondedDevice("SPP-R200")) {
			this.showLoading("장치를 검색 중 입니다. 잠시 기다려 주세요...");
			BluetoothPairer.startDiscovery(getActivity(), "SPP-R200", new BluetoothPairer.ResultListener() {
				@Override
				public void onStatus(int ical) {
					messageHandler.sendEmptyMessage(ical);
				}
			});
		}
		else {
			// Cancel then start restarts the countdown, so repeated triggers yield one dialog 500
			// ms after the last.
			retryTimer.cancel();
			retryTimer.start();
		}
	}

	/**
	 * One-shot 500 ms delay; the interval equals the duration, onTick is empty and only onFinish
	 * acts.
	 */
	private CountDownTimer retryTimer = new CountDownTimer(500, 500) {
		@Override public void onTick(long ms) {}

		@Override public void onFinish() {
			showTestPrintDialog();
		}
	};

	private void showTestPrintDialog() {
		this.showDialogWithButtonCode(3, 5000, "테스트 인쇄 진행?",
				"테스트 인쇄를 진행할까요?", "인쇄하기", "닫기");
	}

	private void findInputItem(int ical) {
		// The current dialog is closed first, so each status replaces what was on screen.
		this.dismissCurrentDialog();

		String message = null;

		// 0 to 4 come from BluetoothPairer callbacks, 1000 to 1002 from the test-print thread,
		// 2000 and 2001 from the pairing poll.
		switch (ical) {
			case 0: {
				showDialogWithCode(3, 5001, "연결 비밀번호는요..",
						"비밀번호 또는 연결번호를 입력하라고 하면, '0000'을 입력해 주세요.");
				return;
			}

			case 1: {
				this.showDialogAndFinish(1, "연결 오류!",
						"두 개 이상의 장치가 검색되었습니다. 사용할 장치 1개만 켜주시고 나머지 장치는 꺼 주세요.");
				return;
			}

			// Only this case breaks out of the switch, reaching the closing error dialog below
			// with this message.
			case 2: {
				message = "장치를 찾는데 실패하였습니다. 이 오류가 계속 되면, 휴대폰의 [블루투스] 메뉴를 통해 "
						+ "SPP-R200을 직접 검색, 등록해 주시기 바랍니다.";
				break;
			}

			// Re-enters connectBluetoothDevice, which discovers again or, once bonded, starts the
			// countdown.
			case 3: {
				connectBluetoothDevice();
				return;
			}

			case 4: {
				this.showErrorDialog(1, "블루투스 오류!",
						"휴대폰 블루투스를 켜는데 오류가 발생하였습니다. 휴대폰의 [블루투스] 메뉴를 "
						+ "통해 블루투스를 직접 켜주세요.");
				return;
			}

			case 1000: {
				this.showErrorDialog(3, "프린트 인쇄 성공!",
						"테스트 페이지가 정상 출력되었습니다.");
				TerminalSettings.setPrinterUse(getActivity(), true);
				return;
			}

			case 1001: {
				this.showErrorDialog(2, "프린트 인쇄 오류!",
						"인쇄 도중 오류가 발생되었습니다.");
				return;
			}

			case 1002: {
				this.showErrorDialog(2, "프린트 연결 오류!",
						"프린트 연결에 실패하였습니다.");
				return;
			}

			case 2000: {
				retryTimer.cancel();
				retryTimer.start();
				return;
			}

			// Pairing timed out: the combo is reset to index 1 (off) and redrawn; the stored
			// setting is not changed here.
			case 2001: {
				this.showErrorDialog(3, "프린트 연결 오류!",
						"페어링에 실패하였습니다. 다시 시도해 주세요.");
				getComboItem(1000).setSelected(1);
				this.refreshComboItem(1000);
				return;
			}

			default:
				return;
		}

		showDialogAndFinish(1, "연결 오류!", message);
	}

	private static SettingPrint getInstance() { return instance; }

	private void setupPrinterOptions() {
		// Index 1 is off; it becomes 2 only when printer use is already saved as on.
		int autoCode = 1;

		if (TerminalSettings.isPrinterUse(getActivity())) {
			autoCode = 2;

			// dongle type 15 is the SMT-M230, which needs no Bluetooth printer
			if (!TerminalSettings.isUsingMSR(getActivity())
					|| TerminalSettings.getUsingMSRType(getActivity()) != 15) {
				if (!BluetoothPairer.isBluetoothEnabled()) {
					try {
						this.showLoading("휴대폰 블루투스 장치를 재시작 합니다..");
						BluetoothPairer.restartAdapter(new BluetoothPairer.ResultListener() {
							@Override
							public void onStatus(int ical) {
								messageHandler.sendEmptyMessage(ical);
							}
						});
					}
					catch (Exception ex) {Logger.error(ex);}
				}
				else connectBluetoothDevice();
			}
		}

		this.addComboItem(new ComboItem(1000, "프린터 사용",
				"비사용", "사용", autoCode));

		if (TerminalSettings.isUsingMSR(getActivity())
				&& TerminalSettings.getUsingMSRType(getActivity()) == 15) {
			this.addMessageItem(new MessageItem(10000, 3,
					"SMT-M230의 기본값은 프린터 [사용] 입니다."));
		}
		else {
			this.addMessageItem(new MessageItem(10000, 3,
					"테스트 인쇄는 [사용] 글자를 터치해 주세요."));
		}

		this.setListener(new NavigableActivity.ResultListener() {
			@Override
			public void onResult(int wID, int cmdCode, int responseCode) {
				Exception ex = null;

				// 31004 carries combo changes, 31002 dialog results; an exception from either is
				// logged once after the switch.
				switch (wID) {
					case 31004: {
						try {
							handlePrinterOption(cmdCode, responseCode);
						}
						catch (Exception ex2) { ex = ex2; }
						break;
					}

					case 31002: {
						try {
							handleDialogAction(cmdCode, responseCode);
						}
						catch (Exception ex2) { ex = ex2; }
						break;
					}
				}

				if (ex != null) Logger.error(ex);
			}
		});
	}

	/**
	 * The choice is saved first; then the saved value, not the response, decides the follow-up, so
	 * any event while use is on re-runs the setup chain.
	 */
	private void handlePrinterOption(int cmdCode, int responseCode) {
		if (cmdCode == 1000) {
			if (responseCode == 2) {
				TerminalSettings.setPrinterUse(getActivity(), true);
			}
			else {
				TerminalSettings.setPrinterUse(getActivity(), false);

				// Turning off also unpairs the printer unless the dongle is type 15.
				if (!TerminalSettings.isUsingMSR(getActivity())
						|| TerminalSettings.getUsingMSRType(getActivity()) != 15) {
					BluetoothPairer.removePairing("SPP-R200");
				}
			}
		}

		if (TerminalSettings.isPrinterUse(getActivity())) {
			if (TerminalSettings.isUsingMSR(getActivity())
					&& TerminalSettings.getUsingMSRType(getActivity()) == 15) {
				this.showErrorDialog(3, "테스트 인쇄는요...",
						"SMT-M230의 테스트 인쇄는 [동글] 설정 메뉴에서 가능합니다.");
			}
			else if (!BluetoothPairer.isBluetoothEnabled()) {
				this.showLoading("휴대폰 블루투스 장치를 재시작 합니다..");
				BluetoothPairer.restartAdapter(new BluetoothPairer.ResultListener() {
					@Override
					public void onStatus(int ical) {
						messageHandler.sendEmptyMessage(ical);
					}
				});
			}
			else if (!BluetoothPairer.hasBondedDevice("SPP-R200")) {
				this.showDialogWithCode(3, 5002, "장치 등록 시작!",
						"연결할 프린터 전원을 켜 주세요. 전원이 켜졌다면, [확인]을 눌러주세요.");
			}
			else {
				retryTimer.cancel();
				retryTimer.start();
			}
		}
	}

	/**
	 * Receives the listener's cmdCode as dResult and responseCode as dTagCode; only result 10002
	 * on tag 5000 prints.
	 */
	public void handleDialogAction(int dResult, int dTagCode) {
		switch (dTagCode) {
			case 5000: {
				if (dResult != 10002) break;

				// Printing runs off the UI thread and posts 1000 on success, 1001 if the body
				// fails, 1002 if connect fails, and nothing if the header line fails.
				new Thread() {
					@Override
					public void run() {
						if (PrinterHelper.connect()) {
							if (!PrinterHelper.printLineWithFeed("프린터 테스트!!")) return;

							PrinterHelper.getNulString();
							// A line break and a dashed rule frame a two-line check message,
							// ending with four line breaks.
							String p = PrinterHelper.getCrlfString();
							p += "--------------------------------";
							p += PrinterHelper.getCrlfString();
							p += PrinterHelper.getCrlfString();
							p += " 이 문구가 보이신다면, 프린터";
							p += PrinterHelper.getCrlfString();
							p += " 연결이 정상입니다. ";
							p += PrinterHelper.getCrlfString();
							p += PrinterHelper.getCrlfString();
							p += "--------------------------------";
							p += PrinterHelper.getCrlfString();
							p += PrinterHelper.getCrlfString();
							p += PrinterHelper.getCrlfString();
							p += PrinterHelper.getCrlfString();

							if (PrinterHelper.printLine(p)) {
								messageHandler.sendEmptyMessage(1000);
							}
							else messageHandler.sendEmptyMessage(1001);
						}
						else messageHandler.sendEmptyMessage(1002);
					}
				}.start();

				break;
			}

			case 5001: {
				// Started before pairFoundDevices; posts 2000 once the printer is bonded or 2001
				// after 30 seconds.
				new Thread() {
					@Override
					public void run() {
						// poll for up to 30 seconds until the printer is paired
						long ms = System.currentTimeMillis() + 30000;

						while (ms > System.currentTimeMillis()) {
							if (BluetoothPairer.hasBondedDevice("SPP-R200")) {
								messageHandler.sendEmptyMessage(2000);
								return;
							}
						}

						messageHandler.sendEmptyMessage(2001);
					}
				}.start();

				BluetoothPairer.pairFoundDevices();
				break;
			}

			case 5002: {
				// Restarts Bluetooth if it is off, with status returned via messageHandler, else
				// begins discovery or the countdown.
				if (!BluetoothPairer.isBluetoothEnabled()) {
					this.showLoading("휴대폰 블루투스 장치를 재시작 합니다..");
					BluetoothPairer.restartAdapter(new BluetoothPairer.ResultListener() {
						@Override
						public void onStatus(int ical) {
							messageHandler.sendEmptyMessage(ical);
						}
					});
				}
				else connectBluetoothDevice();
			}
		}
	}
}
