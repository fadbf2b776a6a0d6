/*
 * Shows a translucent panel that tells the user which input methods to use. Each bit set in the
 * flags picks a card-reader icon, and the chosen icons fade in and out in a loop. Below the icons
 * it draws a hint line and a message line. The message text comes from the caller, from the
 * printer type that PrinterModelHelper reports, or from the flags alone. Every constructor builds
 * the layout once through buildLayout, so setMessage and setHint work only after construction, and
 * the two constructors without a message also start a timer that closes the dialog after two
 * seconds.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.mobileterminalsolution.applink.PrinterModelHelper;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

public class CardIconDialog extends BaseDialog {
	/**
	 * Milliseconds for one full turn of the spinner, which is shown only when a message is given.
	 */
	private final int 				animDuration = 750; 
	private CharSequence         	message = null;
	private TextView 			 	messageView = null;
	private int						flags = 0;
	private TextView 			 	hintView = null;
	/**
	 * Holds one slot per entry of flagsArr in buildLayout, at the same index. Slots for flags that
	 * were not requested stay null, so every loop over this array checks for null.
	 */
	TextView[]						iconViews = null;
		
	/**
	 * Field initializers run after the BaseDialog constructor, so getMainActivity() is already set
	 * here. They also run before the constructor body, so buildLayout can attach listeners to
	 * these animations.
	 */
	private Animation fadeInAnimation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.fade_in);
	private Animation fadeOutAnimation = AnimationUtils.loadAnimation(getMainActivity() , R.anim.fade_out);
	/**
	 * Forms an endless loop together with fadeInListener. When the fade-out ends, every icon fades
	 * in again, and when the fade-in ends, every icon fades out.
	 */
	private AnimationListener fadeOutListener = new AnimationListener()
	{
        public void onAnimationEnd(Animation animation) {
        	for (TextView view : iconViews) {
				if (view != null) {
					view.startAnimation(fadeInAnimation);
				}
			}
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}

    };
	
	// 리스너 클래스 정의
	private AnimationListener fadeInListener = new AnimationListener() {
		public void onAnimationEnd(Animation animation) {
        	for (TextView view : iconViews) {
				if (view != null) {
					view.startAnimation(fadeOutAnimation);
				}
			}
		}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}
	};
	
	/**
	 * The total time and the tick interval are both 2000 ms. onTick does nothing, and onFinish
	 * closes the dialog about two seconds after start().
	 */
	private CountDownTimer autoDismissTimer = new CountDownTimer(2000, 2000) {
		@Override
		public void onFinish() {
			dismissDialog();
			
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
	};
	
	/**
	 * Builds the layout with the printer check active, then starts the auto-dismiss timer.
	 */
	public CardIconDialog(ScaledActivity main, int flags) {
		super(main, R.style.DranodexDisplayOnlyDialogAnimation);
		this.flags = flags;
		buildDefaultLayout();
		autoDismissTimer.start();
	}
	
	/**
	 * Passing true for bNoPrinterCheck forces the flag-based message and skips the
	 * connected-printer text.
	 */
	public CardIconDialog(ScaledActivity main, int flags , boolean bNoPrinterCheck) {
		super(main, R.style.DranodexDisplayOnlyDialogAnimation);
		this.flags = flags;
		buildLayout(bNoPrinterCheck);
		autoDismissTimer.start();
	}
	
	/**
	 * Unlike the other constructors, this one makes the dialog non-cancelable and does not start
	 * autoDismissTimer, so the dialog stays until its owner dismisses it. A non-null message also
	 * turns on the rotating spinner and left-aligned text.
	 */
	public CardIconDialog(ScaledActivity main, String messageContents, int flags)
	{
		super(main, R.style.DranodexDisplayOnlyDialogAnimation);
		setCancelable(false);
		this.flags = flags;
		this.message = messageContents;
		
		Logger.log("***** m_charsequenceContetns = " + message);
		
		buildDefaultLayout();
	}

	private void buildDefaultLayout()
	{
		buildLayout(false);
	}
	
	// 어떤 종류의 단말기를 읽어야하는지 알려주는 메시지창을 알아서 만들어 냄
	// 인자값을 부여한 값에 따라 어떤 종류의 단말기를 읽어야하는지 알려주는 메시지창을 알아서 만들어 냄
	private void buildLayout(boolean bNoPrinterCheck)
	{
		// Bit masks matched by index to iconResourceArr: 4 shows the IC icon, 2 the MSR icon, 8
		// the key icon and 1 the NFC icon. Index 0 holds the error icon, which is used only when
		// no other icon is chosen.
		byte[] flagsArr = new byte[]{0, 4, 2, 8, 1};
		
		
		int[] iconResourceArr = new int[]{
				R.drawable.ic_device_error,
				R.drawable.ic_device_ic,
				R.drawable.ic_device_msr,
				R.drawable.ic_device_key,
				R.drawable.ic_device_nfc};
		
		iconViews = new TextView[flagsArr.length];
		
		//..// 뒷쪽 배경을 그린다.
		{
			RelativeLayout back = new RelativeLayout(getMainActivity());
			back.setBackgroundColor(Color.BLACK);
			// View.setAlpha exists only from API level 11, so on older versions the panel stays
			// opaque black.
			if (Build.VERSION.SDK_INT > 10){ 
				back.setAlpha(0.9f);
			}
			
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Width and height are then overwritten
			// with scaled pixel sizes.
			RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(-1, -2);
			backParams.leftMargin 	= (int)(10f * getScale());
			backParams.topMargin 	= (int)(410.5f * getScale());
			backParams.width 		= (int)(790f * getScale());
			backParams.height 		= (int)(379f * getScale());
			
			addToContent(back, backParams);
		}
		//..// 카드아이콘 여러장 집어너는 레이아웃
		int iviewcount = 0;

		{
			// 모든 카드아이콘을 담을 레이아웃
			LinearLayout allIconContainer = new LinearLayout(getMainActivity());
			allIconContainer.setOrientation(LinearLayout.HORIZONTAL);

			RelativeLayout.LayoutParams allIconContainerParam;

			// A mask is used only if all its bits are in flags. Example: flags 5 (4|1) fills slots
			// 1 and 4 with the IC and NFC icons and adds 160 twice, so iviewcount is 320.
			for (int i = 0; i < flagsArr.length; ++i)
			{
				// 0이거나 flags에 포함되지 않은 항목은 건너뜀
				if ((flagsArr[i] == 0) || ((flagsArr[i] & flags) != flagsArr[i]))
					continue;

				iconViews[i] = new TextView(getMainActivity());
				iconViews[i].setBackgroundResource(iconResourceArr[i]);
				
				//카드 아이콘 최대 5개를 사용
				iconViews[i].setLayoutParams(new LayoutParams(180, 160)); 
				
				// 아이콘을 집어 넣을 레이아웃
				RelativeLayout iconContainer = new RelativeLayout(getMainActivity());

				RelativeLayout.LayoutParams iconContainerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				iconContainerParam.leftMargin 	= (int)(10f * getScale());
				iconContainerParam.topMargin 	= (int)(10f * getScale());
				iconContainerParam.rightMargin	= (int)(10f * getScale());
				iconContainerParam.bottomMargin = (int)(10f * getScale());
				iconContainerParam.width 		= (int)(150f * getScale());
				iconContainerParam.height 		= (int)(135f * getScale());
				
				// These params give each icon a scaled 150 x 135 box with a margin of 10 on every
				// side.
				iconContainer.addView(iconViews[i], iconContainerParam);
				
				// 각각의 아이콘을 합칠 레이아웃에 붙인다
				allIconContainer.addView(iconContainer);

				// Nominal width per icon, used below to centre the row.
				iviewcount += 160;
			}
			
			fadeOutAnimation.setDuration(700);
			fadeInAnimation.setDuration(700);
			
			fadeOutAnimation.setAnimationListener(fadeOutListener);
			fadeInAnimation.setAnimationListener(fadeInListener);
			
			// Starts the loop with the fade-in. Both animations are shared by all icons and last
			// 700 ms each.
			for (TextView view : iconViews) {
				if (view != null) {
					view.startAnimation(fadeInAnimation);
				}
			}
			
			// When no flag matched, the error icon is shown alone in slot 0 and counted as 150
			// wide.
			if (0 == iviewcount)
			{
				iconViews[0] = new TextView(getMainActivity());
				iconViews[0].setBackgroundResource(iconResourceArr[0]);
				allIconContainer.addView(iconViews[0]);
				iviewcount += 150;
			}
			
			allIconContainerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			// Centres the row around x = 395 by taking 370, subtracting half the total width and
			// adding 25. Three icons give 480, so 370 - 240 + 25 = 155. The lone error icon gives
			// 370 - 75 + 25 = 320, before scaling.
			allIconContainerParam.leftMargin 	= (int)((370 - iviewcount / 2 + 25) * getScale());
			allIconContainerParam.topMargin 	= (int)(520.5f * getScale());
			allIconContainerParam.width 		= (int)(750f * getScale());
			allIconContainerParam.height 		= (int)(180f * getScale());
			
			addToContent(allIconContainer, allIconContainerParam);
		}
		
		//..// "아래와 같이 입력해 주세요." 라고 쓰여진  TextView
		{
			hintView = new TextView(getMainActivity());

			// Unit 0 is pixels, so the text size follows getScale() like the margins.
			hintView.setTextSize(0, 50f * getScale());
			hintView.setTextColor(Color.WHITE);
			hintView.setGravity(Gravity.CENTER);	
			hintView.setText("아래와 같이 입력해 주세요.");
			
			RelativeLayout.LayoutParams hintLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			hintLayout.leftMargin 	= (int)(40f * getScale());
			hintLayout.topMargin 	= (int)(435.5f * getScale());
			hintLayout.width 		= (int)(740f * getScale());
			hintLayout.height 		= (int)(76f * getScale());
			
			addToContent(hintView, hintLayout);
		}
		
		//..// 메세지찍어주는 TextView
		{
			messageView = new TextView(getMainActivity());
			messageView.setTextSize(0, 35f * getScale());
			messageView.setTextColor(Color.WHITE);
			// Only a caller-given message gets the spinner, placed at x 40..85 to the left of the
			// text.
			if (message != null)
			{
				TextView progressPointer = new TextView(getMainActivity());
				progressPointer.setBackgroundResource(R.drawable.ic_progress_circle);
				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				progressParams.leftMargin	= (int)(40F * getScale());
				progressParams.topMargin 	= (int)(695.5F * getScale());
				progressParams.width 		= (int)(45F * getScale());
				progressParams.height 		= (int)(45F * getScale());
				
				addToContent(progressPointer, progressParams);
				
				RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				rotate.setRepeatCount(RotateAnimation.INFINITE);
				rotate.setInterpolator(new LinearInterpolator());
				rotate.setDuration(animDuration); 
				progressPointer.startAnimation(rotate);
			}
			
			int sContentState = PrinterModelHelper.getPrinterType(getMainActivity());
			// When flags is exactly 8 (the key icon alone) or bNoPrinterCheck is true, the printer
			// type is ignored and case 0 is taken.
			if (true == bNoPrinterCheck || 8 == flags)
			{
				sContentState = 0;
			}
			
			switch (sContentState) {
			case 0:
                // If bit 1 (NFC) is set, the text asks the user to read the card on the back of
                // the phone. Otherwise the text asks for keypad input.
                if (1 == (flags & 1))
                {
                    messageView.setText("휴대폰 뒷면에 카드를 읽혀주세요.");
                }
                else
                {
				    messageView.setText("키 패드로 입력해 주세요.");
                }
				break;
			default:
				// 메시지가 주어지면 그대로 표시
				if (message != null)
				{
					// A message given by the caller wins over the printer-model text.
					messageView.setText(message);
					break;
				}
				// 연결된 동글 모델에 따른 메시지
				String modelName = "";
				// Types 13 to 18 put a model name before the "dongle connected" text. Any other
				// nonzero type shows that text with no name.
				switch (sContentState) {
				case 13:
					modelName = "노바링크 M220 ";
					break;
				case 14:
					modelName = "노바링크 M220(B) ";
					break;
				case 15:
					modelName = "노바링크 M230 ";
					break;
				case 16:
					modelName = "노바링크 M240 ";
					break;
				case 17:
					modelName = "노바링크 M241 ";
					break;
				case 18:
					modelName = "노바링크 M250";
					break;
				default:
					break;
				}
				messageView.setText(modelName + "동글이 연결되어 있습니다.");
				break;
			}

			RelativeLayout.LayoutParams messageLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// With a message, the text is left-aligned at 100, which clears the spinner ending at
			// 85. Without a message, the text is centred from 30.
			if (message != null)
			{
				messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				messageLayout.leftMargin 	= (int)(100f * getScale());
			}
			else
			{
				messageView.setGravity(Gravity.CENTER);
				
				messageLayout.leftMargin 	= (int)(30f * getScale());
			}
			messageLayout.topMargin 	= (int)(640.5f * getScale());
			messageLayout.width 		= (int)(740f * getScale());
			messageLayout.height 		= (int)(150f * getScale());
			
			addToContent(messageView, messageLayout);
		}
		
		// Runs last so the font reaches every view added above.
		FontHelper.applyDefaultFontToDialog(getMainActivity(), this);
	}
	
	private void dismissDialog()
	{
		dismiss();
	}
	
	/**
	 * Replaces whatever text buildLayout chose. messageView exists once any constructor has
	 * returned, and the same holds for hintView in setHint.
	 */
	public void setMessage(CharSequence contents)
	{
		messageView.setText(contents);
		messageView.invalidate();
	}
	
	public void setHint(String contents) {
		hintView.setText(contents);
	}
}
