/*
 * Shows seven fixed cab-type images in a RecyclerView and highlights the one whose position equals
 * the static RideLaterFragment2.selectedCabImageId. Tapping an image writes its position into that
 * shared static field and rebinds every item, so only the new choice keeps the highlight. The
 * selection therefore lives outside the adapter and is read by any code that uses that field.
 */
package com.veldavel.ozonerider.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.RideLaterFragment2;

public class CabTypeAdapter extends RecyclerView.Adapter<CabTypeAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each item is a plain ImageView built in code, with no layout inflated.
        return new ViewHolder(new ImageView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ImageView imageView = (ImageView) holder.itemView;


        // The position picks the image, and this order decides what selectedCabImageId means; for
        // example, 2 is the sedan.
        switch (position){
            case 0:
                imageView.setImageResource(R.mipmap.typ_mini_ac);
                break;
            case 1:
                imageView.setImageResource(R.mipmap.type_mini_non);
                break;
            case 2:
                imageView.setImageResource(R.mipmap.type_sedan);
                break;
            case 3:
                imageView.setImageResource(R.mipmap.type_sedan_non);
                break;
            case 4:
                imageView.setImageResource(R.mipmap.type_traveller);
                break;
            case 5:
                imageView.setImageResource(R.mipmap.type_traveller_non);
                break;
            case 6:
                imageView.setImageResource(R.mipmap.type_omni);
                break;
        }




        // These limits are in pixels, not dp.
        imageView.setMaxWidth(30);
        imageView.setMaxHeight(30);
        // The view id is set to the list position.
        imageView.setId(position);
        // The highlighted item gets the actionbar colour. Other items are reset to transparent so
        // that a recycled view does not keep an old highlight.
        if(position== RideLaterFragment2.selectedCabImageId){
            imageView.setSelected(true);
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), R.color.actionbar));
        }else {
            imageView.setSelected(false);
            imageView.setBackgroundColor(ContextCompat.getColor(imageView.getContext(), android.R.color.transparent));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // notifyDataSetChanged rebinds all seven items, which clears the highlight on the
                // previous choice.
                RideLaterFragment2.selectedCabImageId = position;
                imageView.setSelected(true);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // This count of 7 matches the seven cases in the switch in onBindViewHolder.
        return  7;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
