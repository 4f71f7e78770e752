/*
 * Sign-up screen. register checks the form fields in order, stops at the first failure and sends a
 * Profile to signUpUser while a progress dialog is shown. On success, the token, email, name and
 * OTP flag are saved to shared prefs. A new user without a verified OTP gets an OTP request and
 * moves to OtpActivity; a verified new user goes to LoginActivity; otherwise the server's message
 * is shown as a toast. Each navigation closes the dialog and finishes this activity, and Back
 * leads to SignInActivity.
 */
package com.veldavel.ozonerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.utils.Validations;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterAcitivity extends AppCompatActivity {

    private TextView registerButton;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private ProgressDialog progressDialog;
    private RadioGroup radioGroup;
    /**
     * Holds the label text of the checked radio button, updated by the group's listener.
     */
    String gender;
    private RadioButton male,female;
    /**
     * setView must run first because every listener below uses the fields it binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_acitivity);
        setView();
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // Pressing Done on the keyboard submits the form. Returning false lets the default editor
        // action still run.
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
                }
                return false;
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb=(RadioButton)group.findViewById(checkedId);
                // checkedId is -1 when the selection is cleared, and such a change leaves gender
                // as it was.
                if(null!=rb && checkedId > -1){
                    gender=rb.getText().toString();

                }
            }
        });

    }

    private void setView() {
        emailEditText=(EditText)findViewById(R.id.email);
        phoneEditText=(EditText)findViewById(R.id.phone);
        nameEditText=(EditText)findViewById(R.id.first_name);
        passwordEditText=(EditText)findViewById(R.id.password) ;
        confirmPasswordEditText=(EditText)findViewById(R.id.confirm_password);
        registerButton=(TextView) findViewById(R.id.update);
        radioGroup=(RadioGroup)findViewById(R.id.radioGroup);
        male=(RadioButton)findViewById(R.id.radiomale);
        female=(RadioButton)findViewById(R.id.radiofemale);
    }

    /**
     * Old field errors are cleared first so they do not linger. The checks run in order: name,
     * email presence, email format, phone, password, confirmation, then matching passwords. Each
     * check returns at the first failure.
     */
    private void register() {
        clearError();
        String name = nameEditText.getText().toString().trim();
        if(Validations.isEditextEmpty(nameEditText)){
            return;
        }
        String email = emailEditText.getText().toString().trim();
        if(Validations.isEditextEmpty(emailEditText)){
            return;
        }
        if(!Validations.isEmailVaild(email)){
            emailEditText.requestFocus();
            emailEditText.setError("Invalid email");
            return;
        }
        String phone = phoneEditText.getText().toString().trim();
        if(Validations.isEditextEmpty(phoneEditText)){
            return;
        }
        // After trimming, the phone must be exactly 10 characters. "9876543210" passes, while
        // "98765 43210" has 11 characters and is rejected.
        if (phone == null || phone.length() != 10) {
            phoneEditText.requestFocus();
            phoneEditText.setError("Invalid Phone number");
            return;
        }

        // Passwords are not trimmed, so "abc " and "abc" count as different and fail the match
        // check below.
        final String password = passwordEditText.getText().toString();
        if(Validations.isEditextEmpty(passwordEditText)){
            return;
        }
        final String confirmPassword = confirmPasswordEditText.getText().toString();

        if(Validations.isEditextEmpty(confirmPasswordEditText)){
            return;
        }
        // A mismatch is reported with a toast, not as an error on the field.
        if(!TextUtils.equals(password,confirmPassword)){
            Toast.makeText(this,"Password and confirm password is not same",Toast.LENGTH_SHORT).show();
            return;
        }
        register(name,email,phone,password);

    }
    public void gotoLogin() {
        final Intent intent = new Intent(RegisterAcitivity.this, LoginActivity.class);
        startActivity(intent);
        closeDialog();
        finish();

    }
    /**
     * The service provider id is read from the static HomeScreen field. The dialog opens before
     * the call is enqueued. On the unverified new-user path it stays open until the OTP callback
     * closes it, and every other branch closes it here.
     */
    private void register(String name,String email,String phone,String password) {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setEmail(email);
        profile.setPassword(password);
        profile.setPhone(phone);
        profile.setServiceProviderId(HomeScreen.currentServicedProvideId);

        showDialog("Registering user");
        RestService restService = RestClient.getRestService(this);
        Call<LoginResponse> call = restService.signUpUser(profile);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(final Call<LoginResponse> call, final Response<LoginResponse> response) {
                Log.d("Registration", response.isSuccessful() + " ");
                if (response.isSuccessful()) {
                    LoginResponse loginResponse = response.body();
                    // The token, email, name and OTP flag are saved before branching, so they are
                    // stored whichever path follows.
                    SharedPrefs.getInstance(getApplicationContext()).setAuthToken(loginResponse.getToken());
                    SharedPrefs.getInstance(getApplicationContext()).setEmail(loginResponse.getEmail());
                    sendLoginEvent(response.body().getEmail());
                    SharedPrefs.getInstance(getApplicationContext()).setUserName(loginResponse.getName());
                    SharedPrefs.getInstance(getApplicationContext()).setOtpVerified(loginResponse.isOtpVerified());

                    // An unverified new user is sent an OTP. A verified new user goes to the login
                    // screen. Any other success only shows the server message and stays on this
                    // screen.
                    if (loginResponse.isNewUser()) {
                        if (!loginResponse.isOtpVerified()) {
                            sendOtpRequest();
                        } else {
                            gotoLogin();
                        }
                    }
                    else
                    {
                        closeDialog();

                        Toast.makeText(RegisterAcitivity.this," "+loginResponse.getMessage(),Toast.LENGTH_SHORT).show();

                    }
                } else {
                    closeDialog();
                    try {
                        // The error body is expected to be JSON with a "message" field. If parsing
                        // fails, the error is only logged, so the user sees the dialog close with
                        // no toast.
                        JSONObject object=new JSONObject(response.errorBody().string());

                        Toast.makeText(RegisterAcitivity.this," "+object.getString("message"),Toast.LENGTH_SHORT).show();

                    }catch (Exception e){
                        Log.e("Registration Error", " " + e.getLocalizedMessage());

                    }

                }
            }

            @Override
            public void onFailure(final Call<LoginResponse> call, final Throwable throwable) {
                closeDialog();

                Toast.makeText(RegisterAcitivity.this,"Connection time out please try again",Toast.LENGTH_SHORT).show();
                Log.d("Registration Error", throwable + " ");

            }
        });
    }

    /**
     * Passes the phone to OtpActivity under the key "phoneNumber", then closes the dialog and
     * finishes this screen.
     */
    private void gotoOtpVerification() {
        Intent intent = new Intent(this, OtpActivity.class);
        // Reads the phone field again, trimmed as the value sent at sign-up.
        intent.putExtra("phoneNumber", phoneEditText.getText().toString().trim());
        startActivity(intent);
        closeDialog();
        finish();
    }

    private void sendOtpRequest() {

        CabServiceProvider cabServiceProvider = new CabServiceProvider(
                    HomeScreen.currentServicedProvideId);

            // Requests an OTP for the trimmed phone number and the current service provider. Both
            // callbacks close the dialog that sign-up opened.
            RestClient.getRestService(getApplicationContext()).generateOTP(phoneEditText.getText().toString().trim(), cabServiceProvider).enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    closeDialog();
                    if (response.isSuccessful()) {
                        // The toast uses the application context, so it still shows after
                        // gotoOtpVerification finishes this activity.
                        gotoOtpVerification();
                        Toast.makeText(getApplicationContext(), "OTP Sent", Toast.LENGTH_SHORT).show();
                    } else {
                        // Stays empty when the error body is not JSON or has no "message" field,
                        // and the toast then ends at "Failed to generate OTP:".
                        String msg = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                             msg = jsonObject.getString("message");

                        }
                        catch (Exception e){

                        }
                        Toast.makeText(getApplicationContext(), "Failed to generate OTP:"+msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    closeDialog();
                    Toast.makeText(getApplicationContext(), "Failed to generate OTP:" + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });


    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeScreen to the front and removes the
     * activities above it, instead of stacking a new copy.
     */
    public void gotoDashboard() {
        final Intent i = new Intent(this, HomeScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(i);
        closeDialog();
        finish();
    }
    private void clearError() {
        nameEditText.setError(null);
        emailEditText.setError(null);
        phoneEditText.setError(null);
        passwordEditText.setError(null);
        confirmPasswordEditText.setError(null);
    }
    public void showDialog(String msg) {
        // Each call creates a new dialog and replaces the reference. closeDialog dismisses only
        // the dialog referenced last.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * The null check covers calls made before any dialog has been shown, for example from Back.
     */
    public void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity, and then the sign-in screen is started.
        super.onBackPressed();
        gotoSignIn();
    }

    public void gotoSignIn() {

        final Intent i = new Intent(this, SignInActivity.class);
        startActivity(i);
        closeDialog();
        finish();
    }

    void sendLoginEvent(String email){
    }
}
