/*
 * The login screen checks that both fields are filled and the device is online, then hands the
 * trimmed mobile number and password to LoginLib.login. The callback reads the outcome from
 * ResponseString. On status "0" it stores the reply's DTHRT flag in BaseActivity, then opens
 * HomePage and closes this screen.
 */
package com.oblebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvalia.BasePage;
import com.norvalia.BeansLib.ResponseString;
import com.norvalia.InterfaceLib.callback;
import com.norvalia.LoginLib;

import org.json.JSONObject;

/**
 * The start screen: mobile number and password; a successful login opens HomePage.
 */
public class LoginActivity extends BasePage {
    EditText etMobile, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etPassword = (EditText) findViewById(R.id.et_password);
        ((Button) findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so leading or trailing spaces in the password are
                // dropped before sending.
                String mobile = etMobile.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                if (mobile.isEmpty()) {
                    toastValidationMessage(LoginActivity.this, getString(R.string.plsentermobileno), R.drawable.error);
                    etMobile.requestFocus();
                } else if (password.isEmpty()) {
                    toastValidationMessage(LoginActivity.this, getString(R.string.plsenterpassword), R.drawable.error);
                    etPassword.requestFocus();
                } else if (!isInternetConnected(LoginActivity.this)) {
                    toastValidationMessage(LoginActivity.this, getString(R.string.checkinternet), R.drawable.error);
                } else {
                    LoginLib.login(LoginActivity.this, mobile, password, new callback() {
                        @Override
                        public void run(String result) {
                            // On failure the screen stays as it is and shows the server's message.
                            if (!ResponseString.getStcode().equals("0")) {
                                toastValidationMessage(LoginActivity.this, ResponseString.getStmsg(), R.drawable.error);
                                return;
                            }
                            try {
                                // Only "1" sets the flag. If STMSG or DTHRT is missing, the
                                // exception is caught and the flag keeps its old value, which is
                                // false after a logout.
                                BaseActivity.isDTHDisplayrtype = new JSONObject(result).getJSONObject("STMSG").getString("DTHRT").equals("1");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(new Intent(LoginActivity.this, HomePage.class));
                            // Finishing removes the login screen, so back from home does not
                            // return here.
                            finish();
                        }
                    });
                }
            }
        });
    }
}
