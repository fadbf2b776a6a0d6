/*
 * Collects a payment amount on a keypad-driven screen, splits it into service fee, VAT and supply
 * amount using the terminal settings or the payment-link parameters, and then hands the total to
 * the dongle for the card step. onCreate adds input items according to those settings. It also
 * installs a listener that routes keypad, dialog and dongle events to the handlers below. On each
 * enter press, procCardRemoved recomputes and validates the amounts, and focus moves through the
 * remaining items before the card item is prompted. The amount fields are shared state that
 * subclasses read through the getters. The exit paths clear the transaction parameters and, for
 * payment links, set a result before finishing.
 */
package com.dranodex.secapps.mobileterminalsolution;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.dranodex.secapps.mobileterminalsolution.applink.PaymentLinkParams;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.mobileterminalsolution.dialog.TimedMessageDialog;
import com.dranodex.secapps.mobileterminalsolution.preferences.TerminalSettings;
import com.dranodex.secapps.terminal.CommNative;
import com.dranodex.secapps.util.Logger;

/**
 * 금액 입력 화면
 */
public class AmountInputActivity extends com.dranodex.secapps.mobileterminalsolution.DonglePaymentActivity {

	/**
	 * 총 결제금액
	 */
	private long totalPayment = 0;

	/**
	 * 결제 기준 금액
	 */
	private long amount = 0;

	/**
	 * 봉사료 자동 계산값
	 */
	private long serviceTip = 0;

	/**
	 * 봉사료(비과세)
	 */
	private long serviceFee = 0;

	/**
	 * 부가세 자동 계산값
	 */
	private long surtax = 0;

	/**
	 * 부가세
	 */
	private long vat = 0;
	
	/**
	 * 할부개월수
	 */
	private long installmentMonths = 0;
	
	/**
	 * 할부 사용 여부
	 */
	private boolean installmentEnabled = true;

	/**
	 * 입력 항목 구성 생략 여부
	 */
	private boolean skipSetup = false;
	

	/**
	 * 카드정보입력모드
	 */
	private boolean cardEntryMode = false;

	/**
	 * 직접 입력된 카드번호
	 */
	private String cardNumberInput = null;

	/**
	 * 외부 이벤트 리스너
	 */
	private ResultListener eventListener = null;

	/**
	 * 종료 가능 여부
	 */
	private boolean exitOnBack = true;

	/**
	 * 원화 통화 설정 여부
	 */
	protected boolean isWonCurrency = true;

	/**
	 * 입력된 금액으로 봉사료와 부가세를 계산하고 검증
	 */
	private boolean procCardRemoved() {

		Logger.emptyString();
		Logger.emptyString();
		Logger.emptyString();

		// Strips the currency suffix ("원" for won, "P" for points) and the thousands formatting
		// that the keypad handler writes, so that text such as "12,000원" parses as a plain number.
		String sAmount = getInputItem(51001).getValue()
				.replace(true == isWonCurrency ? "원" : "P", Logger.emptyString());
		sAmount = Logger.stripFormat(sAmount);

		// The service fee and VAT text stay "0" unless the currency is won, there is no payment
		// link, and the feature is both enabled and in direct-entry mode. Those are the only cases
		// in which onCreate adds items 51002 and 51003.
		String sServiceFee = "0";
		String sSurtax = "0";

		if (true == isWonCurrency && false == PaymentLinkParams.isEnabled()) {
			sServiceFee = TerminalSettings.isService(getActivity())
					&& TerminalSettings.isServiceDirect(getActivity()) ? Logger
					.stripFormat(getInputItem(51002).getValue().replace("원",
							Logger.emptyString())) : "0";
			sSurtax = TerminalSettings.isSurtax(getActivity())
					&& TerminalSettings.isSurtaxDirect(getActivity()) ? Logger
					.stripFormat(getInputItem(51003).getValue().replace("원",
							Logger.emptyString())) : "0";
		}

		// Each call restarts from the typed figure, so repeated enter presses do not accumulate.
		// amount ends as the supply amount after deductions, and totalPayment ends as the charge
		// after additions. serviceTip and surtax are rate-based suggestions that are later
		// prefilled into the direct-entry items.
		amount = Long.parseLong(sAmount);
		totalPayment = amount;
		serviceTip = 0;
		surtax = 0;

		// 예외: 금액 미입력
		if (totalPayment == 0) {
			showTimedMessage(true == isWonCurrency ? "금액을 입력해 주세요."
					: "포인트을 입력해 주세요.");
			return false;
		}

		// 원화 통화설정만 부가세 처리
		if (true == isWonCurrency) {

			if (false == PaymentLinkParams.isEnabled()) {

				// In direct mode the typed figure becomes the fee and the rate-based figure is
				// only a suggestion; otherwise the fee is the rate share of the amount. Example
				// with a rate of 10 and an amount of 20000: the fee is 2000. If the fee is
				// inclusive, amount becomes 18000 and the total stays 20000; if not, the total
				// becomes 22000.
				if (TerminalSettings.isService(getActivity())) {
					if (TerminalSettings.isServiceDirect(getActivity())) {
						serviceFee = Long.parseLong(sServiceFee);
						serviceTip = (long) (amount * (TerminalSettings
								.getServiceRate(getActivity()) / 100f));
					} else {
						serviceFee = (long) (amount * (TerminalSettings
								.getServiceRate(getActivity()) / 100f));
					}

					if (TerminalSettings.isServiceInclusion(getActivity())) {

						// 예외: 비과세 입력 오류
						if (serviceFee > amount) {
							showTimedMessage("봉사료(비과세)가 입력된 금액보다 클 수 없습니다!");
							return false;
						}

						amount -= serviceFee;
					} else {
						totalPayment += serviceFee;
					}
				}

				// VAT is computed on the amount left after any inclusive service fee. Inclusive
				// mode extracts rate/(rate+100) of the amount with integer division. Exclusive
				// mode takes rate/100 through float math and truncates the result to long.
				if (TerminalSettings.isSurtax(getActivity())) {

					if (TerminalSettings.isSurtaxDirect(getActivity())) {
						vat = Long.parseLong(sSurtax);
						if (TerminalSettings.isInclusion(getActivity())) {
							// Above 100,000,000 the division runs before the multiplication, so
							// truncation applies to the quotient; at or below that value the
							// product is divided instead. Example with a rate of 10 and an amount
							// of 11000: 11000*10/110 = 1000.
							surtax = amount > 100000000L ? amount
									/ (TerminalSettings.getSurtaxRate(getActivity()) + 100)
									* TerminalSettings.getSurtaxRate(getActivity())
									: amount
											* TerminalSettings
													.getSurtaxRate(getActivity())
											/ (TerminalSettings
													.getSurtaxRate(getActivity()) + 100);
						} else {
							surtax = (long) (amount * (TerminalSettings
									.getSurtaxRate(getActivity()) / 100f));
						}

					} else {
						if (TerminalSettings.isInclusion(getActivity())) {
							vat = amount > 100000000L ? amount
									/ (TerminalSettings.getSurtaxRate(getActivity()) + 100)
									* TerminalSettings.getSurtaxRate(getActivity())
									: amount
											* TerminalSettings
													.getSurtaxRate(getActivity())
											/ (TerminalSettings
													.getSurtaxRate(getActivity()) + 100);
						} else {
							vat = (long) (amount * (TerminalSettings
									.getSurtaxRate(getActivity()) / 100f));
						}
					}

					// Inclusive VAT is taken out of the supply amount and leaves the total
					// unchanged, while exclusive VAT is added on top. Example: with a rate of 10
					// and an exclusive amount of 10000, vat is 1000, the total is 11000 and amount
					// stays 10000.
					if (TerminalSettings.isInclusion(getActivity())) {

						// 예외: 부가세 입력 오류
						if (vat > amount) {
							showTimedMessage("부가가치세가 입력된 금액보다 클 수 없습니다!");
							return false;
						}

						amount -= vat;
					} else {
						totalPayment += vat;
					}

				}

			} else {

				// 결제 연동 시 부가세 포함 금액에서 부가세 분리
				{
					// With a payment link, the entered value is treated as VAT-inclusive whatever
					// the terminal's inclusion setting, and any VAT taken from the link parameters
					// in onCreate is replaced here.
					vat = amount > 100000000L ? amount
							/ (TerminalSettings.getSurtaxRate(getActivity()) + 100)
							* TerminalSettings.getSurtaxRate(getActivity())
							: amount * TerminalSettings.getSurtaxRate(getActivity())
									/ (TerminalSettings.getSurtaxRate(getActivity()) + 100);

					// 예외: 부가세 입력 오류
					if (vat > amount) {
						showTimedMessage("부가가치세가 입력된 금액보다 클 수 없습니다!");
						return false;
					}

					amount -= vat;
				}
			}
		}

		// A true result means the fields hold validated amounts for sendDonglePayment and the
		// getters.
		return true;
	}

	/**
	 * 키 입력시 호출됨
	 *
	 * @param iID 키 코드
	 * @param iValue 입력 문자
	 */
	private void handleKeyInput(int iID, int iValue) {

		Logger.logActivity(getActivity());
		String sValue;
		String sZeroPad;
		InputItem id;

		// Key codes map as follows: 11013 closes, 11014 is enter, 11000–11009 are digits whose
		// character arrives in iValue, 11010 and 11011 add repeated zeros, and 11012 deletes the
		// last character.
		switch (iID) {
		case 11013:

			// 화면 종료
			waitDongleInit();
			break;

		case 11014:

			// 입력완료 버튼
			if (getFocusedId() == 51001) {
				if (procCardRemoved() == false)
					return;

				Logger.log("** m_lPreServiceTip = " + serviceTip);
				Logger.log("** m_lPreSurtax = " + surtax);

				// 봉사료 또는 부가세를 입력해야 하는 경우
				if (TerminalSettings.isServiceDirect(getActivity()) && isEntryVisible(51002)) {
					// Prefills the rate-based service suggestion so the cashier can accept it or
					// type over it.
					getInputItem(51002).setValue(
							Logger.formatAmount(serviceTip) + "원");
					refreshInputItem(51002);
					selectInputItem(51002);
					return;
				} else if (TerminalSettings.isSurtaxDirect(getActivity())
						&& isEntryVisible(51003)) {
					getInputItem(51003).setValue(
							Logger.formatAmount(surtax) + "원");
					refreshInputItem(51003);
					selectInputItem(51003);
					return;
				} else if (isEntryVisible(51004)) {

					// 할부개월 입력이 필요한 경우
					selectInputItem(51004);
					return;
				} else if (isWonCurrency == false
						&& 1 > getInputItem(51009).getValue().length()) {

					// 원 통화가 아니고 상품코드 입력이 필요한 경우
					selectInputItem(51009);
					return;
				} else {
					sendDonglePayment();
				}

			} else if (getFocusedId() == 51002) {
				if (procCardRemoved() == false)
					return;

				// 부가세 를 입력해야 하는 경우
				if (TerminalSettings.isSurtaxDirect(getActivity())
						&& isEntryVisible(51003)) {
					getInputItem(51003).setValue(
							Logger.formatAmount(surtax) + "원");
					refreshInputItem(51003);
					selectInputItem(51003);
					return;
				} else if (isEntryVisible(51004)) {

					// 할부개월 입력이 필요한 경우
					selectInputItem(51004);
					return;

				} else if (isWonCurrency == false
						&& 1 > getInputItem(51009).getValue().length()) {

					// 원 통화가 아니고 상품코드 입력이 필요한 경우
					selectInputItem(51009);
					return;

				} else {
					sendDonglePayment();
				}

			} else if (getFocusedId() == 51003) {
				if (procCardRemoved() == false)
					return;

				// 할부개월 입력이 필요한 경우
				if (isEntryVisible(51004)) {
					selectInputItem(51004);
					return;
				} else {
					sendDonglePayment();
				}

			} else if (getFocusedId() == 51004) {

				// 할부개월수 저장
				sValue = getInputItem(51004).getValue().replace("개월",
						Logger.emptyString());
				// Parses the months after removing the "개월" suffix; for example, "03개월" becomes 3.
				installmentMonths = Long.parseLong(sValue);

				sendDonglePayment();

			} else if (getFocusedId() == 51005) {

				// 카드 읽기 또는 번호 입력 전에는 진행하지 않음
				if (getInputItem(51005).getValue().equals("카드를 읽혀주세요.")
						|| getInputItem(51005).getValue().equals("번호를 눌러주세요."))
					return;

			} else if (getFocusedId() == 51009) {
				if (procCardRemoved() == false)
					return;

				// 상품코드 입력이 필요한 경우
				if (1 > getInputItem(51009).getValue().length()) {
					showTimedMessage("올바른 상품코드를 입력하세요");
					return;
				}

				sendDonglePayment();
			} else
				return;

			// Reached after any branch above that did not return early, including those that
			// called sendDonglePayment; the outside listener is told 31008 with id 51000.
			this.eventListener.onResult(
					31008,
					51000,
					0);

			break;

		case 11005:
		case 11006:
		case 11007:
		case 11008:
		case 11009:
		case 11000:
		case 11001:
		case 11002:
		case 11003:
		case 11004:

			// 포커스 체크
			id = getInputItem(getFocusedId());
			// Keys are ignored when no item has focus.
			if (id == null)
				return;

			// 포커스 값 추출
			sValue = id.getValue();

			// Items 51001–51003 share one amount path: the digit is appended to the unformatted
			// number and the result is reformatted with thousands separators. Entries over
			// 999,999,999 are dropped, which bounds the later VAT arithmetic.
			if (51001 <= getFocusedId() && getFocusedId() <= 51003) {
				sValue = sValue.replace(true == isWonCurrency ? "원" : "P",
						Logger.emptyString());
				sValue = Logger.stripFormat(sValue);

				// 숫자 값 추가
				sValue += String.valueOf((char) iValue);

				// 금액 크기 체크
				if (Long.parseLong(sValue) > 999999999L)
					return;

				// 금액을 다시 문자열로 저장 - 천단위 구분 추가
				sValue = (true == isWonCurrency) ? Logger.formatAmount(sValue)
						+ "원" : Logger.formatAmount(sValue) + "P";

			} else if (getFocusedId() == 51004) {

				// 할부개월수
				sValue = sValue.replace("개월", Logger.emptyString());
				// Example: "05개월" plus '3' gives "053", which parses as 53, is padded to "0053"
				// and trimmed to "53개월". A further '2' would give 532, which exceeds 99 and is
				// ignored.
				sValue += String.valueOf((char) iValue);

				// 개월수 크기 체크
				if (Long.parseLong(sValue) > 99)
					return;

				// 앞에 0 2개 붙임
				sZeroPad = "00" + sValue;

				// 뒤에 2개만 남기고 제거
				sZeroPad = sZeroPad.substring(sZeroPad.length() - 2);

				// 값 설정
				sValue = sZeroPad + "개월";

			} else if (getFocusedId() == 51005) {

				// 카드번호 직접 입력
				if (cardEntryMode) {

					// The placeholder is cleared before the first digit so it is not kept as part
					// of the number. cardNumberInput holds only the raw digits, and the displayed
					// text is rebuilt from it with formatIdNumber.
					if (sValue.equals("번호를 눌러주세요."))
						sValue = Logger.emptyString();

					// The length limit is checked against the displayed formatted text, before the
					// new digit is added.
					if (sValue.length() > 13) {
						showProgressDefault("휴대폰 또는 사업자 번호만 직접 입력이 가능합니다.");
						return;
					}

					cardNumberInput += String.valueOf((char) iValue);
					sValue = Logger.formatIdNumber(cardNumberInput);
				} else
					return;

			} else if (getFocusedId() == 51009) {
				// 상품코드는 5자리 미만일 때만 갱신
				if (sValue.length() >= 5)
					return;
			} else
				return;

			// 값 설정및 갱신
			id.setValue(sValue);
			refreshInputItem(getFocusedId());

			break;

		case 11010:

			// 0을 두 번 입력
			if (getFocusedId() != 51005) {
				// Reuses the digit path, so each zero passes the same size checks; a zero that
				// would exceed the limit is dropped, and the next one is still attempted.
				handleKeyInput(11000, '0');
				handleKeyInput(11000, '0');
			}
			break;

		case 11011:

			// 0을 세 번 입력
			if (getFocusedId() != 51005) {
				handleKeyInput(11000, '0');
				handleKeyInput(11000, '0');
				handleKeyInput(11000, '0');
			}
			break;

		case 11012:

			// 포커스 체크
			id = getInputItem(getFocusedId());
			if (id == null)
				return;

			// 포커스 값 추출
			sValue = id.getValue();

			// Deletion works on the unformatted digits and then reformats them; for example,
			// "1,000원" becomes "100원".
			if (51001 <= getFocusedId() && getFocusedId() <= 51003) {

				// 문자열에서 숫자만 추출
				sValue = sValue.replace(true == isWonCurrency ? "원" : "P",
						Logger.emptyString());
				sValue = Logger.stripFormat(sValue);

				// 마지막 글자 삭제
				if (sValue.length() > 0)
					sValue = sValue.substring(0, sValue.length() - 1);

				// 금액을 다시 문자열로 저장
				sValue = (true == isWonCurrency) ? Logger.formatAmount(sValue)
						+ "원" : Logger.formatAmount(sValue) + "P";

			} else if (getFocusedId() == 51004) {

				// 할부개월수
				sValue = sValue.replace("개월", Logger.emptyString());
				// Example: "53개월" becomes "5", which is padded to "005" and trimmed to "05개월".
				sValue = Logger.stripFormat(sValue);

				// 마지막 글자 삭제
				if (sValue.length() > 0)
					sValue = sValue.substring(0, sValue.length() - 1);

				// 앞에 0 2개 붙임
				sValue = "00" + sValue;

				// 뒤에 2개만 남기고 제거
				sValue = sValue.substring(sValue.length() - 2);

				// 값 설정
				sValue += "개월";

			} else if (getFocusedId() == 51005) {

				// 카드번호 직접 입력
				if (cardEntryMode) {

					// Deleting also trims cardNumberInput so the display stays in step with the
					// raw digits, and the placeholder returns once nothing is left.
					if (!sValue.equals("번호를 눌러주세요.")) {
						if (sValue.length() > 0) {
							cardNumberInput = cardNumberInput.substring(0,
									cardNumberInput.length() - 1);
							sValue = Logger.formatIdNumber(cardNumberInput);
						}

						if (sValue.length() == 0)
							sValue = "번호를 눌러주세요.";
					}
				} else
					return;

			} else
				return;

			// 값 삭제 및 갱신
			id.setValue(sValue);
			refreshInputItem(getFocusedId());

			break;
		}
	}

	private void procDongleCommand(int iID) {

		// Dongle commands act only while the card item has focus. An event for another id asks
		// whether to restart input (skipped under a payment link), and an event for the card item
		// shows the dongle wait screen. On any other item, the cashier is reminded to finish with
		// the keypad's input key.
		if (getFocusedId() == 51005) {
			if (iID != getFocusedId()) {

				if (false == PaymentLinkParams.isEnabled()) {
					showDialogWithButtonCode(1, 101, "재 입력 확인",
							"처음부터 다시 입력하시겠습니까?", "예", "아니오");
				}

			} else {

				super.showDongleWait();
			}
		} else {

			// 입력완료 버튼을 눌러주세요.
			showTimerDialog(
					"입력이 완료되면, 키패드의 [입력] 버튼을 눌러 주세요.",
					TimedMessageDialog.DEFAULT_DURATION);
		}
	}

	/**
	 * Supply amount after procCardRemoved removed the inclusive service fee and VAT; for example,
	 * 11000 inclusive at a rate of 10 gives 10000.
	 */
	protected long getSupplyAmount() {
		return this.amount;
	}

	protected long getInstallmentMonths() {
		return this.installmentMonths;
	}

	/**
	 * The raw keyed digits without the on-screen formatting; reset by onCreate and resetAmount.
	 */
	protected String getKeyInNumber() {
		return this.cardNumberInput;
	}

	public void sendDonglePayment() {

		// Shows the prompt that matches the entry mode on the card item and focuses it, so reading
		// a card or keying a number proceeds from there.
		if (cardEntryMode)
			getInputItem(51005).setValue("번호를 눌러주세요.");
		else
			getInputItem(51005).setValue("카드를 읽혀주세요.");

		refreshInputItem(51005);
		selectInputItem(51005);
	}

	/**
	 * 진행 중이 아니면 거래 정보를 정리하고 화면을 종료
	 */
	public void waitDongleInit() {

		// While dongle communication is running, this only stops it with code 3 and leaves the
		// screen open. Otherwise it clears the transaction parameters, closes the dialogs and
		// finishes.
		if (isDongleStartedFlag()) {
			stopDongleComm(3);
		} else {
			CommNative.clearTranParam(); // cleanup

			dismissAllDialogs();
			if (PaymentLinkParams.isEnabled()) {

				// For payment links, a result still at -1 becomes 5. The modes "web" and "pg_web"
				// also open the return URL with ACTION_VIEW before finishing.
				if (PaymentLinkParams.getResultVal() == -1) {
					PaymentLinkParams.setResultVal(5);
				}

				if (true == PaymentLinkParams.getMode().equals("web")
						|| true == PaymentLinkParams.getMode().equals("pg_web")) {
					startActivity(new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse(PaymentLinkParams
									.buildReturnUrl())));
				}
				setResult(RESULT_OK);
			}

			finish();
		}
	}

	public void procICCardInsert() {

		// 진행 중인 작업이 있는 경우
		if (isDongleStartedFlag()) {
			Logger.log("procFinish - DISCONNECT CHECK !!");
			stopDongleComm(3);
		}

		CommNative.clearTranParam(); // cleanup

		dismissAllDialogs();

		if (PaymentLinkParams.isEnabled()) {

			if (PaymentLinkParams.getResultVal() == -1) {
				PaymentLinkParams.setResultVal(5);
			}

			if (true == PaymentLinkParams.getMode().equals("web")
					|| true == PaymentLinkParams.getMode().equals("pg_web")) {
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(PaymentLinkParams.buildReturnUrl())));
			}

			setResult(RESULT_OK);
		}

		finish();
	}

	/**
	 * 입력 항목과 금액을 처음 상태로 되돌림
	 */
	protected void resetAmount() {
		// Zeroes the values that procCardRemoved and the key handler read, then restores each
		// item's display text. Items are null-checked because onCreate adds most of them only
		// under certain settings.
		amount = totalPayment = serviceFee = vat = installmentMonths = 0;
		cardNumberInput = "";
		// ids and values are matched by index, so both arrays must keep the same order and length.
		int[] ids = { 51001, 51002, 51003, 51004, 51005, 51009 };
		String[] values = { isWonCurrency ? "0원" : "0P", "0원", "0원", "0개월", "", "" };
		for (int i = 0; i < ids.length; i++) {
			if (getInputItem(ids[i]) != null) {
				getInputItem(ids[i]).setValue(values[i]);
				refreshInputItem(ids[i]);
			}
		}
		selectInputItem(51001);
		showKeypad();
	}

	protected void setEventListener(final ResultListener listener) {
		this.eventListener = listener;
	}

	public void setReadResult(int iType, int iResult) {

		// With iResult 101 and type 10002, this stops communication with code 1, refocuses the
		// amount item and notifies the outside listener; other types with 101 show the dongle wait
		// screen. With iResult 100, type 10002 closes through waitDongleInit and type 10003
		// forwards the focused id with 31008.
		switch (iResult) {
		case 101:

			// 재입력 확인창: 처음부터 다시 입력
			if (iType == 10002) {

				stopDongleComm(1);

				// 금액 입력란 선택
				selectInputItem(51001);

				this.eventListener.onResult(
						31008,
						51003,
						0);

			} else {

				super.showDongleWait();
			}
			break;

		case 100:

			if (iType == 10002) {
				waitDongleInit();

			} else if (iType == 10003) {

				this.eventListener.onResult(
						31008,
						getFocusedId(),
						0);
			}
			break;
		}
	}

	/*
	 * 총 결제금액으로 동글 통신 시작
	 */
	public void confirmPayment(int iID, int iResult) {
		// Charges totalPayment, so it holds a usable value only after procCardRemoved succeeded or
		// onCreate set it from the payment link.
		startDongleComm(iID, iResult, totalPayment, false);
	}

	/**
	 * 이벤트 10001 수신 시 종료 가능하면 화면 종료
	 */
	public void procDongleError(int iID) {

		// exitOnBack, set through procCardInserted, lets a caller keep the screen open when event
		// 10001 arrives.
		if (iID == 10001 && true == exitOnBack)
			waitDongleInit();

	}

	/**
	 * 종료 가능 여부 설정
	 *
	 * @param bExitOnBack
	 */
	public void procCardInserted(boolean bExitOnBack) {

		this.exitOnBack = bExitOnBack;
	}

	@Override
	public void onPaymentStatus(String sStatus) {
		// Writes into message item 52000, which onCreate adds only for legacy printer models.
		setInputText(52000, "밧데리 잔량 : " + sStatus);
	}

	
	protected void setCardMessage(String msg) {
		// Changes the card item's label, not its value, so the placeholder text that the enter key
		// checks stays untouched.
		this.getInputItem(51005).setLabel(msg);
		refreshInputItem(51005);

	}
	
	// 카드 정보 입력 모드 설정
	public void setCardEntryMode(boolean mode) {
		// Read by sendDonglePayment and the key handler. When true, the card item accepts keypad
		// digits; otherwise digits typed into it are ignored.
		this.cardEntryMode = mode;
	}
	
	/**
	 * 총 결제금액을 리턴
	 *
	 * @return
	 */
	protected long getTotalAmount() {
		return this.totalPayment;
	}

	/**
	 * 부가세를 리턴
	 *
	 * @return
	 */
	protected long getVatAmount() {
		return this.vat;
	}

	/**
	 * 봉사료(비과세)를 리턴
	 *
	 * @return
	 */
	protected long getTipAmount() {
		return this.serviceFee;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setCustomBack(true);

		if (true == PrinterModelHelper.isLegacyModel(AmountInputActivity.this)) {
			addMessageItem(new MessageItem(52000, 3, "장비 배터리 체크 .."), true, Color.RED);
		}

		if (PaymentLinkParams.isEnabled()) {

			// A payment link supplies all amounts up front. The amount item displays the total,
			// and procCardRemoved later splits the VAT out of it.
			amount = Long.parseLong(PaymentLinkParams.getAmount());

			if (PaymentLinkParams.getServiceTip().length() > 0)
				serviceFee = Long.parseLong(PaymentLinkParams.getServiceTip());

			if (PaymentLinkParams.getSurtax().length() > 0)
				vat = Long.parseLong(PaymentLinkParams.getSurtax());

			totalPayment = Long.parseLong(PaymentLinkParams.getTotalAmount());
			addInputItem(new InputItem(51001, "결제금액", Logger
					.formatAmount(totalPayment) + "원", 17,
					5, 0, 1));
			addMessageItem(new MessageItem(51003, 3, "부가세가 포함된 총 금액 입니다."));

			// The link's installment is used only for card transactions with a numeric value of 99
			// or less; otherwise no installment item is added and the months stay 0.
			if (PaymentLinkParams.getInstallment().length() > 0
					&& PaymentLinkParams.getTranType().equals("card")
					&& Logger.isNumeric(PaymentLinkParams.getInstallment())) {

				int iInstallment = Integer.parseInt(PaymentLinkParams
						.getInstallment());
				if (iInstallment <= 99) {
					installmentMonths = iInstallment;
					addInputItem(new InputItem(51004, "할부개월", String.format(
							"%02d개월", installmentMonths), 17,
							5, 0, 1));
				}
			}

		} else {

			// With skipSetup, no amount items are added, and only the card item follows.
			if (skipSetup)
				;

			else if (false == isWonCurrency) {
				// Point mode shows values with a "P" suffix and adds a product code item instead
				// of the service, VAT and installment items.
				addInputItem(new InputItem(51001, "포인트", "0P", 17,
						5));
				addInputItem(new InputItem(51009, "상품코드", "", 17,
						5));

			} else {
				addInputItem(new InputItem(51001, "결제금액", "0원", 17,
						5));

				if (TerminalSettings.isSurtax(getActivity())) {
					addMessageItem(TerminalSettings.isInclusion(getActivity()) ? new MessageItem(
							51007, 3, "부가세를 포함한 금액을 입력하세요.") : new MessageItem(
							51007, 3, "부가세 비포함 금액을 입력하세요."));
				}

				if (TerminalSettings.isService(getActivity())) {
					if (TerminalSettings.isServiceDirect(getActivity())) {
						// Service and VAT items exist only in direct-entry mode; in rate mode,
						// procCardRemoved computes these values without showing an item.
						addInputItem(TerminalSettings.getServicePrtName(getActivity()) == 101 ? new InputItem(
								51002, "비과세액", "0원", 17,
								5) : new InputItem(
								51002, "봉사료", "0원", 17,
								5));
					}
				}

				if (TerminalSettings.isSurtax(getActivity())) {
					if (TerminalSettings.isSurtaxDirect(getActivity())) {
						addInputItem(new InputItem(51003, "부가세", "0원",
								17, 5));
					}
				}

				// 할부개월수 입력
				if (installmentEnabled) {
					// The installment item needs both installmentEnabled, which is true unless
					// setInstallmentEnabled(false) ran before this point, and the terminal
					// setting.
					if (TerminalSettings.isInstallment(getActivity()) == true) {
						InputItem id = new InputItem(51004, "할부개월", "0개월",
								17, 5);
						addInputItem(id);
					}
				}

			}
		}

		// 식별번호 또는 카드번호 입력
		if (PaymentLinkParams.isEnabled()
				&& PaymentLinkParams.getTranType().equals("cash")
				&& PaymentLinkParams.getCashId().length() > 0) {

			// For cash payments with a cash id from the link, the identification number is
			// prefilled instead of an empty card field.
			addInputItem(new InputItem(51005, "식별번호", PaymentLinkParams
					.getCashId(), 17, 3, 0, 1));

		} else
			addInputItem(new InputItem(51005, "카드번호", Logger.emptyString(),
					17, 3));

		// 카드번호 입력값 초기화
		cardNumberInput = Logger.emptyString();

		// Every screen event passes through this listener. It logs all events except keypad ones,
		// forwards the event to eventListener first, and then dispatches by control type. Any
		// exception, including a parse failure on a malformed amount, is logged and goes no
		// further.
		this.setListener(new NavigableActivity.ResultListener() {

			@Override
			public void onResult(int iControlType, int iID, int iValue) {
				try {

					// LOG 기록(31005키패드 제외해줌)
					if (31005 != iControlType) {
						Logger.log("DranodexInputAmount(Activity) Events!!! *************");
						Logger.log("iControlType = " + iControlType);
						Logger.log("iID = " + iID);
						Logger.log("iValue = " + iValue);
						Logger.log("getFocusID() = " + getFocusedId());
						Logger.log("**************************************");
					}

					// 외부 이벤트 발송
					if (eventListener != null)
						eventListener.onResult(iControlType, iID, iValue);

					switch (iControlType) {

					case 31002: {

						setReadResult(iID, iValue);
						break;
					}

					case 31003: {

						procDongleCommand(iID);
						break;
					}

					case 31001: {
						procDongleError(iID);

						break;
					}

					case 31005: { // 키 입력
						handleKeyInput(iID, iValue);
						break;
					}
					}

				} catch (Exception e) {

					// 예외 메시지 처리
					Logger.logError(e);
				}

			}
		});
	}

	// 할부사용 처리
	public void setInstallmentEnabled(boolean enabled) {
		// Takes effect only if called before onCreate adds the items.
		installmentEnabled = enabled;
	}

}
