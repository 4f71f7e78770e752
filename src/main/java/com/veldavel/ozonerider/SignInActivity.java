/*
 * Signs a rider in with an email address or phone number and a password, then sends them to the
 * home screen, the OTP screen or back to login. Button taps and the keyboard's Done action both go
 * through signIn. signIn validates the input, sets the shared isEmail flag and shows a progress
 * dialog; sendSignIn reads isEmail to decide whether the input goes in the email or the phone
 * field. The callbacks and most navigation helpers dismiss that dialog. A successful response
 * stores the token, email, picture, name and OTP status in SharedPrefs and refreshes the FCM
 * token; an account that is not OTP-verified requests an OTP before moving on.
 */
package com.veldavel.ozonerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.network.fcm.FCMInstanceIDService;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.utils.Validations;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that one onClick handles the sign-in button, the register
 * link and the forgot link by view id.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener {
    EditText emailEditext, passwordEditText;
    Button signInButton;
    private ProgressDialog progressDialog;
    TextView forgotTextView, registerTextView;
    /**
     * Set by signIn just before sendSignIn runs, and null until the first attempt gets past the
     * empty-email check, so sendSignIn must only be reached through signIn.
     */
    Boolean isEmail;
    private ImageView showPasswordToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        setView();
        signInButton.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard signs in; returning false lets the keyboard run its
                // default handling after sign-in starts.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    signIn();
                return false;
            }
        });
        forgotTextView.setOnClickListener(this);
        // The password starts masked; the toggle below treats a null transformation method as the
        // unmasked state.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        showPasswordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null means the password is currently visible, so this branch masks it again and
                // switches the icon to show_password.
                if (passwordEditText.getTransformationMethod() == null) {
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                    showPasswordToggle.setImageResource(R.drawable.show_password);
                } else {
                    passwordEditText.setTransformationMethod(null);
                    showPasswordToggle.setImageResource(R.drawable.hide_password);
                }
            }
        });
    }

    private void setView() {
        emailEditext = (EditText) findViewById(R.id.email);
        passwordEditText = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.sigin_button);
        forgotTextView = (TextView) findViewById(R.id.forgot);
        showPasswordToggle = (ImageView) findViewById(R.id.showpassword);
        registerTextView = (TextView) findViewById(R.id.register);
    }

    /**
     * The checks run in this order: empty email, email format, phone format, empty password; the
     * first failure returns with no request and no dialog. For example, "9876543210" fails the
     * email check, sets isEmail to false, and continues only if isValidPhoneNumber accepts it.
     */
    private void signIn() {
        String email = emailEditext.getText().toString();
        if (Validations.isEditextEmpty(emailEditext))
            return;

        if (Validations.isEmailVaild(email))
            isEmail = true;
        else {
            isEmail = false;
            if (!Validations.isValidPhoneNumber(email)) {
                emailEditext.setError("Invalid Input");
                emailEditext.requestFocus();
                showToast("Invalid input");
                return;
            }
        }
        if (Validations.isEditextEmpty(passwordEditText))
            return;
        // The request is queued before the dialog is shown; Retrofit's Android callbacks are
        // posted to the main thread, so the dialog exists by the time they call closeDialog.
        sendSignIn(email, passwordEditText.getText().toString());
        showDialog("Signing In");

    }

    /**
     * The provider id comes from HomeScreen's static currentServicedProvideId, so it must be set
     * before sign-in.
     */
    private void sendSignIn(String email, String password) {
        Profile profileRequest = new Profile();
        if (isEmail)
            profileRequest.setEmail(email);
        else
            profileRequest.setPhone(email);
        profileRequest.setPassword(password);
        profileRequest.setServiceProviderId(HomeScreen.currentServicedProvideId);
        RestClient.getRestService(this).signInUser(profileRequest).enqueue(new Callback<LoginResponse>() {

            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                closeDialog();
                // Any non-2xx response is reported as wrong credentials, whatever the server's
                // reason.
                if (response.isSuccessful()) {
                    LoginResponse body = response.body();
                    // Token and email are stored before navigation because Splash.launch treats a
                    // user as signed in only when both are non-null.
                    SharedPrefs.getInstance(getApplicationContext()).setAuthToken(body.getToken());
                    SharedPrefs.getInstance(getApplicationContext()).setEmail(body.getEmail());
                    // A null image URL leaves any previously stored picture URL in place.
                    if (body.getImageUrl() != null)
                        SharedPrefs.getInstance(getApplicationContext()).setPictureUrl(body.getImageUrl());
                    sendLoginEvent(response.body().getEmail());
                    SharedPrefs.getInstance(getApplicationContext()).setUserName(body.getName());
                    // This stored flag later decides whether Splash routes to HomeScreen or to
                    // OtpActivity.
                    SharedPrefs.getInstance(getApplicationContext()).setOtpVerified(body.isOtpVerified());
                    FCMInstanceIDService.updateToken(getApplicationContext());
                    if (!body.isOtpVerified())
                        sendOtpRequest(body.getPhone());
                    else {
                        gotoDashboard();
                    }

                } else
                    Toast.makeText(getApplicationContext(), "Invalid Username / Password", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                closeDialog();
                Log.e("Error", "while signing in", t);
                Toast.makeText(getApplicationContext(), "Error while Signing in Please try again", Toast.LENGTH_LONG).show();
            }
        });

    }

    void sendLoginEvent(final String s) {
    }

    public void gotoDashboard() {
        Intent in = new Intent(SignInActivity.this, HomeScreen.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing HomeScreen and drops the activities above
        // it, so pressing back from home does not return here.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(in);
        closeDialog();
        finish();
    }

    /**
     * With a phone number, asks the server to send an OTP and opens the OTP screen only on
     * success; a failure leaves the user here with a toast. With a null phone it skips the request
     * and opens the OTP screen directly, passing a null extra.
     */
    private void sendOtpRequest(final String phone) {
        if (phone != null) {
            CabServiceProvider pro = new CabServiceProvider(HomeScreen.currentServicedProvideId);
            RestClient.getRestService(getApplicationContext()).generateOTP(phone,pro).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    closeDialog();
                    if (response.isSuccessful()) {
                        gotoOtpVerification(phone);
                        Toast.makeText(getApplicationContext(), "OTP Sent", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any failure while reading a "message" field, such as a missing body or
                        // field, is swallowed so the toast still shows, with an empty reason.
                        String msg = "";
                        try {
                            JsonObject body = response.body();
                            JsonElement message = body.get("message");
                            msg = message.getAsString();
                        } catch (Exception ignored) {

                        }
                        Toast.makeText(getApplicationContext(), "Failed to generate OTP:" + msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    closeDialog();
                    Toast.makeText(getApplicationContext(), "Failed to generate OTP:" + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else
            gotoOtpVerification(phone);
    }

    private void gotoOtpVerification(String phoneNumber) {
        Intent in = new Intent(SignInActivity.this, OtpActivity.class);
        // The phone number travels as the "phoneNumber" extra; finish removes sign-in from the
        // back stack.
        in.putExtra("phoneNumber", phoneNumber);
        startActivity(in);
        closeDialog();
        finish();
    }

    private void gotoRegister() {
        startActivity(new Intent(SignInActivity.this, RegisterAcitivity.class));
        closeDialog();
        finish();
    }

    private void gotoForgotPassword() {
        startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
        finish();
    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        // Only these three ids are registered with this listener in onCreate; any other id falls
        // through and does nothing.
        switch (view.getId()) {
            case R.id.sigin_button:
                signIn();
                break;
            case R.id.register:
                gotoRegister();
                break;
            case R.id.forgot:
                gotoForgotPassword();
                break;

        }
    }

    public void showDialog(String message) {
        // Each call creates a new dialog and overwrites the field, so closeDialog only dismisses
        // the most recent one.
        progressDialog = new ProgressDialog(SignInActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void closeDialog() {
        // The null check lets the navigation helpers call this even when no dialog was ever shown.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity, and the login screen is then opened on top
        // of that.
        super.onBackPressed();
        gotoLogin();
    }

    public void gotoLogin() {
        startActivity(new Intent(SignInActivity.this, LoginActivity.class));
        closeDialog();
        finish();
    }
}
