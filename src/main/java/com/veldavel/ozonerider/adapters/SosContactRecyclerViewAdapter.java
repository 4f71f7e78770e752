package com.veldavel.ozonerider.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.SosFragment;
import com.veldavel.ozonerider.models.ContactDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the SOS contacts of SosFragment. Each row shows the name and number; its call and remove
 * buttons, and a tap on the row, go to the host through SosFragment's listener.
 */
public class SosContactRecyclerViewAdapter extends RecyclerView.Adapter<SosContactRecyclerViewAdapter.ViewHolder> {

    /**
     * Public because SosFragment merges the server list into it and then notifies.
     */
    public final List<ContactDetails> items;
    private final SosFragment.OnFragmentInteractionListener mListener;

    /**
     * A null list (nothing stored yet) starts the adapter empty.
     */
    public SosContactRecyclerViewAdapter(ArrayList<ContactDetails> items, SosFragment.OnFragmentInteractionListener listener) {
        this.items = items != null ? items : new ArrayList<ContactDetails>();
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sos_contact_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = items.get(position);
        holder.name.setText(holder.mItem.getName());
        holder.number.setText(holder.mItem.getNumber());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener)
                    mListener.onListFragmentInteraction(holder.mItem);
            }
        });
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener)
                    mListener.call(holder.mItem.getNumber());
            }
        });
        // The host removes it from the database and the server, and SosFragment then reloads
        // the list.
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener)
                    mListener.removeContact(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView name;
        public final TextView number;
        public final ImageView call;
        public final ImageView remove;
        public ContactDetails mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = (TextView) view.findViewById(R.id.sosContactName);
            number = (TextView) view.findViewById(R.id.sosContactNumber);
            call = (ImageView) view.findViewById(R.id.sosContactCall);
            remove = (ImageView) view.findViewById(R.id.sosContactRemove);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + number.getText() + "'";
        }
    }
}
