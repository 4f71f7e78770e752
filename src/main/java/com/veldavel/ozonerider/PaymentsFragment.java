/*
 * Shows the state of the user's linked wallet account. When its view is created, it opens a
 * progress dialog and fetches the status for the host's current location. The result is stored in
 * HomeScreen.currentStatus, and the screen shows either the link-account panel or the balance with
 * an add-money button. Unlinking goes through a confirm alert, a disconnect request and another
 * status fetch, so the panels always reflect the server. Dialogs, navigation and location all come
 * from the host through OnFragmentInteractionListener, which onAttach requires and onDetach
 * clears.
 */
package com.veldavel.ozonerider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.network.RestClient;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentsFragment extends Fragment {

    /**
     * Always shown once a status arrives; the link panel and the balance panel inside it take
     * turns.
     */
    private RelativeLayout acctContainer;
    private RelativeLayout addAcctContainer;
    private OnFragmentInteractionListener mListener;
    private ImageView clearAcc;
    private TextView paytmBalance;
    private Button addMoneyButton;
    LinearLayout balanceContainer;
    /**
     * Kept in a field so the confirm dialog's buttons, built inside the click handler, can dismiss
     * it.
     */
    AlertDialog unlinkAlert = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_payments, container, false);
        acctContainer = (RelativeLayout) rootView.findViewById(R.id.acctContainer);
        addAcctContainer = (RelativeLayout) rootView.findViewById(R.id.addAcctContainer);
        balanceContainer = (LinearLayout) rootView.findViewById(R.id.balanceContainer);
        addAcctContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Linking is handed to the host; the integer argument is passed through unchanged.
                mListener.showPaytmAuth(703);
            }
        });
        paytmBalance = (TextView) rootView.findViewById(R.id.currentBalance);
        clearAcc = (ImageView) rootView.findViewById(R.id.clearAcc);
        clearAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                LinearLayout alertLayout = (LinearLayout) layoutInflater.inflate(R.layout.common_alert, null);
                Button okButton = (Button) alertLayout.findViewById(R.id.okButton);
                Button cancelButton = (Button) alertLayout.findViewById(R.id.cancelButton);
                // Made visible so the user can back out of unlinking.
                cancelButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The confirm alert closes first, then the progress dialog stays up until
                        // disconnectAccount's callback closes it.
                        unlinkAlert.dismiss();
                        mListener.showDialog(getString(R.string.please_wait), getContext());
                        disconnectAccount();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlinkAlert.dismiss();
                    }
                });
                TextView title = (TextView) alertLayout.findViewById(R.id.title);
                title.setText(getString(R.string.confirm_unlink_title));
                TextView msg = (TextView) alertLayout.findViewById(R.id.msg);
                msg.setText(getString(R.string.confirm_unlink));
                builder.setView(alertLayout);
                unlinkAlert = builder.show();
            }
        });
        addMoneyButton = (Button) rootView.findViewById(R.id.addMoney);
        // This dialog is closed by fetchUserStatus's callbacks on both the response path and the
        // failure path; a reply that comes after onDetach finds no listener and does nothing.
        mListener.showDialog(getString(R.string.getting_paytm_status), getContext());
        fetchUserStatus();
        return rootView;
    }

    private void disconnectAccount() {
        // Every outcome, whether success, rejection or network failure, ends with fetchUserStatus,
        // so the panels always match the server afterwards, unless the fragment has been detached.
        RestClient.getRestService(getContext()).disconnectPaytmAccount().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mListener == null) return;
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    try {
                        JsonObject jsonObject = response.body();
                        // The server's own message is shown; if the body lacks one, the exception
                        // is only logged and no toast appears.
                        Toast.makeText(getContext(), jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        ErrorLog.add(ErrorLog.WARNING, getString(R.string.paytm_disconnect), e);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.paytm_disconnect_failed), Toast.LENGTH_SHORT).show();
                }
                fetchUserStatus();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mListener == null) return;
                mListener.closeDialog();
                Toast.makeText(getContext(), getString(R.string.paytm_disconnect_failed), Toast.LENGTH_SHORT).show();
                fetchUserStatus();
            }
        });
    }

    /**
     * Queries the status for the host's current position and switches panels to match. A failed
     * request leaves the panels as they were and shows a toast.
     */
    public void fetchUserStatus() {
        // Before the device's first fix there is no position to ask for, which ends as a failed
        // request does.
        if (mListener.getCurrentLatLng() == null) {
            mListener.closeDialog();
            Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Call<Status> call = RestClient.getRestService(getActivity()).getStatus(mListener.getCurrentLatLng().latitude, mListener.getCurrentLatLng().longitude);
        call.enqueue(new Callback<Status>() {
            public void onResponse(Call<Status> call, Response<Status> response) {
                if (mListener == null) return;
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    try {
                        // Overwrites the shared HomeScreen.currentStatus, which other code also
                        // reads.
                        HomeScreen.currentStatus = response.body();
                        // A null body, a missing wallet status and an unlinked account all lead to
                        // the link panel; only a linked account shows the balance.
                        if (HomeScreen.currentStatus == null || HomeScreen.currentStatus.getPaytmStatus() == null || !HomeScreen.currentStatus.getPaytmStatus().isPaytmLinked()) {
                            acctContainer.setVisibility(View.VISIBLE);
                            addAcctContainer.setVisibility(View.VISIBLE);
                            balanceContainer.setVisibility(View.GONE);
                        } else {
                            showPaytmBalance();
                        }
                    } catch (Exception e) {
                        // Exceptions while updating the panels are logged and nothing is shown to
                        // the user.
                        ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), e);
                    }
                } else {
                    ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), response.message() + "");
                    Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Status> call, Throwable t) {
                if (mListener == null) return;
                mListener.closeDialog();
                ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), new Exception(t));
                Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPaytmBalance() {
        acctContainer.setVisibility(View.VISIBLE);
        balanceContainer.setVisibility(View.VISIBLE);
        addAcctContainer.setVisibility(View.GONE);
        // The "####.#" pattern keeps at most one decimal and drops a trailing zero, so 250.0 shows
        // as "250" and 99.25 rounds half-even to "99.2".
        paytmBalance.setText(getString(R.string.rupee) + new DecimalFormat("####.#").format(HomeScreen.currentStatus.getPaytmStatus().getBalance()));
        // Re-set on every refresh, replacing the earlier listener rather than adding another.
        addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action string and integer are passed through to the host unchanged.
                mListener.showPaytmPayment("paytm_add", 702);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails here at attach time, before
        // onCreateView uses mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to the host activity.
        mListener = null;
    }

    /**
     * The services the host must supply: progress dialogs, the two wallet flows, and the current
     * position used for status queries.
     */
    public interface OnFragmentInteractionListener {

        void showDialog(String msg, Context context);

        void showPaytmAuth(int requestCode);

        void showPaytmPayment(String action, int requestCode);

        void closeDialog();

        LatLng getCurrentLatLng();
    }
}
