/*
 * Hosts the forgot-password form as the view half of a presenter pair. A tap on the submit text
 * passes the trimmed e-mail to ForgotPasswordPresenter, which validates it, runs the cloud request
 * and calls back the View methods here. The screen has two states and is switched once by
 * requestForgotPasswordSuccess. mRequestSent records which state is showing; in the second state
 * the same submit text only closes the screen.
 */
package com.galdador.aopiot.ccm.accounts;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.aopiot.ccm.R;
import com.galdador.aopiot.ccm.Utils.DialogUtils;
import com.galdador.aopiot.sdk.impl.AopIotBeingManagementApiImpl;

/**
 * Asks the cloud to mail a password reset link to the entered address. Once sent, the screen
 * tells the user to check the mail and the submit text closes it.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements ForgotPasswordContract.View {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.text_submit)
    TextView mTextSubmit;
    @BindView(R.id.edit_email)
    EditText mEditEmail;
    @BindView(R.id.text_forgot_password_start)
    TextView mTextResetPasswordStart;
    @BindView(R.id.text_forgot_password_end)
    TextView mTextResetPasswordEnd;
    @BindView(R.id.text_forgot_password_end_desc)
    TextView mTextResetPasswordEndMessage;

    private ForgotPasswordContract.ActionsListener mActionsListener;
    /**
     * False until the cloud has accepted a request; it decides whether the submit text sends a
     * request or closes the screen.
     */
    private boolean mRequestSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccm_activity_forgot_password);
        // Must follow setContentView, because the @BindView fields are looked up in the layout
        // inflated there.
        ButterKnife.bind(this);

        mToolbar.setTitle(R.string.ccm_forgot_password_title);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity serves both as the presenter's view and as the Activity the presenter reads
        // its message strings from.
        mActionsListener = new ForgotPasswordPresenter(this, new AopIotBeingManagementApiImpl(getApplicationContext()), this);
    }

    @OnClick(R.id.text_submit)
    public void onButtonClick(View view) {
        // After success the e-mail field is hidden and the text reads OK, so a tap closes the
        // screen instead of sending again.
        if (mRequestSent) {
            finish();
        } else {
            mActionsListener.requestForgotPassword(mEditEmail.getText().toString().trim());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgressDialog() {
        DialogUtils.showWaitingDialog(this);
    }

    @Override
    public void dismissProgressDialog() {
        DialogUtils.dismissWaitingDialog();
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void requestForgotPasswordSuccess() {
        mRequestSent = true;
        mTextResetPasswordStart.setVisibility(View.GONE);
        mEditEmail.setVisibility(View.GONE);
        mTextResetPasswordEnd.setVisibility(View.VISIBLE);
        mTextResetPasswordEndMessage.setVisibility(View.VISIBLE);
        mTextSubmit.setText(android.R.string.ok);
    }
}
