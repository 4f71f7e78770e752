/*
 * Runs mobile number verification: the user enters a 10-digit number, asks the server for an OTP,
 * then submits the code, either typed or filled in by the SMS receiver, for checking. On success
 * it marks the number verified in SharedPrefs, refreshes the push token and swaps the OTP form for
 * a referral form, whose validation or skip leads to HomeScreen. The static instance field links
 * the nested NewSMSListener receiver to the live activity, so auto-fill only works from onCreate
 * to onDestroy. Every network call opens a progress dialog with showDialog, and each callback
 * closes it before acting on the result.
 */
package com.veldavel.ozonerider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.OtpVerify;
import com.veldavel.ozonerider.models.ProfileUpdate;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.network.fcm.FCMInstanceIDService;
import com.veldavel.ozonerider.storage.SharedPrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtpActivity extends BaseActivity {

    /**
     * Substring that the SMS sender's display address must contain for NewSMSListener to treat the
     * message as carrying an OTP.
     */
    private static final String veldavel = "Ozone";

    private EditText phone;
    private TextInputLayout phoneInput;
    /**
     * Set in onCreate so the static receiver can hand a parsed code to the running screen; it is
     * null before onCreate and again after onDestroy.
     */
    static OtpActivity instance;
    private Button verify, sendOtp;
    /**
     * Code entry field, read by verifyUser and written by smsRecieved before verifying.
     */
    private EditText otp;
    private TextView prompText, tryAgain;
    private LinearLayout otpForm, referralForm;
    /**
     * Number passed in under the "phoneNumber" extra; when non-empty, the screen opens directly at
     * code entry.
     */
    String phoneNumber;
    private ProgressBar progressbar;
    private RelativeLayout root;
    /**
     * The single alert built by showAlert, kept so a new alert can replace one still showing and
     * so the OK handler can dismiss it.
     */
    AlertDialog commonAlert = null;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_otp);
        root = findViewById(R.id.root);
        otpForm = root.findViewById(R.id.otpForm);
        referralForm = root.findViewById(R.id.referralForm);
        phone = (EditText) findViewById(R.id.phone);
        phoneInput = (TextInputLayout) findViewById(R.id.phoneInput);
        otp = (EditText) findViewById(R.id.otp);
        sendOtp = (Button) findViewById(R.id.sendOtp);
        verify = (Button) findViewById(R.id.verify);
        tryAgain = (TextView) findViewById(R.id.tryAgain);
        prompText = (TextView) findViewById(R.id.promptText);
        // With a number passed in, the phone field is still filled even though it is hidden,
        // because verifyUser reads the number from that field.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            phoneNumber = extra.getString("phoneNumber");
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                setVisibility();
                phone.setText(phoneNumber);
            }
        }
        sendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = phone.getText().toString();
                // Length is the only format check here: any 10 characters pass, while 9 or 11 get
                // the invalid-number toast.
                if (phoneNum != null && !phoneNum.isEmpty() && phoneNum.length() == 10) {
                    showDialog("Please wait", OtpActivity.this);
                    // The OTP request carries the provider id held in
                    // HomeScreen.currentServicedProvideId at the moment of the click.
                    CabServiceProvider cabServiceProvider = new CabServiceProvider(HomeScreen.currentServicedProvideId);
                    RestClient.getRestService(getApplicationContext()).generateOTP(phoneNum, cabServiceProvider).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Closed before branching so the dialog never stays up, whatever the
                            // outcome.
                            closeDialog();
                            if (response.isSuccessful()) {
                                setVisibility();
                                Toast.makeText(getApplicationContext(), "OTP Sent", Toast.LENGTH_SHORT).show();
                            } else {
                                // The error body is parsed as JSON for its "message" field; any
                                // parse failure or missing key leaves msg empty, so the toast
                                // shows only the generic prefix.
                                String msg = "";
                                try {
                                    JsonObject jsonObject = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                                    msg = jsonObject.get("message").getAsString();
                                } catch (Exception e) {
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

                } else {
                    Toast.makeText(getApplicationContext(), "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
                }
            }
        });
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otpNo = otp.getText().toString();
                // Only emptiness is checked; the code's length and format are left to the server.
                if (otpNo != null && !otpNo.isEmpty()) {
                    verifyUser();
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter OTP", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverse of setVisibility: returns to phone entry so a fresh OTP can be
                // requested, while any typed code stays in the hidden field.
                verify.setVisibility(View.GONE);
                sendOtp.setVisibility(View.VISIBLE);
                tryAgain.setVisibility(View.GONE);
                otp.setVisibility(View.GONE);
                phone.setVisibility(View.VISIBLE);
                phoneInput.setVisibility(View.VISIBLE);
                prompText.setVisibility(View.VISIBLE);
            }
        });
        final EditText referralCode = root.findViewById(R.id.referralCode);
        Button validate = root.findViewById(R.id.validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upper-cased before sending, so "ab12x" and "AB12X" are validated as the same
                // code; only an empty entry is rejected locally.
                String code = referralCode.getText().toString().toUpperCase();
                if (code.length() == 0) {
                    Toast.makeText(OtpActivity.this, getString(R.string.invalid_ref_code), Toast.LENGTH_SHORT).show();
                } else {
                    validateReferral(code);
                }
            }
        });
        TextView skipReferral = root.findViewById(R.id.skipReferral);
        skipReferral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping goes straight to HomeScreen without any referral request.
                gotoDashboard();
            }
        });
        // Sent on every creation of this screen, independent of the OTP steps; its result is only
        // logged.
        updatePolicyAcceptance();
    }

    /**
     * Sends a profile update that marks the policy as accepted. The outcome goes only to ErrorLog,
     * at level 1 when sent and level 0 on rejection or network failure. The user sees a toast only
     * if building or queuing the request throws.
     */
    public void updatePolicyAcceptance() {
        try {
            ProfileUpdate update = new ProfileUpdate();
            update.setPolicyAccepted(true);
            RestClient.getRestService(OtpActivity.this).updateUserData(update).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful()) {
                        ErrorLog.add(ErrorLog.DEBUG, "update_user", "Sent");
                    } else {
                        ErrorLog.add(ErrorLog.SEVERE, "update_user", "Failed:" + response.message());
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    ErrorLog.add(ErrorLog.SEVERE, "update_user", new Exception(t));
                }
            });
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.WARNING, "device_info", e);
            Toast.makeText(this, "Device update failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by NewSMSListener: fills in the code and verifies at once, so the user never has to
     * press verify.
     */
    public void smsRecieved(String otpCode) {
        otp.setText(otpCode);
        verifyUser();
    }

    /**
     * Sends the number currently in the phone field, not the phoneNumber extra, along with the
     * code. On success it stores the verified flag, asks FCMInstanceIDService to update the token,
     * then shows the referral form. On failure it shows the server's message when one can be
     * parsed. There is no emptiness check here: the verify button checks first, and smsRecieved
     * passes a five-digit match.
     */
    public void verifyUser() {
        String otpCode = otp.getText().toString();
        showDialog("Verifying OTP", OtpActivity.this);
        OtpVerify otpVerify = new OtpVerify();
        otpVerify.setMobile(phone.getText().toString());
        otpVerify.setOtp(otpCode.toString());
        RestClient.getRestService(getApplicationContext()).verifyOTP(otpVerify).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                closeDialog();
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Mobile Number Successfully Verified!", Toast.LENGTH_SHORT).show();
                    SharedPrefs.getInstance(getApplicationContext()).setOtpVerified(true);
                    FCMInstanceIDService.updateToken(getApplicationContext());
                    showReferralForm();
                } else {
                    String msg = "";
                    try {
                        JsonObject jsonObject = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        msg = jsonObject.get("message").getAsString();
                    } catch (Exception e) {
                    }
                    Toast.makeText(getApplicationContext(), "OTP Verification failed!" + msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                closeDialog();
                Toast.makeText(getApplicationContext(), "OTP Verification failed!" + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Swaps forms first, then hides the keyboard; a keyboard failure is only logged and the
     * referral form still shows.
     */
    private void showReferralForm() {
        otpForm.setVisibility(View.GONE);
        referralForm.setVisibility(View.VISIBLE);
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(otpForm.getWindowToken(), 0);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "show_ref", e);
        }
    }

    /**
     * An accepted code leads to an alert whose OK goes to the dashboard. A rejected code shows the
     * server's message in an alert that keeps the user on the form. An unreadable error body or a
     * network failure only shows a toast.
     */
    private void validateReferral(String code) {
        showDialog(getString(R.string.validate_ref), this);
        RestClient.getRestService(this).validateReferral(code).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                closeDialog();
                if (response.isSuccessful()) {
                    // Passing true makes the alert's OK button move on to the dashboard.
                    showAlert(getString(R.string.ref_title), response.body().get("message").getAsString(), true);
                } else {
                    try {
                        JsonObject body = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        showAlert(getString(R.string.ref_failed_title), body.get("message").getAsString(), false);
                    } catch (Exception e) {
                        Toast.makeText(OtpActivity.this, getString(R.string.ref_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                closeDialog();
                Toast.makeText(OtpActivity.this, getString(R.string.ref_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posted to the main looper so it can be called from any thread. Any alert still showing is
     * dismissed first, so only one is ever up. The alert cannot be cancelled, so OK is the only
     * way to close it.
     */
    public void showAlert(final String title, final String msg, final boolean success) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (commonAlert != null && commonAlert.isShowing()) {
                    commonAlert.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OtpActivity.this);
                builder.setCancelable(false);
                LayoutInflater layoutInflater = LayoutInflater.from(OtpActivity.this);
                LinearLayout alertLayout = (LinearLayout) layoutInflater.inflate(R.layout.common_alert, null);
                TextView msgText = (TextView) alertLayout.findViewById(R.id.msg);
                msgText.setText(msg);
                TextView titleText = (TextView) alertLayout.findViewById(R.id.title);
                titleText.setText(title);
                View okButton = alertLayout.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared so the next showAlert does not try to dismiss a dialog that is
                        // already gone.
                        commonAlert.dismiss();
                        commonAlert = null;
                        if (success) {
                            gotoDashboard();
                        }
                    }
                });
                builder.setView(alertLayout);
                commonAlert = builder.show();
            }
        });
    }

    /**
     * The connection callbacks are overridden with no behaviour on this screen.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    /**
     * Reads only the first PDU from the "pdus" extra. If the sender's display address contains
     * "Ozone", the first run of five digits in the body is taken as the code; for example, "Use
     * 48213 to log in" yields "48213". That code is passed to the activity instance. Messages from
     * other senders are ignored. Any exception during parsing or delivery is printed and the
     * message is otherwise dropped.
     */
    public static class NewSMSListener extends BroadcastReceiver {
        public static final String SMS_EXTRA_NAME = "pdus";

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // Get SMS map from Intent
            Bundle extras = intent.getExtras();
            Object[] data = (Object[]) extras.get(SMS_EXTRA_NAME);

            SmsMessage sms = SmsMessage.createFromPdu((byte[]) data[0]);
            try {
                Log.d("originating address", sms.getDisplayOriginatingAddress());
                if (sms.getDisplayOriginatingAddress().contains(veldavel)) {
                    // OTP is the first five-digit number in the message
                    Pattern p = Pattern.compile("\\d{5}");
                    Matcher m = p.matcher(sms.getDisplayMessageBody());
                    m.find();
                    String otp = m.group();
                    Log.d("OTP:", otp + " ");
                    instance.smsRecieved(otp);
                    // Clears any abort request, so the broadcast still reaches the receivers after
                    // this one.
                    this.clearAbortBroadcast();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this screen; gotoLogin then opens LoginActivity,
        // closes any progress dialog and finishes again.
        super.onBackPressed();
        gotoLogin();
    }

    public void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        closeDialog();
        finish();
    }

    /**
     * Code-entry state: hides the phone input and prompt, and shows the code field, the verify
     * button and try-again.
     */
    private void setVisibility() {
        verify.setVisibility(View.VISIBLE);
        sendOtp.setVisibility(View.GONE);
        tryAgain.setVisibility(View.VISIBLE);
        otp.setVisibility(View.VISIBLE);
        phone.setVisibility(View.GONE);
        phoneInput.setVisibility(View.GONE);
        prompText.setVisibility(View.GONE);
    }

    public void gotoDashboard() {
        Intent intent = new Intent(this, HomeScreen.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing HomeScreen forward and removes everything
        // above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The dialog is closed before finish so it is not left attached to a finishing activity.
        closeDialog();
        finish();
    }
}
