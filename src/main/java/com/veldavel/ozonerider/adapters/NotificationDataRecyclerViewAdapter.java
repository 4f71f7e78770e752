/*
 * Fetches active offers from the backend when constructed and lists each one with its title and
 * description; tapping an offer that carries a coupon code copies that code to the clipboard. The
 * constructor fires a single asynchronous request through RestClient, and the response callback
 * appends the results to mValues and redraws the list, which stays empty until then. The same
 * callback shows or hides NotificationDataFragment.promptText and closes the fragment's dialog
 * through the listener.
 */
package com.veldavel.ozonerider.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.NotificationDataFragment;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.models.NotificationData;
import com.veldavel.ozonerider.network.RestClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationDataRecyclerViewAdapter extends RecyclerView.Adapter<NotificationDataRecyclerViewAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount is zero until the request returns.
     */
    private List<NotificationData> mValues = new ArrayList<>();
    private final NotificationDataFragment.OnListFragmentInteractionListener mListener;
    private Context context;

    public NotificationDataRecyclerViewAdapter(NotificationDataFragment.OnListFragmentInteractionListener listener,
                                               Context context) {
        try {
            this.context = context;
            JsonObject request = new JsonObject();
            // The request body sent is {"status": "active"}.
            request.addProperty("status", "active");
            RestClient.getRestService(context).
                    getOffersList(request).enqueue(new Callback<ArrayList<NotificationData>>() {
                @Override
                public void onResponse(Call<ArrayList<NotificationData>> call, Response<ArrayList<NotificationData>> response) {
                    // The dialog is closed on every response, whether or not it succeeded.
                    listener.closeDialog();
                    if (response.isSuccessful()) {
                        if (response.body().size() > 0) {
                            // Results are appended rather than replacing the list;
                            // notifyDataSetChanged then redraws every row.
                            mValues.addAll(response.body());
                            notifyDataSetChanged();
                            NotificationDataFragment.promptText.setVisibility(View.GONE);
                        } else {
                            NotificationDataFragment.promptText.setVisibility(View.VISIBLE);
                            NotificationDataFragment.promptText.setText("Please check again later for exclusive offers");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<NotificationData>> call, Throwable t) {
                    Toast.makeText(context, "Could not fetch new offers", Toast.LENGTH_SHORT).show();
                    listener.closeDialog();
                }
            });
        } catch (Exception e) {
            // If building or queuing the request throws, the error is logged and the list is reset
            // to empty, so nothing is shown.
            Log.e("notification", " " + e.getLocalizedMessage());
            mValues = new ArrayList<>();
        }
        // Assigned after the try block so the final field is set on every path; the callbacks
        // above use the constructor parameter, not this field.
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_notificationdata, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.title.setText(mValues.get(position).getTitle());
        holder.content.setText(mValues.get(position).getDesc());
        // Any non-null code, even an empty string, shows the tap label and turns on copying.
        if (holder.mItem.getCouponCode() != null) {
            holder.tapLabel.setVisibility(View.VISIBLE);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label "veldavel_coupon" is the description the system shows for the
                    // clip. The copied text itself is the coupon code.
                    ClipData clipData = ClipData.newPlainText("veldavel_coupon", holder.mItem.getCouponCode());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(context, "Coupon copied", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The listener is cleared explicitly because view holders are reused; otherwise a row
            // without a code would keep copying the code of the item it showed before.
            holder.tapLabel.setVisibility(View.GONE);
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView title;
        public final TextView content;
        public final TextView tapLabel;
        public NotificationData mItem;

        /**
         * Child views are looked up once per holder here, so binding only sets their contents.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            tapLabel = (TextView) view.findViewById(R.id.tapLabel);
        }

        @Override
        public String toString() {
            // Appends the description text to the default string, which helps identify the holder
            // in logs.
            return super.toString() + " '" + content.getText() + "'";
        }
    }
}
