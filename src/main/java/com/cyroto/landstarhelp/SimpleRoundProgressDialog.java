/*
 * Title-less, non-cancelable dialog that inflates the round progress layout and sets its tips text
 * from the resource ID passed to the constructor; errors while building the layout are only
 * printed.
 */
package com.cyroto.landstarhelp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

// 自定义样式
public class SimpleRoundProgressDialog extends Dialog {

    private int mTipsResId;

    public SimpleRoundProgressDialog(Context context, int tipsResId) {
        super(context);
        // Window features must be requested before content is set, so this happens in the
        // constructor, ahead of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        mTipsResId = tipsResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.simple_round_progress_dialog);

            TextView tv = findViewById(R.id.tvTips);
            tv.setText(mTipsResId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
