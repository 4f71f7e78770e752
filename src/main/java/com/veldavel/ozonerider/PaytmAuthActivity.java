/*
 * Runs a two-step phone check against a payment wallet through the app's REST service: the user
 * enters a 10-character phone number and asks for a one-time password, then submits that code for
 * validation. generateOTP saves the "state" token from the server's reply. validatePaytmOTP sends
 * that token back with the phone and code, so validating depends on an OTP request having
 * succeeded first; the validate button stays hidden until then. Both calls are asynchronous
 * Retrofit requests that share one progress dialog through showDialog and closeDialog. The screen
 * finishes with RESULT_OK on a successful check or RESULT_CANCELED from the cancel button, and it
 * sets the static flag isPayTMAuth in both cases.
 */
package com.veldavel.ozonerider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.network.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaytmAuthActivity extends AppCompatActivity {

    /**
     * Public static flag set to true whenever this screen finishes, whether by cancel or by a
     * successful check; nothing in this class sets it back to false.
     */
    static public boolean isPayTMAuth = false;
    private EditText phoneInput;
    private EditText otp;
    private Button getOtpButton;
    private Button validate;
    private ProgressDialog progressDialog;
    /**
     * Token taken from the OTP-generation reply; it is null until generateOTP succeeds and is
     * passed unchanged to validatePaytmOTP.
     */
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paytm_auth);


        phoneInput = (EditText) findViewById(R.id.phone);
        otp = (EditText) findViewById(R.id.otp);
        getOtpButton = (Button) findViewById(R.id.otpButton);
        validate = (Button) findViewById(R.id.validate);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                // The flag only marks that the screen closed, since cancel sets it just as success
                // does; the result code carries the outcome.
                isPayTMAuth = true;
                PaytmAuthActivity.this.finish();
            }
        });

        // Start in the request step: the phone field is editable and only the get-OTP button is
        // offered.
        phoneInput.setEnabled(true);
        getOtpButton.setVisibility(View.VISIBLE);
        validate.setVisibility(View.GONE);

        getOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked, so any 10 characters pass; a 9- or 11-character
                // entry gets the invalid-phone toast.
                if (!phoneInput.getText().toString().isEmpty() && phoneInput.getText().toString().length() == 10) {
                    generateOTP();
                } else {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                }
            }

        });
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is checked again because the field stays editable after the OTP is
                // sent. An empty OTP is rejected, but an OTP of any other length is accepted.
                if (!phoneInput.getText().toString().isEmpty() && phoneInput.getText().toString().length() == 10) {
                    if (otp.getText().length() == 0){
                        Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        validatePaytmOTP(phoneInput.getText().toString(), otp.getText().toString());
                    }
                }
                else
                {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.invalid_phone), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Requests an OTP for the current phone text. On success it switches the UI to the verify step
     * and stores the reply's state token for validatePaytmOTP.
     */
    private void generateOTP() {
        showDialog(getString(R.string.generating_otp));
        Call<JsonObject> call = RestClient.getRestService(this).generatePaytmOtp(phoneInput.getText().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                closeDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_sent), Toast.LENGTH_SHORT).show();
                    otp.setVisibility(View.VISIBLE);
                    validate.setVisibility(View.VISIBLE);
                    getOtpButton.setVisibility(View.GONE);
                    // Read last, after the UI has switched; the state value must survive until the
                    // validate call sends it back.
                    state = response.body().get("state").getAsString();
                } else {
                    // On an HTTP error the request step stays as it is, so the user can tap
                    // get-OTP again.
                    ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), response.message() + "");
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                closeDialog();
                ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), "" + new Exception(t));
                Toast.makeText(PaytmAuthActivity.this, getString(R.string.otp_failed), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Sends phone, code and the saved state for validation. Each outcome closes the dialog;
     * failures return the UI to the request step.
     */
    private void validatePaytmOTP(String phone, String otp) {
        showDialog(getString(R.string.validating_paytm));
        Call<JsonObject> call = RestClient.getRestService(this).validatePaytmOTP(phone, otp, state);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                closeDialog();
                if (response.isSuccessful()) {
                    JsonObject obj = response.body();
                    String msg;
                    // Success is judged by the absence of a "status" key, not by the HTTP code
                    // alone. For example, a 200 reply carrying {"status": ..., "message": "..."}
                    // is treated as a failure.
                    if (obj.get("status") == null)   {
                        Toast.makeText(PaytmAuthActivity.this, getString(R.string.paytm_validate_success), Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        isPayTMAuth = true;
                        PaytmAuthActivity.this.finish();
                    } else {
                        // The server's message is shown if it is present and not JSON null;
                        // otherwise a generic failure text is used.
                        msg = obj.get("message") == null || obj.get("message").isJsonNull() ? null : obj.get("message").getAsString();
                        if (msg != null) {
                            Toast.makeText(PaytmAuthActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PaytmAuthActivity.this, getString(R.string.paytm_validate_failed), Toast.LENGTH_SHORT).show();
                        }
                        ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), response.message() + "");

                        // Returning to the request step means a fresh OTP, and with it a fresh
                        // state token, must be fetched before trying again; the OTP field itself
                        // stays visible.
                        phoneInput.setEnabled(true);
                        getOtpButton.setVisibility(View.VISIBLE);
                        validate.setVisibility(View.GONE);

                    }
                } else {
                    // A non-2xx reply is handled like a rejected code: the error is logged, a
                    // toast is shown, and the UI goes back to the request step.
                    ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), response.message() + "");
                    Toast.makeText(PaytmAuthActivity.this, getString(R.string.validate_otp_failed), Toast.LENGTH_SHORT).show();
                    phoneInput.setEnabled(true);
                    getOtpButton.setVisibility(View.VISIBLE);
                    validate.setVisibility(View.GONE);

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                closeDialog();
                ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), "" + new Exception(t));
                Toast.makeText(PaytmAuthActivity.this, getString(R.string.validate_otp_failed), Toast.LENGTH_SHORT).show();
                phoneInput.setEnabled(true);
                getOtpButton.setVisibility(View.VISIBLE);
                validate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reuses a single lazily created dialog across both requests. Exceptions are caught so that a
     * failure to show the dialog cannot crash the screen.
     */
    public void showDialog(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (Exception e) {
            Log.e("showdialog", " " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no dialog was ever created; errors while dismissing are only logged.
     */
    public void closeDialog() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("ProgressDialog", " " + e.getLocalizedMessage());
        }
    }
}
