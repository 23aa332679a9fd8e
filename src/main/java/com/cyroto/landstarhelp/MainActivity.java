/*
 * Single screen that starts the help install on creation and shows the outcome. The controller
 * reports back through the MainUI methods, which drive a non-cancelable progress dialog, a tips
 * line, a locale label and a reload button. Failure leaves the message and the reload button
 * visible, and reload reruns the install from the asset step. Start and stop are passed to the
 * controller so its downloader stub stays bound only while the activity is visible.
 */
package com.cyroto.landstarhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends Activity implements MainUI {
    /**
     * Key under which setStatus stores the latest install outcome as a boolean.
     */
    private static final String PREF_KEY_LAST_INSTALL = "last_install";

    private ExpansionFileController mController;

    private Context mContext;

    private ProgressDialog mProgressDialog;

    private TextView mTvLanguage, mTvTips;

    private Button mBtnReload;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mContext = this;
        // AssetsManager is initialised before the controller, since the install started below
        // calls into it.
        AssetsManager.init(this);
        mController = new ExpansionFileController(this, this);
        mPreferences = getSharedPreferences("ls7help", Context.MODE_PRIVATE);

        initUI();

        installHelpDoc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mController.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private String getLanguage() {
        // Locale as language_country, for example en_US, shown in brackets after success.
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    private void initUI() {
        mContext = this;
        mTvTips = findViewById(R.id.tvTips);
        mTvLanguage = findViewById(R.id.tvLanguage);
        mTvLanguage.setText("(" + getLanguage() + ")");
        mBtnReload = findViewById(R.id.btn_reload);

        // Not cancelable, so the user cannot dismiss it mid-step; setStatus is what closes it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(getString(R.string.helpInstallIng));
        mProgressDialog.setCancelable(false);

        // Tips and language stay hidden until setStatus reports a result.
        mTvTips.setVisibility(View.GONE);
        mTvLanguage.setVisibility(View.GONE);
    }


    private void installHelpDoc() {
        mProgressDialog.show();
        mController.install();
    }

    /**
     * Clears the previous result, hides the reload button and restarts from the asset step, which
     * deletes and recreates the help folder.
     */
    public void onReload(View view) {

        mTvTips.setText("");
        mTvLanguage.setText("");
        mBtnReload.setVisibility(View.GONE);

        mProgressDialog.show();
        mController.install();
    }

    private void setPreferences(@NonNull String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    private boolean getBooleanPrefeValue(@NonNull String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    @Override
    public void setStatus(boolean isSuccess, @NonNull String message) {
        // The outcome is saved first and the dialog closed. Success shows the tips and locale and
        // ignores message; failure shows message together with the reload button.
        setPreferences(PREF_KEY_LAST_INSTALL, isSuccess);

        if (null != mProgressDialog) {
            mProgressDialog.cancel();
        }
        if (isSuccess) {
            mTvTips.setText(R.string.helpInstall);
            mTvLanguage.setText("(" + getLanguage() + ")");

            mTvTips.setVisibility(View.VISIBLE);
            mTvLanguage.setVisibility(View.VISIBLE);
            mBtnReload.setVisibility(View.GONE);
        } else {
            mTvTips.setText(message);
            mTvTips.setVisibility(View.VISIBLE);
            mTvLanguage.setVisibility(View.GONE);
            mBtnReload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateProgressMsg(@NonNull String message) {
        // Messages that arrive while the dialog is hidden, for example after setStatus closed it,
        // are dropped.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    @Override
    public void confirmDownload() {
        // Confirm reopens the progress dialog and starts download. Cancel leaves the screen as
        // setStatus left it after the asset step.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_download);
        builder.setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.show();
                mController.download();
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
