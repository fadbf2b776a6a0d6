/*
 * Shows the payment amount above a signature pad and collects the customer's signature. The
 * customer can cancel or confirm, and both actions go through one shared click handler into
 * onButtonClicked. On confirm, a blank pad is ignored. A signed pad is saved twice into the app's
 * external files directory: first as a 128 by 64 one-bit image built by saveAsBmp, then, only if
 * that succeeds, as a scaled PNG. Both paths are then passed to onSigned. The signatureView field
 * connects the two steps: buildLayout creates it, and onButtonClicked later reads, saves and
 * clears it.
 */
package com.dranodex.secapps.mobileterminalsolution.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dranodex.signature.SignatureView;
import com.dranodex.secapps.mobileterminalsolution.R;
import com.dranodex.secapps.mobileterminalsolution.ScaledActivity;
import com.dranodex.secapps.util.FontHelper;
import com.dranodex.secapps.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 파일명 : SignaturePadDialog.java
 * 목적 : 서명패드 다이얼로그
 *
 */

public class SignaturePadDialog extends BaseDialog
{
    /** 객체 생성 **/
    private SignListener listener = null;
    /**
     * The amount is shown exactly as given, with no formatting applied in this class.
     */
    private String amount = null;
    /**
     * Created in buildLayout and read by onButtonClicked for the blank check, the drawing cache
     * and the clear afterwards.
     */
    private SignatureView signatureView = null;

    /**
     * Shared by both buttons, this listener dispatches on the view ids 20 and 21 set in
     * buildLayout.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClicked(v.getId());
        }
    };

    /**
     * @brief 메소드 : SignaturePadDialog
     * @param mainActivity
     *          - 액티비티
     * @param amount
     *          - 결제 금액
     * @param listener
     *          - listener
     *
     */
    public SignaturePadDialog(ScaledActivity mainActivity, String amount, SignListener listener)
    {
        super(mainActivity, R.style.DranodexOperateDialogAnimation);

        // amount and listener must be assigned before buildLayout, because buildLayout reads
        // amount into the amount text view.
        this.setCancelable(false);
        this.amount = amount;
        this.listener = listener;
        buildLayout();
    }

    /**
     * @brief 메소드 : buildLayout
     */
    private void buildLayout()
    {
        RelativeLayout layout = null;
        RelativeLayout.LayoutParams layoutParams = null;
        Button button = null;
        TextView textView = null;

        layout = new RelativeLayout(getMainActivity());
        layout.setBackgroundResource(R.drawable.bg_user_dialog);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The panel is 800 by 1200 design units with no margins, and every other view is placed
        // against that height.
        layoutParams.width = (int) (800 * getScale());
        layoutParams.height = (int) (1200 * getScale());
        addToContent(layout, layoutParams);

        // 총 결제 금액 제목
        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (55 * getScale()));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText("총 결제 금액");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (160 * getScale());
        layoutParams.width = (int) (800 * getScale());
        layoutParams.height = (int) (90 * getScale());
        addToContent(textView, layoutParams);


        // 결제 금액
        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (55 * getScale()));
        textView.setTextColor(Color.rgb(255,124,128));
        textView.setGravity(Gravity.CENTER);
        textView.setText(amount);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (250 * getScale());
        layoutParams.width = (int) (800 * getScale());
        layoutParams.height = (int) (90 * getScale());
        addToContent(textView, layoutParams);

        textView = new TextView(getMainActivity());
        // This frame (25, 365, 750 by 391) sits behind the pad, which is inset 23 units from the
        // frame's top-left corner (48 - 25 and 388 - 365).
        textView.setBackgroundResource(R.drawable.bg_sign);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (365 * getScale());
        layoutParams.leftMargin = (int) (25 * getScale());
        layoutParams.width = (int) (750 * getScale());
        layoutParams.height = (int) (391 * getScale());
        addToContent(textView, layoutParams);

        // The scale is passed to SignatureView itself as well as being used for its size here.
        signatureView = new SignatureView(getMainActivity(), getScale());
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (388 * getScale());
        layoutParams.leftMargin = (int) (48 * getScale());
        layoutParams.width = (int) (694 * getScale());
        layoutParams.height = (int) (335 * getScale());
        addToContent(signatureView, layoutParams);


        button = new Button(getMainActivity());
        button.setTextColor(Color.rgb(195,0,0));
        button.setGravity(Gravity.CENTER);
        // Id 20 selects the onCancel branch of onButtonClicked.
        button.setId(20);
        button.setText("결제 취소");
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
        button.setBackgroundResource(R.drawable.selector_btn_signdlg);
        button.setOnClickListener(buttonClickListener);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (756 * getScale());
        layoutParams.leftMargin = (int) (25 * getScale());
        layoutParams.width = (int) (362 * getScale());
        layoutParams.height = (int) (116 * getScale());
        addToContent(button, layoutParams);

        button = new Button(getMainActivity());
        button.setTextColor(Color.BLACK);
        button.setGravity(Gravity.CENTER);
        // Id 21 selects the save-and-onSigned branch of onButtonClicked.
        button.setId(21);
        button.setText("서명 완료");
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (45 * getScale()));
        button.setBackgroundResource(R.drawable.selector_btn_signdlg);
        button.setOnClickListener(buttonClickListener);
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int) (756 * getScale());
        layoutParams.leftMargin = (int) (412 * getScale());
        layoutParams.width = (int) (362 * getScale());
        layoutParams.height = (int) (116 * getScale());
        addToContent(button, layoutParams);

        // 안내 문구
        textView = new TextView(getMainActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 * getScale()));
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setText("고객님께서 입력하시는 화면입니다.");
        layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The hint ends at 1110 + 90 = 1200, the bottom edge of the panel.
        layoutParams.topMargin = (int) (1110 * getScale());
        layoutParams.width = (int) (800 * getScale());
        layoutParams.height = (int) (90 * getScale());
        addToContent(textView, layoutParams);

        // Runs after every view exists, so all the texts built above get the default font.
        FontHelper.applyDefaultFontToDialog(getMainActivity(), SignaturePadDialog.this);
    }

    /**
     * @brief 메소드 : saveAsBmp
     * @param bmp
     *          - 서명키 bitmap
     * @param file_path
     *          - 서명파일 경로
     * @return 저장 성공 여부
     */
    private boolean saveAsBmp(Bitmap bmp, String file_path) throws IOException
    {
        // Stays false when bmp is null or scaling fails; no file is written in either case.
        boolean result = false;
        if(null != bmp)
        {
            // With filter set to false, scaling copies source pixels instead of blending them, so
            // the exact-white test below is not disturbed by in-between edge colors.
            Bitmap sBmp = Bitmap.createScaledBitmap(bmp, 128, 64, false);
            if(null != sBmp)
            {
                // These values equal the 128 by 64 size of the scaled bitmap; px receives its
                // pixels row by row from the top.
                int w = 0x80;
                int h = 0x40;
                int i, j, lbuffer=0, l_r_index=0;
                int[] px = new int[w*h];
                int[] pc_px = new int[w*h];

                //헤더
                byte[] header = {0x42,0x4D,   0x3E,0x04,0x00,0x00,   0x00,0x00,0x00,0x00,   0x3E,0x00,0x00,0x00,   0x28,0x00,0x00,0x00,
                        (byte) 0x80,0x00,0x00,0x00,  0x40,0x00,0x00,0x00,   0x01,0x00,   0x01,0x00,   0x00,0x00,0x00,0x00,
                        0x00,0x04,0x00,0x00,   0x00,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,   (byte) 0xFF,(byte) 0xFF, (byte) 0xFF,0x00};

                byte[] buffer = new byte[8];
                sBmp.getPixels(px, 0, w, 0, 0, w, h);
                // line scan (BMP는 아래 줄부터 저장되므로 상하 반전)
                for(i=0; i<64; i++)
                {
                    // For example, row i = 0 is copied to row 63 and row 63 to row 0.
                    l_r_index = 64-i-1 ;
                    for(j=0; j<128; j++)
                    {
                        pc_px[(l_r_index*w) + j] = px[(w*i) + j];
                    }
                }
                // 128 * 64 / 8 = 1024 bytes. Each row packs into 16 bytes, a multiple of 4, so no
                // row padding is inserted.
                byte[] BitData = new byte[w*h / 8];
                for(i=0; i<w*h/8; i++)
                {
                    //백그라운드 컬러 값이 어떻게 되었든지간에 일단 이진화
                    for(j=0; j<8; j++)
                    {
                        // Only the int value -1 (0xFFFFFFFF, opaque white) becomes a 1 bit; every
                        // other pixel, including translucent white, becomes 0.
                        if(pc_px[i*8+j] == -1)//color.white -1
                            buffer[j] = 0x01;
                        else
                            buffer[j] = 0x00;
                    }

                    // bitwise
                    lbuffer = ((int)buffer[0]<<7 )  +
                            ((int)buffer[1]<<6 )    +
                            ((int)buffer[2]<<5 )    +
                            ((int)buffer[3]<<4 )    +
                            ((int)buffer[4]<<3 )    +
                            ((int)buffer[5]<<2 )    +
                            ((int)buffer[6]<<1 )    +
                            ((int)buffer[7] );

                    // The first of the eight pixels lands in the highest bit. For example, white
                    // followed by seven non-white pixels packs to 0x80, stored as the signed byte
                    // -128.
                    BitData[i] = (byte)lbuffer;
                }

                // The output file is the header bytes exactly as listed, followed by the 1024
                // pixel bytes.
                byte[] FinalBmpData = new byte[header.length + BitData.length];

                System.arraycopy(header,0,FinalBmpData,0        , header.length);
                System.arraycopy(BitData,0,FinalBmpData,header.length  ,BitData.length);

                // The stream is opened outside the try, so a failure to open throws IOException to
                // the caller. Once opened, the finally block closes it even if the write fails.
                FileOutputStream outstream = new FileOutputStream(file_path);
                try
                {
                    outstream.write(FinalBmpData);
                    outstream.flush();
                }
                finally
                {
                    outstream.close();
                }
                // Set only after the write, flush and close have all completed without an
                // exception.
                result = true;
            }
        }

        return result;
    }

    /**
     * @brief 메소드 : onButtonClicked
     * @param id
     *          - 버튼 ID
     */
    public void onButtonClicked(int id)
    {
        switch(id)
        {
            case 20:
            {
                // With no listener, this returns before dismiss(), leaving the dialog open.
                if(null == listener) return;
                listener.onCancel(this.getResultCode());

                break;
            }
            case 21:
            {
                if(null == listener) return;

                // Both output files go into the app's external files directory and overwrite files
                // of the same names.
                String folderPath = getMainActivity().getExternalFilesDir(null).getAbsolutePath();
                String filepath = folderPath + "/UserSign.bmp";
                String filepathPNG = folderPath + "/UserSign.png";
                try
                {
                    // check if the signature is blank before saving it into a file
                    if(signatureView.isSigned()==false)
                    {
                        // A blank pad returns here with the dialog still open, no files written
                        // and no callback made.
                        return;
                    }
                    // The drawing cache is built first so that both getDrawingCache() calls below
                    // read the current signature.
                    this.signatureView.buildDrawingCache();
                    // The PNG is written and the pad cleared only when the BMP write reports
                    // success.
                    if(saveAsBmp( this.signatureView.getDrawingCache(), filepath))
                    {
                        File f = new File(filepathPNG);
                        // createNewFile returns false when the file already exists; the stream
                        // opened next truncates it anyway.
                        f.createNewFile();
                        FileOutputStream outstream = new FileOutputStream(f);
                        Bitmap pngbm;
                        try
                        {
                            // The PNG is scaled to 256 by 128 design units with filtering; at
                            // scale 1.5 it comes out at 384 by 192 px.
                            pngbm = Bitmap.createScaledBitmap(
                                    this.signatureView.getDrawingCache(),
                                    (int)(256*getScale()),
                                    (int)(128*getScale()),
                                    true);
                            // PNG is lossless, so the quality value of 100 has no effect.
                            pngbm.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                            outstream.flush();
                        }
                        finally
                        {
                            outstream.close();
                        }
                        // The scaled copy is recycled only after the stream has been closed.
                        pngbm.recycle();

                        // Clearing the pad happens after both saves, so the drawing cache has
                        // already been used.
                        this.signatureView.clear();
                    }
                    // The dialog closes here, inside the try, once the saves are done.
                    dismiss();
                }
                catch(Exception e)
                {
                    // An exception is logged and the dialog stays open without calling onSigned.
                    Logger.logException(e);
                    e.printStackTrace();
                    return;
                }

                // Reached only when the try block finishes without an exception; both paths are
                // passed to the listener.
                listener.onSigned(this.getResultCode(), filepath,filepathPNG);
                break;
            }
            default:
                return;
        }

        // Reached after onCancel or onSigned has returned.
        dismiss();
    }

    /**
     * @interface : SignListener
     *          - 서명 결과 전달
     */
    public interface SignListener
    {
        /**
         * Receives the result code and the paths of the BMP and PNG files built from the
         * signature.
         */
        public abstract void onSigned(int resultCode,String filepath,String filepathPNG);
        /**
         * Receives the result code when the cancel button (id 20) is pressed.
         */
        public abstract void onCancel(int resultCode);
    }
}
