/*
 * Shows receipt bitmaps as stacked cards in a full-screen dialog and lets the user send, store or
 * close each one. Constructors fill receipts from ReceiptItem lists, from one file or from the app
 * cache directory. buildUi then adds one ImageView per bitmap, with the receipt type as its view
 * id. A static Handler routes messages to the static instance: 100 reveals the next card, 103 acts
 * on a card whose close animation ended, and 104 finishes with an error. A second touch on a card
 * opens a ListDialog, and the choice starts a close animation whose end runs handleItemClick,
 * which dismisses once no card is visible.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranodex.receipt.ReceiptItem;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Every constructor overwrites the static instance, so only the dialog built last receives Handler
 * messages.
 */
public class ReceiptDialog extends BaseDialog
{
	/**
	 * onFinished runs after the last visible card is handled; onResult receives errorCode when
	 * message 104 ends the dialog without a storage error.
	 */
	public interface ResultListener {
		public void onFinished();
		public void onResult(int errorCode);
	}
	
	/**
	 * Read by the Handler, so a message posted while an earlier dialog was open is delivered to
	 * whichever instance was built last.
	 */
	private static ReceiptDialog instance = null;
	
	/**
	 * Created with no Looper argument, so it is bound to the Looper of the thread that initializes
	 * the class. Messages are dropped once instance is null, and any code other than 100, 103 and
	 * 104 is ignored.
	 */
	private static Handler animHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			if (ReceiptDialog.getInstance() == null){
				return;
			}
			
			Logger.log("mhandlerAnimeProc msg.what = "+msg.what);
			
			switch (msg.what){
			case 100:
				ReceiptDialog.getInstance().animateNextImage();
				break;
			case 103:
				ReceiptDialog.getInstance().handleItemClick();
				break;
			case 104:
				ReceiptDialog.getInstance().finishWithResult();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * type doubles as the ImageView id and as the option-dialog type (5000, 5001, 5002 or 5999).
	 * path is filled only from ReceiptItem paths or from the pictures copy of a 5001 file. cached
	 * is true only for entries loaded through the single-file constructor.
	 */
	private class ReceiptEntry {
		public Bitmap bitmap;
		public File file;
		public int type;
		public String path;
		public boolean cached;
	}
	
	/**
	 * showOptions opens a new dialog only while this is null, and dialogListener clears it after a
	 * choice.
	 */
	private ListDialog dialog = null;
	
	/**
	 * populateImages creates a view only for entries with a non-null bitmap, so an index here and
	 * the same index in imageViews can point at different receipts.
	 */
	private ArrayList<ReceiptEntry> receipts = new ArrayList<ReceiptEntry>();
	
	/**
	 * Index of the next view in imageViews for animateNextImage to reveal; populateImages resets
	 * it to 0.
	 */
	private int animIndex = 0;
	
	/**
	 * A touch whose view id equals this opens the options. It starts as the id of the last view
	 * added and moves to the first still-visible card after each handled action.
	 */
	private int lastClickedId = 0;
		
	/**
	 * Set when a close animation starts and cleared when it ends; showOptions opens nothing while
	 * it is true.
	 */
	private boolean animating = false;
	
	/**
	 * Button index chosen in the options dialog, read by handleItemClick once the close animation
	 * ends.
	 */
	private int selectedAction = 0;
	
	/**
	 * Stays 0 on success. It becomes 1002 for a load failure, 1004 when external storage is not
	 * mounted and 1005 when the temp PNG cannot be written.
	 */
	private int errorCode = 0;

	private boolean emailEnabled = false;
	
	/**
	 * Absolute path of the PNG handed to the share and mail intents; handleItemClick resets it to
	 * null so ensureImageSaved writes the selected receipt again.
	 */
	private String imagePath = null;
	
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation fadeOutAnimation;
	private Animation slideOutBottomAnimation;
	
	
	/**
	 * Card the last option choice applies to; set in onOptionSelected and read in handleItemClick.
	 */
	private View selectedView = null;
	
	private ArrayList<ImageView> imageViews = null;
	
	/**
	 * Each constructor sets one of the two activity fields and nulls the other, which is why most
	 * methods branch on mMainActivity == null.
	 */
	ScaledActivity mActivity;
	Activity mMainActivity;
	/**
	 * Passed to ListDialog and TimedMessageDialog; only the constructor that takes an Activity and
	 * a scale sets it.
	 */
	float menuScale;
	
	private ResultListener resultListener = null;
 	
	/**
	 * resultCode is the type given to setResultCode, which equals the card's view id, so
	 * onOptionSelected can find the card again.
	 */
	private ListDialog.ItemSelectedListener dialogListener = new ListDialog.ItemSelectedListener(){
		@Override
		public void onItemSelected(int resultCode, int dialogResult)
		{
			onOptionSelected(resultCode, dialogResult);
			dialog = null;
		}
	};
	
	/**
	 * Loads ReceiptItems for a plain Activity with an explicit scale; items of type 5001 are
	 * dropped.
	 */
	public ReceiptDialog(Activity activity, ArrayList<ReceiptItem> receipts, ResultListener listener, float scale)
	{
		super(activity,R.style.DranodexNextActivityAnimation, scale);
		this.setCancelable(false);
		instance = this;
		
		mActivity = null;
		mMainActivity = activity;
		menuScale = scale;
		
		this.resultListener = listener;
		this.slideInAnimation = AnimationUtils.loadAnimation(mMainActivity,R.anim.slide_in_bottom);
		this.slideOutAnimation = AnimationUtils.loadAnimation(mMainActivity,R.anim.slide_out_top);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(mMainActivity,R.anim.fade_out);
		this.slideOutBottomAnimation = AnimationUtils.loadAnimation(mMainActivity,R.anim.slide_out_bottom);
		
		// The three close animations share closeAnimListener, so whichever one onOptionSelected
		// starts ends in message 103; slideInAnimation gets its listener later, in populateImages.
		if (loadReceipts(receipts)){
			this.slideOutBottomAnimation.setAnimationListener(this.closeAnimListener);
			this.slideOutAnimation.setAnimationListener(this.closeAnimListener);
			this.fadeOutAnimation.setAnimationListener(this.closeAnimListener);
			buildUi();
		}
		else
		{
			// Message 104 is queued rather than handled inline; finishWithResult later reports
			// errorCode to the listener.
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(104);
		}
		
	}
	
	
	public static ReceiptDialog getInstance()
	{
		return instance;
	}
	
	/**
	 * Loads every file in the app cache directory through loadCachedReceipts; the first unreadable
	 * or unparsable file stops loading and ends with 1002.
	 */
	public ReceiptDialog(ScaledActivity activity, ResultListener listener)
	{
		super(activity,R.style.DranodexNextActivityAnimation);
		this.setCancelable(false);
		instance = this;
		
		mActivity = activity;
		mMainActivity = null;
		
		this.slideInAnimation = AnimationUtils.loadAnimation(this.getMainActivity(),R.anim.slide_in_bottom);
		this.slideOutAnimation = AnimationUtils.loadAnimation(this.getMainActivity(),R.anim.slide_out_top);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(this.getMainActivity(),R.anim.fade_out);
		this.slideOutBottomAnimation = AnimationUtils.loadAnimation(this.getMainActivity(),R.anim.slide_out_bottom);
		
		this.resultListener = listener;
		if (this.loadCachedReceipts()){
			this.slideOutBottomAnimation.setAnimationListener(this.closeAnimListener);
			this.slideOutAnimation.setAnimationListener(this.closeAnimListener);
			this.fadeOutAnimation.setAnimationListener(this.closeAnimListener);
			buildUi();
		}
		else
		{
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(104);
		}
	}

	/**
	 * Keeps every ReceiptItem, including type 5001, and copies each item's path, which the store
	 * option of a 5001 card needs.
	 */
	public ReceiptDialog(ScaledActivity activity, boolean emailEnabled, ArrayList<ReceiptItem> receipts, ResultListener listener) {
		super(activity,R.style.DranodexNextActivityAnimation);
		this.setCancelable(false);
		instance = this;
		
		mActivity = activity;
		mMainActivity = null;
		
		this.resultListener = listener;
		this.emailEnabled = emailEnabled;
		this.slideInAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_in_bottom);
		this.slideOutAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_top);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(activity,R.anim.fade_out);
		this.slideOutBottomAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_bottom);
		if (loadReceiptList(receipts, true)){
			this.slideOutBottomAnimation.setAnimationListener(this.closeAnimListener);
			this.slideOutAnimation.setAnimationListener(this.closeAnimListener);
			this.fadeOutAnimation.setAnimationListener(this.closeAnimListener);
			buildUi();
		}
		else
		{
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(104);
		}
	}


	/**
	 * Loads one image file with cached set to true, so loadReceiptFile turns its type into 5999
	 * and the card offers only send text, mail and close.
	 */
	public ReceiptDialog(ScaledActivity activity, String receiptPath, ResultListener listener)
	{
		super(activity,R.style.DranodexNextActivityAnimation);
		this.setCancelable(false);
		instance = this;
		
		mActivity = activity;
		mMainActivity = null;
		
		this.resultListener = listener;
		
		this.slideInAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_in_bottom);
		this.slideOutAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_top);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(activity,R.anim.fade_out);
		this.slideOutBottomAnimation = AnimationUtils.loadAnimation(activity,R.anim.slide_out_bottom);
		
		// Fails only when the file is unreadable or its name cannot be parsed; a name that does
		// not start with "Receipt" loads nothing but still counts as success.
		if (loadReceiptFile(new File(receiptPath), true)){
			this.slideOutBottomAnimation.setAnimationListener(this.closeAnimListener);
			this.slideOutAnimation.setAnimationListener(this.closeAnimListener);
			this.fadeOutAnimation.setAnimationListener(this.closeAnimListener);
			buildUi();
		}
		else
		{
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(104);
		}
		
	}

	/**
	 * Same loading as the scaled-Activity constructor, sized through the ScaledActivity; type 5001
	 * items are dropped.
	 */
	public ReceiptDialog(ScaledActivity activity, ArrayList<ReceiptItem> receipts, ResultListener listener)
	{
		super(activity,R.style.DranodexNextActivityAnimation);
		this.setCancelable(false);
		instance = this;
		
		mActivity = activity;
		mMainActivity = null;
		
		this.resultListener = listener;
		
		this.slideInAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.slide_in_bottom);
		this.slideOutAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.slide_out_top);
		this.fadeOutAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.fade_out);
		this.slideOutBottomAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.slide_out_bottom);
		
		if (loadReceipts(receipts)){
			this.slideOutBottomAnimation.setAnimationListener(this.closeAnimListener);
			this.slideOutAnimation.setAnimationListener(this.closeAnimListener);
			this.fadeOutAnimation.setAnimationListener(this.closeAnimListener);
			buildUi();
		}
		else
		{
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(104);
		}
	}

	/**
	 * The button indexes are what onOptionSelected and handleItemClick test. For 5001, 0 sends a
	 * text message, 1 mails, 2 stores the image and 3 closes. 5002 and 5999 have send text, mail
	 * and close at 0 to 2, and 5000 has only close at 0.
	 */
	@SuppressWarnings("deprecation")
	private void showOptions(int dialogType)
	{
		ArrayList<String> buttons = new ArrayList<String>();
		switch (dialogType){
		case 5000:
			buttons.add(0,"닫기");
			break;
		case 5001:
			buttons.add(0,"문자 전송");
			buttons.add(1,"메일 전송");
			buttons.add(2,"보관함에 보관");
			buttons.add(3,"닫기");
			break;
		case 5002:
			buttons.add(0,"문자 전송");
			buttons.add(1,"메일 전송");
			buttons.add(2,"닫기");
			break;
		case 5999:
			buttons.add(0,"문자 전송");
			buttons.add(1,"메일 전송");
			buttons.add(2,"닫기");
			break;
		default:
			break;
		}		
		
		// Skipped while a close animation runs or another option dialog is open, so repeated
		// touches cannot stack dialogs.
		if (this.animating == false && this.dialog == null)
		{
			if(mMainActivity == null)
			{
				this.dialog = new ListDialog(this.getMainActivity(), buttons, this.dialogListener);	
			}
			else
			{
				this.dialog = new ListDialog(mMainActivity, buttons, this.dialogListener,menuScale);				
			}
			
			this.dialog.setResultCode(dialogType);
			this.dialog.setCancelable(false);
			this.dialog.setTitleText("전표를 어떻게 할까요?");
			this.dialog.show();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void shareImage(Activity activity)
	{
		Intent smsIntent = new Intent(android.content.Intent.ACTION_SEND);
		smsIntent.setType("image/png");
		smsIntent.putExtra("sms_body", "영수증");

		Uri uri;
		if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT){
			uri = Uri.parse("file://"+this.imagePath);
		}
		else
		{
			File imageFileToShare = new File(this.imagePath);
			uri = FileProvider.getUriForFile(activity, activity.getPackageName(), imageFileToShare);
			smsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		smsIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
		if (this.mMainActivity == null){
			this.getMainActivity().startActivity(smsIntent);
		}
		else
		{
			this.mMainActivity.startActivity(smsIntent);
		}
	}

	
	/**
	 * Maps an option choice to a close animation on the card; the animation end posts 103 and
	 * handleItemClick then carries out the action. Choices that start no animation return early
	 * and leave animating false. dialogListener ignores the return value.
	 */
	private boolean onOptionSelected(int resultCode, int dialogResult)
	{
		Logger.log("procReceiptSender("+resultCode+","+dialogResult+") Call!");
		
		ImageView imgSelValue = null;
		// When several receipts share a type, the first card added with that id is the one
		// animated.
		for (ImageView imgvValue : this.imageViews)
		{
			if (imgvValue.getId() == resultCode)
			{
				imgSelValue = imgvValue;
				break;
			}
		}
		this.selectedAction = dialogResult;
		if (imgSelValue != null)
		{
			this.selectedView = imgSelValue;
			
			// For example, on a 5002 card choice 1 (mail) slides out at the top, choice 2 (close)
			// slides out at the bottom, and any other index returns without animating.
			switch (resultCode){
			case 5000:
				if (dialogResult == 0)
					imgSelValue.startAnimation(this.slideOutBottomAnimation);
				else
					return true;
				break;
			// For 5001, choice 2 (store) fades the card, choices 0 and 1 slide it out at the top,
			// and choice 3 slides it out at the bottom.
			case 5001:
				if (dialogResult == 2)
					imgSelValue.startAnimation(this.fadeOutAnimation);
				else
				if (dialogResult == 3)
					imgSelValue.startAnimation(this.slideOutBottomAnimation);
				
				if (dialogResult == 0 || dialogResult == 1)
					imgSelValue.startAnimation(this.slideOutAnimation);
				else
				if (dialogResult == 3)
					imgSelValue.startAnimation(this.slideOutBottomAnimation);
				else
				if (dialogResult != 2)
					return true;
				break;
			case 5002:
				if (dialogResult == 0 || dialogResult == 1)
					imgSelValue.startAnimation(this.slideOutAnimation);
				else
				if (dialogResult == 2)
					imgSelValue.startAnimation(this.slideOutBottomAnimation);
				else
					return true;
				break;
			case 5999:
				if (dialogResult == 0 || dialogResult == 1)
					imgSelValue.startAnimation(this.slideOutAnimation);
				else
				if (dialogResult == 2)
					imgSelValue.startAnimation(this.slideOutBottomAnimation);
				else
					return true;
				break;
			default:
				break;
			}

			this.animating = true;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * A null or empty path returns false, as does any exception while writing; the stream is
	 * closed on both paths. PNG is lossless, so the quality value 50 does not change the output.
	 */
	private boolean saveBitmap(Bitmap bmp, String strPath)
	{
		Logger.log("procSaveBmp() strPath = "+strPath);

		FileOutputStream out = null;
		if (strPath != null && strPath.length() != 0)
		{
			try {
				out = new FileOutputStream(strPath);
				bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
				out.close();
				return true;
			} catch (Exception e) {
				Logger.log(e);
				if (out != null) {
					try {
						out.close();
					} catch (Exception ce) {
						Logger.log(ce);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The file name is split on "_". The first part must be "Receipt" and the fifth is parsed as
	 * the type, e.g. "Receipt_a_b_c_5002_1.png" gives 5002. "Receipt_a_b_c_5002.png" fails
	 * parseInt and, like a name with fewer than five parts, lands in the catch with 1002 and
	 * false.
	 */
	@SuppressWarnings({ "resource", "unused", "deprecation" })
	private boolean loadReceiptFile(File file, boolean cached)
	{
		boolean rc = false;
		ReceiptEntry r;
		
		String fn = file.getAbsolutePath();
		String[] fparts = file.getName().split("_");
		
		if (file.canRead()){
			if (fparts[0].equals("Receipt")){
				try {

					FileInputStream fis = new FileInputStream(fn);
					r = new ReceiptEntry();
					r.bitmap = BitmapFactory.decodeStream(fis);
					fis.close();
					r.type = Integer.parseInt(fparts[4]);
					r.file = file;
					r.cached = cached;
					this.receipts.add(r);
					
					// With storage mounted, a 5002 or cached receipt is written to the shared temp
					// PNG and becomes imagePath. A non-cached 5001 receipt is copied under its own
					// name to the pictures directory; its source file is deleted and it leaves the
					// list, so no card shows it.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
					{
						if (r.type == 5002 || r.cached)
						{
							String picturesPathName = "";
							if (mMainActivity == null)
							{
								picturesPathName = this.getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/CustomReceiptTemp"+".png";
							}
							else
							{
								picturesPathName = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/CustomReceiptTemp"+".png";
							}

							// A failed save of a non-cached receipt reports 1005 and downgrades
							// the card to 5000, leaving only the close option; imagePath is still
							// set below.
							if (!this.saveBitmap(r.bitmap, picturesPathName)){
								if(r.cached == false)
								{
									this.errorCode = 1005;
									animHandler.sendEmptyMessage(104);
									r.type = 5000;
								}
							}
							this.imagePath = picturesPathName;
						}
						else if (r.type == 5001 && r.cached == false)
						{
							// moved into the pictures folder and dropped from the list
							if (mMainActivity == null)
							{
								r.path = this.getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/"+file.getName();
							}
							else
							{
								r.path = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/"+file.getName();
							}
							this.saveBitmap(r.bitmap, r.path);
							r.file.delete();
							this.receipts.remove(r);
						}
					}
					else
					{
						// Without mounted storage the receipt stays in the list as 5000, close
						// only, unless the cached override below applies, while 1004 goes out
						// through message 104.
						this.errorCode = 1004;
						animHandler.sendEmptyMessage(104);
						r.type = 5000;
					}
					
					// Runs after every branch above, so a cached receipt always ends as 5999.
					if (r.cached){
						r.type = 5999;
					}
				}
				catch(Exception e){
					Logger.log(e);
					this.errorCode = 1002;
					animHandler.sendEmptyMessage(1001);
					return false;
				}
			}
			// Reached for any readable file, including ones whose name does not start with
			// "Receipt" and so add nothing.
			rc = true;
		}
		
		return rc;
	}

	private boolean loadReceipts(ArrayList<ReceiptItem> receiptItemList)
	{
		return loadReceiptList(receiptItemList, false);
	}
	
	/**
	 * With isNotFilepath true every item is kept together with its path. Otherwise items of type
	 * 5001 are skipped, since a new entry's cached flag is always false. Example: types 5001 and
	 * 5002 give two cards when true and one 5002 card when false. A null list or any exception
	 * returns false; an empty list returns true and builds a dialog with no cards.
	 */
	private boolean loadReceiptList(ArrayList<ReceiptItem> receiptItemList, boolean isNotFilepath)
	{

		Logger.log("========= 가상 영수증 표시 1 !!! =====================");
		
		boolean rc = false;
		ReceiptEntry r;
		
		if(receiptItemList == null)
		{
			return false;
		}
		
		try
		{
			for (ReceiptItem item : receiptItemList)
			{
					r = new ReceiptEntry();
					r.bitmap = item.getBitmap();
					r.type = item.getType();

					if (true == isNotFilepath)
					{
						r.path = item.getPath();
						this.receipts.add(r);
					}
					else
					{
						if (r.type == 5001 && r.cached == false)
						{
							continue;						
						}

						this.receipts.add(r);
					}
			}
			
			Logger.log("========= 가상 영수증 표시 2 !!! =====================");
			rc = true;
		}
		catch(Exception e)
		{
			Logger.log(e);
			this.errorCode = 1002;
			animHandler.sendEmptyMessage(1001);
			return false;
		}

		return rc;
	}

	/**
	 * Uses the same Uri handling as shareImage and attaches imagePath with a subject.
	 */
	private void emailImage(Activity activity)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "영수증");
		Uri uri;
		if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT){
			uri = Uri.parse("file://"+this.imagePath);
		}
		else
		{
			File imageFileToShare = new File(this.imagePath);
			uri = FileProvider.getUriForFile(activity, activity.getPackageName(), imageFileToShare);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri); 
		Intent.createChooser(emailIntent, "Choose Email Client");
		
		if (this.getMainActivity() != null)
		{
			this.getMainActivity().startActivity(emailIntent);
		}
		else
		{
			this.mMainActivity.startActivity(emailIntent);
		}
	}
	
	/**
	 * Reuses an existing imagePath. Otherwise it saves the first receipt whose type matches the
	 * selected view to the temp file. It returns false when no receipt has that type.
	 */
	private boolean ensureImageSaved()
	{
		if (this.imagePath != null)
		{
			return true;
		}
		else
		{
			// The selected card's id is a receipt type, so the first receipt of that type is the
			// one saved.
			int type = this.selectedView.getId();
			for (ReceiptEntry r : this.receipts)
			{
				if (r.type == type)
				{
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						String picturesPathName = "";
						if (mMainActivity == null)
						{
							picturesPathName = this.getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
									+"/CustomReceiptTemp"+".png";
						}
						else
						{
							picturesPathName = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
									+"/CustomReceiptTemp"+".png";
						}
						
						if (!saveBitmap(r.bitmap, picturesPathName))
						{
							if(r.cached == false)
							{
								this.errorCode = 1005;
								animHandler.sendEmptyMessage(104);
							}
						}
						// Set even if saveBitmap failed; only when storage is unmounted does it
						// stay null, which makes the method return false.
						this.imagePath = picturesPathName;
					}
					else
					{
						this.errorCode = 1004;
						animHandler.sendEmptyMessage(104);
					}
					break;
				}
			}
		}
		
		return this.imagePath != null;
	}
	
	/**
	 * Loads files in listing order with cached set to false and stops at the first one
	 * loadReceiptFile rejects; a directory with no files returns true.
	 */
	private boolean loadCachedReceipts()
	{
		boolean rc = true;
		File cacheDir;
		if(mMainActivity == null)
		{
			cacheDir = new File(this.getMainActivity().getCacheDir().getAbsolutePath());
		}
		else 
		{
			cacheDir = new File(mMainActivity.getCacheDir().getAbsolutePath());
		}
		
		File[] files = cacheDir.listFiles();
			 
		for (File file : files){ 
			rc = loadReceiptFile(file, false);
			if (rc == false){
				break;
			}
		}
		return rc;
	}

	/**
	 * Sizes are design pixels times getScale(). With a scale of 0.5, the ScaledActivity panel is
	 * 400 by 600 and the prompt sits 565 from the top.
	 */
	private void buildUi()
	{
		RelativeLayout relL;
		if(mMainActivity == null)
		{
			relL = new RelativeLayout(this.getMainActivity());
		}
		else
		{
			relL = new RelativeLayout(mMainActivity);
		}
		relL.setBackgroundColor(Color.BLACK);
		// View.setAlpha exists only from API 11, so older devices get an opaque black background.
		if (Build.VERSION.SDK_INT > 10){
			relL.setAlpha(0.9f);
		}

		RelativeLayout.LayoutParams relLP;
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. ScaledActivity hosts get a fixed 800 by
		// 1200 design-size panel, while a plain Activity gets a layout that fills its parent.
		if(mMainActivity == null)
		{
			relLP = new RelativeLayout.LayoutParams(-1,-2);
			relLP.width = (int)(800.0f*this.getScale());
			relLP.height = (int)(1200.0f*this.getScale());
		}
		else
			relLP = new RelativeLayout.LayoutParams(-1,-1);
		this.addToContent(relL, relLP);
		
		TextView tv;
		if(mMainActivity == null)
		{
			tv = new TextView(this.getMainActivity());
		}
		else
		{
			tv = new TextView(mMainActivity);
		}
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the text scales with getScale() like the
		// layout.
		tv.setTextSize(0, 40.0f*this.getScale());
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setText("전표를 터치해 주세요!");
		RelativeLayout.LayoutParams relLPtv = new RelativeLayout.LayoutParams(-1,-2);
		relLPtv.topMargin =  (int)(1130.0f*this.getScale());
		relLPtv.width = (int)(800.0f*this.getScale());
		relLPtv.height = (int)(50.0f*this.getScale());
		
		this.addToContent(tv, relLPtv);
		
		if(mMainActivity == null)
		{
			FontHelper.applyFontToTextView(this.getMainActivity(),tv);
		}
		else
		{
			FontHelper.applyFontToTextView(mMainActivity,tv);
		}
		
		this.populateImages();
	}

	/**
	 * Every card starts hidden; message 100 starts the chain in which animateNextImage and
	 * showAnimListener reveal them one by one.
	 */
	private void populateImages()
	{
		this.imageViews = new ArrayList<ImageView>();
		ImageView imgv;
		RelativeLayout.LayoutParams relLPiv;
		for (int i= 0; i<this.receipts.size(); i++)
		{
			Bitmap bmp = this.receipts.get(i).bitmap;
			
			if (bmp != null) {
				if(mMainActivity == null)
				{
					imgv = new ImageView(this.getMainActivity());
				}
				else
				{
					imgv = new ImageView(mMainActivity);
				}
				imgv.setImageBitmap(bmp);
				relLPiv = new RelativeLayout.LayoutParams(-1,-2);
				// Each card sits lower and further right than the one before: at scale 1 the card
				// at index 2 is 220 from the top and 90 from the left, so earlier cards peek out
				// behind later ones.
				relLPiv.topMargin = (int) ((((10 + i * 105)) * this.getScale()));
				relLPiv.leftMargin = (int) ((((30 + i * 30))* this.getScale()));
				relLPiv.width = (int)(730.0f*this.getScale());
				relLPiv.height = (int)(1095.0f*this.getScale());
				
				imgv.setVisibility(View.GONE);
				// The view id links a card back to its receipt, its option set and its entries in
				// receipts; cards of the same type share one id.
				imgv.setId(this.receipts.get(i).type);
				imgv.setOnClickListener(this.itemClickListener);
				
				// Ends as the id of the last card added, which RelativeLayout draws on top, so a
				// single touch on that card opens its options.
				this.lastClickedId = imgv.getId();
				this.imageViews.add(imgv);
				
				this.addToContent(imgv, relLPiv);
			}
		}
		this.slideInAnimation.setAnimationListener(this.showAnimListener);
		
		this.animIndex = 0;
		animHandler.sendEmptyMessage(100);
	}
	
	/**
	 * Runs on message 104. For 1004 or 1005 it shows a timed storage message and leaves the dialog
	 * open without calling onResult. Otherwise it frees the bitmaps, empties receipts, reports
	 * errorCode and dismisses. Nothing happens when no listener was given.
	 */
	private void finishWithResult()
	{
		if (this.resultListener != null){
			if (this.errorCode == 1005 || this.errorCode == 1004){
				TimedMessageDialog dialog ;
				if(mMainActivity == null)
				{
					dialog = new TimedMessageDialog(this.getMainActivity(),"전표 이미지 파일 저장 실패! PC에 연결 중이거나 저장 공간이 부족합니다.",TimedMessageDialog.DEFAULT_DURATION);
				}
				else
				{
					dialog = new TimedMessageDialog(mMainActivity,"전표 이미지 파일 저장 실패! PC에 연결 중이거나 저장 공간이 부족합니다.",TimedMessageDialog.DEFAULT_DURATION,menuScale);
				}
				dialog.show();
			}
			else
			{
				if (this.receipts != null){
					this.recycleBitmaps();
					this.receipts.clear();
				}
				this.resultListener.onResult(this.errorCode);
				this.dismiss();
			}
		}
	}
	
	/**
	 * Runs on message 103, after a card's close animation ends. It hides the card, deletes the
	 * source files of non-cached receipts of its type and carries out selectedAction. It then
	 * either hands touch focus to a still-visible card or, when none is left, frees everything,
	 * calls onFinished and dismisses.
	 */
	private void handleItemClick()
	{
		this.selectedView.setVisibility(View.GONE);
		this.selectedView.requestLayout();
		// Forces ensureImageSaved to write this card's receipt instead of reusing the image saved
		// for an earlier card.
		this.imagePath = null;
		if (this.receipts != null)
		{
			for (int i=0; i<this.receipts.size(); i++)
			{
				if (this.receipts.get(i) != null && this.receipts.get(i).cached == false){
					if (this.receipts.get(i).type == this.selectedView.getId()){
						if (this.receipts.get(i).file != null){
							if (!this.receipts.get(i).file.delete()){
								Logger.log("["+this.receipts.get(i).file.getName()+"] 삭제 실패!!");
							}
						}
					}
				}
			}
		}
		
		// Only 5001 cards act on choice 2 (store); close choices match no branch here and only
		// hide the card.
		if (this.selectedView.getId() == 5001)
		{
			if (this.selectedAction == 0){
				if (true == this.ensureImageSaved()){
					if(mActivity != null)
					{
						this.shareImage(mActivity);
					}
					else
					{
						this.shareImage(mMainActivity);
					}
				}
			}
			else 
			if (this.selectedAction == 1){
				if (true == this.ensureImageSaved()){
					if(mActivity != null)
					{
						this.emailImage(mActivity);
					}
					else
					{
						this.emailImage(mMainActivity);
					}
				}
			}
			else
			if (this.selectedAction == 2){
				if (this.receipts != null){
					for (int i=0; i<this.receipts.size(); i++)
					{
						if (this.receipts.get(i) != null && this.receipts.get(i).type == this.selectedView.getId()){
							String filename = null;
							if(this.receipts.get(i).path != null && this.receipts.get(i).path.length() != 0)
							{
								// substring keeps the slash, e.g. "/data/in/Receipt_x.png" yields
								// "/Receipt_x.png", which is appended directly to the pictures
								// directory; only the first receipt of this type is saved.
								int idx = this.receipts.get(i).path.lastIndexOf('/');
								if (-1 != idx)
								{
									filename = this.receipts.get(i).path.substring(idx);
								}
								else
								{
									filename = this.receipts.get(i).path;
								}
							}

							if(filename != null && filename.length() != 0)
							{
								String ppath;
								if(mMainActivity == null)
								{
									ppath = this.getMainActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+filename;
								}
								else
								{
									ppath = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()+filename;
								}
								this.saveBitmap(this.receipts.get(i).bitmap, ppath);
							}
							break;
						}
					}
				}
			}
		}
		else
		if (this.selectedView.getId() == 5002 || this.selectedView.getId() == 5999)
		{
			if (this.selectedAction == 0)
			{
				if (true == this.ensureImageSaved()){
					if(mActivity != null)
					{
						this.shareImage(mActivity);
					}
					else
					{
						this.shareImage(mMainActivity);
					}
				}
			}
			else if (this.selectedAction == 1)
			{
				if (true == this.ensureImageSaved()){
					if(mActivity != null)
					{
						this.emailImage(mActivity);
					}
					else
					{
						this.emailImage(mMainActivity);
					}
				}
			}
		}
		
		// Focus moves to the first card in creation order that is still visible, so a single touch
		// on it opens its options; the method returns here while any card remains.
		for (ImageView imgvValue : this.imageViews)
		{
			Logger.log("** imgvValue.getId() = "+imgvValue.getId());
			Logger.log("** imgvValue.getVisibility() = "+imgvValue.getVisibility());
			if (imgvValue.getVisibility() != View.GONE){
				this.lastClickedId = imgvValue.getId();
				return;
			}
		}
		
		if (this.resultListener != null){
			this.recycleBitmaps();
			if (this.receipts != null){
				this.receipts.clear();
			}
			this.imageViews.clear();
			this.resultListener.onFinished();
		}
		else{
			this.recycleBitmaps();
			if (this.receipts != null){
				this.receipts.clear();
			}
		}
		this.dismiss();
	}
	
	/**
	 * When animIndex reaches the end of imageViews no card is started, so showAnimListener posts
	 * no further 100 and the chain stops.
	 */
	private void animateNextImage()
	{
		ImageView imgvValue = null;

		if (this.animIndex < this.imageViews.size())
		 imgvValue = this.imageViews.get(this.animIndex ++);
			
		if (imgvValue != null)
		{
			imgvValue.setVisibility(View.VISIBLE);
			// A duration of 1 ms makes each slide-in effectively instant while keeping the end
			// callback that drives the chain.
			this.slideInAnimation.setDuration(1);
			imgvValue.invalidate();
			imgvValue.startAnimation(this.slideInAnimation);	
		}
	}

	/**
	 * Views drop their drawables first so none still shows a bitmap that is about to be recycled;
	 * bitmaps are recycled only above API 18, and the entries stay in receipts for the caller to
	 * clear.
	 */
	private void recycleBitmaps()
	{
		if (this.imageViews != null){
			for (ImageView imgv : this.imageViews)
			{
				if (imgv != null){
					imgv.setImageDrawable(null);
				}
			}
			this.imageViews.clear();
		}
		if (Build.VERSION.SDK_INT > 18){
			if (this.receipts != null){
				try{
					for (ReceiptEntry r : this.receipts){
						if (r.bitmap != null){
							r.bitmap.recycle();	
						}
					}
				}
				catch(Exception e){
					Logger.log(e);
				}
			}
		}
	}
	
	/**
	 * Clears animating and posts 103 so handleItemClick acts on selectedView with selectedAction.
	 */
	private Animation.AnimationListener closeAnimListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation arg0)
		{
			ReceiptDialog.this.animating = false;
			animHandler.sendEmptyMessage(103);
		}
		@Override
		public void onAnimationRepeat(Animation arg0)
		{
		}
		@Override
		public void onAnimationStart(Animation arg0)
		{
		}
	};
	
	/**
	 * Posts 100 after each card's slide-in so the next card is revealed.
	 */
	private Animation.AnimationListener showAnimListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation arg0)
		{
			ReceiptDialog.this.animating = false;
			animHandler.sendEmptyMessage(100);
		}
		@Override
		public void onAnimationRepeat(Animation arg0)
		{			
		}
		@Override
		public void onAnimationStart(Animation arg0)
		{			
		}
	};
	
	/**
	 * The first touch on a card brings it to the front and records its id; a second touch then
	 * opens the options. Because cards of one type share an id, touching another card of that type
	 * also counts as a second touch.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View view)
		{
			view.bringToFront();
			view.invalidate();
			// a second touch on the same receipt opens the options
			if (view.getId() == ReceiptDialog.this.lastClickedId){
				if(mMainActivity == null)
				{
					Logger.logActivity(ReceiptDialog.this.getMainActivity());
				}
				else
				{
					Logger.logActivity(mMainActivity);
				}
				ReceiptDialog.this.showOptions(view.getId());
			}
			ReceiptDialog.this.lastClickedId = view.getId();
		}
	};
}
