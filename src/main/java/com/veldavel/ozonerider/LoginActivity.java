package com.veldavel.ozonerider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First screen of a rider who is not signed in (Splash, logout and the account screens come back
 * here). It leads to SignInActivity or RegisterAcitivity, which return here on back.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Button signInButton, registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        signInButton = (Button) findViewById(R.id.login_sign_in);
        registerButton = (Button) findViewById(R.id.login_register);
        signInButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    /**
     * Both screens start LoginActivity again when the user goes back, so this one finishes.
     */
    private void gotoSignIn() {
        startActivity(new Intent(LoginActivity.this, SignInActivity.class));
        finish();
    }

    private void gotoRegister() {
        startActivity(new Intent(LoginActivity.this, RegisterAcitivity.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_sign_in:
                gotoSignIn();
                break;
            case R.id.login_register:
                gotoRegister();
                break;
        }
    }
}
