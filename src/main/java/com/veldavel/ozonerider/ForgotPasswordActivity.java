package com.veldavel.ozonerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.utils.Validations;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Password recovery, opened from SignInActivity. The rider enters the registered mobile number,
 * the request goes to /user/recover/{mobile}, and the server's answer is shown as a toast.
 */
public class ForgotPasswordActivity extends AppCompatActivity {
    EditText mobileEditText;
    Button submitButton;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        mobileEditText = (EditText) findViewById(R.id.forgot_mobile);
        submitButton = (Button) findViewById(R.id.forgot_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recoverPassword();
            }
        });
        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    recoverPassword();
                return false;
            }
        });
    }

    /**
     * An empty field stops silently (Validations marks it); a number that is not a valid phone
     * number is flagged on the field.
     */
    private void recoverPassword() {
        if (Validations.isEditextEmpty(mobileEditText))
            return;
        String mobile = mobileEditText.getText().toString().trim();
        if (!Validations.isValidPhoneNumber(mobile)) {
            mobileEditText.setError("Invalid Phone number");
            mobileEditText.requestFocus();
            return;
        }
        sendRecoverRequest(mobile);
        showDialog("Please wait");
    }

    /**
     * On success the server's message is shown and the rider goes back to sign in; on an error
     * the message is shown and the form stays.
     */
    private void sendRecoverRequest(String mobile) {
        CabServiceProvider pro = new CabServiceProvider(HomeScreen.currentServicedProvideId);
        RestClient.getRestService(getApplicationContext()).forgotPassword(mobile, pro).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                closeDialog();
                if (response.isSuccessful()) {
                    showToast(readMessage(response.body(), "Password recovery details sent to your mobile"));
                    gotoSignIn();
                } else {
                    showToast("Failed to recover password:" + readMessage(response.errorBody(), ""));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                closeDialog();
                Log.e("Error", "while recovering password", t);
                showToast("Failed to recover password:" + t.getLocalizedMessage());
            }
        });
    }

    /**
     * The "message" of a JSON body, the text itself for a plain-text body, or the fallback when
     * there is neither.
     */
    private String readMessage(ResponseBody body, String fallback) {
        String text;
        try {
            text = body.string();
        } catch (Exception e) {
            return fallback;
        }
        JsonElement message;
        try {
            message = new Gson().fromJson(text, JsonObject.class).get("message");
        } catch (Exception notJson) {
            return text.trim().isEmpty() ? fallback : text;
        }
        return message != null ? message.getAsString() : fallback;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showDialog(String message) {
        progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void closeDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * SignInActivity finished itself when it opened this screen, so back opens it again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoSignIn();
    }

    public void gotoSignIn() {
        startActivity(new Intent(ForgotPasswordActivity.this, SignInActivity.class));
        closeDialog();
        finish();
    }
}
