/*
 * Adds money to a payment wallet. The user types an amount or builds it up with quick-add buttons,
 * the amount is posted with the customer id to the REST service, and the HTML page returned is
 * shown in a WebView. The WebView is watched for a page whose URL contains "paytm/addMoneyResp".
 * Two seconds after that page loads, a script reads the page's "state" field, and the activity
 * finishes with RESULT_OK if it holds true. The amount field is kept in step with the text box by
 * a TextWatcher. The cancel buttons finish with RESULT_CANCELED or -700, and each finish sets the
 * static flag isPayTMPay.
 */
package com.veldavel.ozonerider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.network.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaytmPayActivity extends AppCompatActivity {

    /**
     * Public static flag set to true on every finish this screen makes, whether by cancel or by
     * payment success; nothing here sets it back to false.
     */
    static public boolean isPayTMPay = false;
    private RelativeLayout addInputContainer;
    private LinearLayout webViewContainer;
    private EditText amountText;
    private Button addButton;
    private Button cancelButton;
    private Button cancelTop;
    private ProgressDialog progressDialog;
    private WebView webView;
    /**
     * Parsed value of the amount box; 0 means empty or unparseable. Only the TextWatcher writes
     * it, and the quick-add buttons and add button read it.
     */
    int amount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paytm_pay);
        // All setup runs inside one try, so an exception here is logged and any listeners not yet
        // attached stay unset.
        try {
            addInputContainer = (RelativeLayout) findViewById(R.id.addInput);
            webViewContainer = (LinearLayout) findViewById(R.id.webViewContainer);

            cancelTop = (Button) findViewById(R.id.cancelTop);

            webView = (WebView) webViewContainer.findViewById(R.id.webView);
            // JavaScript must be on for the returned gateway page and for the later
            // evaluateJavascript read of its "state" field.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);

            amountText = (EditText) addInputContainer.findViewById(R.id.amount);
            amountText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reset first so that clearing the box leaves amount at 0 rather than at the
                    // last value.
                    amount = 0;
                    if (s != null && s.length() > 0) {
                        try {
                            amount = Integer.valueOf(amountText.getText().toString());
                        } catch (NumberFormatException e) {
                            // Too many digits for an int: left at 0, which the add button refuses.
                        }
                    }
                }
            });

            Button add300 = (Button) addInputContainer.findViewById(R.id.add300);
            Button add500 = (Button) addInputContainer.findViewById(R.id.add500);
            Button add1000 = (Button) addInputContainer.findViewById(R.id.add1000);

            add300.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writing the text fires the watcher, which updates amount. For example, with
                    // 200 in the box, tapping +300 sets the text to "500" and amount to 500.
                    amountText.setText(String.valueOf(amount + 300));
                }
            });

            add500.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amountText.setText(String.valueOf(amount + 500));
                }
            });

            add1000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amountText.setText(String.valueOf(amount + 1000));
                }
            });

            addButton = (Button) addInputContainer.findViewById(R.id.addButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both checks are needed: amount is 0 for an empty box and also for an
                    // unparseable or zero entry, and either case gets the invalid-amount toast.
                    if (amount != 0 && amountText.getText().length() != 0) {
                        JsonObject postParam = new JsonObject();
                        // The customer id comes from HomeScreen.currentStatus's wallet status. The
                        // amount is sent as a decimal string, e.g. 700 becomes "700".
                        postParam.addProperty("CUST_ID", HomeScreen.currentStatus.getPaytmStatus().getCustId());
                        postParam.addProperty("TXN_AMOUNT", String.valueOf(amount));
                        Call<String> call = RestClient.getRestService(PaytmPayActivity.this).addPaytmMoney(postParam);

                        showDialog(getString(R.string.please_wait));
                        call.enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                closeDialog();
                                if (response.isSuccessful()) {
                                    // instanceof is false for a null body, so an empty reply takes
                                    // the failure branch.
                                    if (response.body() instanceof String) {
                                        // Switch to the web step: the top cancel and the WebView
                                        // appear, and the amount form is hidden.
                                        cancelTop.setVisibility(View.VISIBLE);
                                        webViewContainer.setVisibility(View.VISIBLE);
                                        addInputContainer.setVisibility(View.GONE);
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    ErrorLog.add(ErrorLog.DEBUG, getString(R.string.redirect), request.getUrl().toString());
                                                } else {
                                                    ErrorLog.add(ErrorLog.DEBUG, getString(R.string.redirect), request.toString());
                                                }
                                                // Returning false lets the WebView load each
                                                // redirect itself; this override only logs the
                                                // target.
                                                return false;
                                            }

                                            @Override
                                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                // The older string-URL overload keeps the default
                                                // behaviour.
                                                return super.shouldOverrideUrlLoading(view, url);
                                            }

                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                super.onPageFinished(view, url);
                                                webView.requestLayout();
                                                // Only the response page triggers the result check;
                                                // every other page just gets a relayout.
                                                if (url.contains("paytm/addMoneyResp")) {
                                                    // cancelButton is assigned later in onCreate, but
                                                    // this runs after a page load, by which time it is
                                                    // set.
                                                    cancelButton.setVisibility(View.GONE);
                                                    Handler handler = new Handler();
                                                    // The read runs once, 2000 ms after the page
                                                    // finishes. If the "state" element is missing by
                                                    // then, the script returns null and the failure
                                                    // toast shows.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Read the transaction result from the "state" field of the response page
                                                            webView.evaluateJavascript("javascript:(function(){ return document.getElementById(\"state\").value; })();", new ValueCallback<String>() {
                                                                @Override
                                                                public void onReceiveValue(String s) {
                                                                    // evaluateJavascript hands back a JSON-encoded
                                                                    // result, so a string value arrives quoted, e.g.
                                                                    // "\"true\""; contains matches that, and it also
                                                                    // matches any value with "true" inside it.
                                                                    if (s.contains("true")) {
                                                                        setResult(Activity.RESULT_OK);
                                                                        isPayTMPay = true;
                                                                        PaytmPayActivity.this.finish();
                                                                    } else {
                                                                        // On failure the screen stays on the response page;
                                                                        // the top cancel button remains the way out.
                                                                        Toast.makeText(PaytmPayActivity.this, getString(R.string.paytm_trans_failed), Toast.LENGTH_SHORT).show();
                                                                    }

                                                                }
                                                            });
                                                        }
                                                    }, 2000);
                                                }

                                            }
                                        });
                                        // The reply body is loaded as HTML data with an empty base
                                        // URL.
                                        webView.loadDataWithBaseURL("", response.body(), "text/html", "UTF-8", "");
                                    } else {
                                        ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), response.message() + "");
                                        Toast.makeText(PaytmPayActivity.this, getString(R.string.add_money_failed), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), response.message() + "");
                                    Toast.makeText(PaytmPayActivity.this, getString(R.string.add_money_failed), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                closeDialog();
                                ErrorLog.add(ErrorLog.SEVERE, getString(R.string.get_otp), "" + new Exception(t));
                                Toast.makeText(PaytmPayActivity.this, getString(R.string.add_money_failed), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        Toast.makeText(PaytmPayActivity.this, getString(R.string.invalid_amount), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton = (Button) addInputContainer.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Case-sensitive test on the button's current label: a label containing
                    // "cancel" finishes with RESULT_CANCELED.
                    if (cancelButton.getText().toString().contains("cancel")) {
                        setResult(Activity.RESULT_CANCELED);
                    } else {
                        // Any other label finishes with the raw result code -700 instead of
                        // RESULT_CANCELED.
                        setResult(-700);
                    }
                    isPayTMPay = true;
                    PaytmPayActivity.this.finish();
                }
            });

            // The top cancel, made visible in the web step, always finishes with RESULT_CANCELED.
            cancelTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    isPayTMPay = true;
                    PaytmPayActivity.this.finish();
                }
            });

        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.paytm_add), e);
        }

    }

    /**
     * Reuses a single lazily created dialog; exceptions are caught so that showing it from a
     * network callback cannot crash the screen.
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
