/*
 * Shows a PIN keypad whose ten digit keys are placed in a fresh SecureRandom order each time the
 * dialog is built. Every key, the cancel button included, shares one click listener that passes
 * the view id and label to onKeyPressed. onKeyPressed keeps the PIN as a growing String, updates
 * the masked display and reports the outcome through PinPadListener. The ids tie buttons to
 * branches: 10000 for a digit, 10001 for correction, 20 for cancel and 21 for enter. The back key
 * cannot cancel the dialog; it closes only right after a listener call.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class PinPadDialog extends BaseDialog {

	/**
	 * Callbacks for the two ways the dialog ends. Both receive the BaseDialog result code and are
	 * called just before dismiss().
	 */
	public interface PinPadListener {
		void onCancelled(int resultCode);
		void onPinEntered(int resultCode, String pin);
	}
	
	private  PinPadListener listener = null;
	private  String 		pin = null;
	private  TextView 		pinDisplay = null;
	private  TextView		titleView = null;
	/**
	 * Upper limit on PIN length. Digits pressed at the limit are dropped.
	 */
	private  int 			maxLength = 0;
	
	private View.OnClickListener keyClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The button label is the digit itself, so it also serves as the key value for digit
			// keys.
			String text = (String)((Button)v).getText();
			onKeyPressed(v.getId(), text);
		}
	};
	
	public PinPadDialog(ScaledActivity main, int maxLength, PinPadListener listener) {
		super(main, R.style.DranodexOperateDialogAnimation);
		setCancelable(false);
		this.maxLength	= maxLength;
		this.listener 	= listener;
		// pin must be non-null before any key press, because onKeyPressed reads its length.
		pin 		= Logger.emptyString();	
		buildLayout();
	}
	
	private void buildLayout() {
		ArrayList<Integer> randoms = new ArrayList<Integer>();

		//..// 뒷쪽 배경을 그린다.
		RelativeLayout back = new RelativeLayout(getMainActivity());
		back.setBackgroundResource(R.drawable.bg_user_dialog);
		RelativeLayout.LayoutParams backParams;
		
		backParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		backParams.width 		= (int)(800f 		* getScale());
		backParams.height 		= (int)(1200f 		* getScale());
		
		addToContent(back, backParams);
		
		// 0~9를 중복 없이 무작위 순서로 채운다
		Random rand = new SecureRandom();
		// Draws digits 0-9 and keeps only unseen ones until randoms holds all ten. The result is a
		// permutation with each digit exactly once.
		BUILD_RANDOM_PIN:while (true) {
			int tempRand = rand.nextInt(10);
			boolean isNew = true;
			for (int num : randoms) {
				if (num == tempRand) {
					isNew = false;
					break;
				}
			}
			
			if (isNew == true) {
				randoms.add(tempRand);
				if (randoms.size() == 10) {
					break BUILD_RANDOM_PIN;
				}
			}
			
		}

		//..// "비밀번호를 입력해주세요." 라고 쓰여진  TextView
		titleView = new TextView(getMainActivity());

		titleView.setTextSize(0, 		55f * getScale());
		titleView.setTextColor(			Color.WHITE);
		titleView.setGravity(			Gravity.CENTER);	
		titleView.setText(				"비밀번호를 입력해주세요.");
		
		RelativeLayout.LayoutParams hintLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		hintLayout.topMargin 	= (int)(170f * getScale());
		hintLayout.width 		= (int)(800f * getScale());
		hintLayout.height 		= (int)(90f * getScale());
		
		addToContent(titleView, hintLayout);
		
		//..// 핀패드 배경
		TextView pinpadBack = new TextView(getMainActivity());
		pinpadBack.setBackgroundResource(R.drawable.bg_pinpad_rect);
		
		RelativeLayout.LayoutParams pinpadBackParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pinpadBackParam.topMargin 	= (int)(254f * getScale());
		pinpadBackParam.leftMargin 	= (int)(28f * getScale());
		pinpadBackParam.width 		= (int)(744f * getScale());
		pinpadBackParam.height 		= (int)(692f * getScale());
		addToContent(pinpadBack, pinpadBackParam);

		//..// 핀패드 box panel 배경
		pinDisplay = new TextView(getMainActivity());
		pinDisplay.setBackgroundResource(R.drawable.bg_pinpad_lcd_rect);
		pinDisplay.setTextSize(0, 45f * getScale());
		pinDisplay.setTextColor(Color.rgb(90, 90, 90));
		pinDisplay.setGravity(Gravity.CENTER);
		
		RelativeLayout.LayoutParams pinDisplayParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pinDisplayParam.topMargin 	= (int)(279f * getScale());
		pinDisplayParam.leftMargin 	= (int)(53f * getScale());
		pinDisplayParam.width 		= (int)(686f * getScale());
		pinDisplayParam.height 		= (int)(95f * getScale());
		addToContent(pinDisplay, pinDisplayParam);

		TextView underbar = new TextView(getMainActivity());
		underbar.setBackgroundResource(R.drawable.ic_pinpad_lcd_underbar);
		
		RelativeLayout.LayoutParams underbarParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		underbarParam.topMargin 	= (int)(389f * getScale());
		underbarParam.leftMargin 	= (int)(53f * getScale());
		underbarParam.width 		= (int)(696f * getScale());
		underbarParam.height 		= (int)(40f * getScale());
		addToContent(underbar, underbarParam);
		
		//..// 핀패드 숫자 버튼
		int count = 1;
		int marginTop = 429;
		
		// Builds four rows of three while count runs from 1 to 12. Count 10 is the correction key
		// and 12 the enter key. Count 11 takes randoms.get(0) and 1-9 take randoms.get(count), so
		// each shuffled digit gets exactly one key.
		for (int i = 0;i < 4;i++) {
			for (int j = 0;j < 3;j++) {
				Button key = new Button(getMainActivity());
				key.setTextColor(Color.BLACK);
				key.setGravity(Gravity.CENTER);
				key.setTextSize(0, 45f * getScale());
				key.setOnClickListener(keyClickListener);
				
				if (count == 10) {
					key.setBackgroundResource(R.drawable.selector_btn_pinpaddlg_pinback);
					key.setId(10001);
					key.setText("정정");
					key.setTextColor(Color.YELLOW);
				} else if (count == 12) {
					key.setBackgroundResource(R.drawable.selector_btn_pinpaddlg_pinenter);
					key.setId(21);
					key.setText("입력");
					key.setTextColor(Color.GREEN);
				} else {
					int number = 0;
					if (count == 11) {
						number = randoms.get(0);
					} else {
						number = randoms.get(count);
					}
						
					key.setBackgroundResource(R.drawable.selector_btn_pinpaddlg_pinnum);
					key.setId(10000);
					key.setTextColor(Color.WHITE);
					key.setText(String.valueOf(number));
				}
		
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// marginTop grows by 10 per row, so rows sit 121 apart; row 2 starts at 429 + 20 +
				// 222 = 671. Columns start at 53, 283 and 513, each 220 wide, which leaves 10
				// between keys.
				params.topMargin 	= (int)((marginTop + 111 * i) * getScale());
				params.leftMargin 	= (int)((53 + 230 * j) * getScale());
				params.width 		= (int)(220f * getScale());
				params.height 		= (int)(111f * getScale());
				
				addToContent(key, params);
				count++;
			}
			marginTop = marginTop + 10;
		}
		
		//..// "결제 취소" Button
		Button btnCancelTrx = new Button(getMainActivity());
		btnCancelTrx.setTextColor(Color.rgb(195, 0, 0));
		btnCancelTrx.setGravity(Gravity.CENTER);
		// Id 20 sends this button to the cancel branch of onKeyPressed.
		btnCancelTrx.setId(20);
		btnCancelTrx.setText("결제 취소");
		btnCancelTrx.setTextSize(0, 45f * getScale());
		btnCancelTrx.setBackgroundResource(R.drawable.selector_btn_signdlg);
		btnCancelTrx.setOnClickListener(keyClickListener);
		
		RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		btnLayout.topMargin 	= (int)(956F * getScale());
		btnLayout.leftMargin 	= (int)(219F * getScale());
		btnLayout.width 		= (int)(362F * getScale());
		btnLayout.height 		= (int)(116F * getScale());
		
		addToContent(btnCancelTrx, btnLayout);
		
		//..// "고객님께서 입력하.... 임" 라고 쓰여진  TextView
		TextView footer = new TextView(getMainActivity());

		footer.setTextSize(0, 		40f * getScale());
		footer.setTextColor(			Color.BLACK);
		footer.setGravity(Gravity.CENTER);	
		footer.setText("고객님께서 입력하시는 화면입니다.");
		
		RelativeLayout.LayoutParams footerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		footerLayout.topMargin 		= (int)(1110f * getScale());
		footerLayout.width 			= (int)(800f * getScale());
		footerLayout.height 		= (int)(90f * getScale());
		
		addToContent(footer, footerLayout);
	
		// 사용자 폰트 적용
		FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
	}
	
	/**
	 * Handles one key press by its id. keyText is used only for digit keys.
	 */
	public void onKeyPressed(int keyId, String keyText)
	{		
		String showingPin = Logger.emptyString();
		
		// Without a listener, every key, cancel included, is ignored and the dialog stays open.
		if (listener == null)
		{
			return;
		}
		
		Logger.logActivity(getMainActivity());
		
		if (keyId == 20)
		{
			listener.onCancelled(super.getResultCode());
			dismiss();
		}
		else if (keyId == 21)
		{
			// Enter with fewer than four digits does nothing, and the dialog stays open.
			if( pin.length() >= 4)
			{
				listener.onPinEntered(super.getResultCode(), pin);
				dismiss();
			}
		}
		else if (keyId == 10001)
		{
			// 정정
			if (pin.length() > 0)
			{
				// Correction removes the last digit, then every remaining digit is redrawn as a
				// dot.
				pin = pin.substring(0, pin.length() - 1);
			}
			
			for (int i = 0; i < pin.length(); i++) {
				showingPin += "●";
			}
			pinDisplay.setText(showingPin);
		}
		else if (keyId == 10000)
		{
			//SoftKey 숫자값
			// 일단 값넣기
			if (pin.length() < maxLength)
			{
				// Below maxLength the digit is appended. At the limit, pin is unchanged and the
				// last shown character becomes a dot, or nothing when pin is empty.
				pin = pin + keyText;
			}
			else
			{
				keyText = pin.length() > 0 ? "●" : "";
			}
			
			// 핀번호 메모리상의 저장될 문자 안보여줌
			if (pin.length() > 0) {
				// Masks all digits but the last and shows the last pressed one in plain text.
				// Example: with pin '12' and maxLength 6, pressing 3 gives pin '123' and display
				// '●●3'. At the limit with pin '123456', pressing 7 shows '●●●●●●'.
				for (int i = 0; i < (pin.length()-1); i++) {
					showingPin += "●";
				}
			}
			
			//마지막 눌렀을때  보여주고 
			showingPin += keyText;
			pinDisplay.setText(showingPin);
		}
		
		// Only the length is logged, never the digits.
		Logger.log( "m_strPINData [" + pin.length() + "]");
	}
	
	/**
	 * Takes a String, so it overloads Dialog.setTitle(CharSequence) instead of overriding it. Only
	 * calls with a String-typed argument change titleView.
	 */
	public void setTitle(String title)
	{
		titleView.setText(title);
	}
}
