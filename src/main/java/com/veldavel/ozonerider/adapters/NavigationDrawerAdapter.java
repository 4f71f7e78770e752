/*
 * Renders the whole navigation drawer menu as a single RecyclerView row and routes taps on its
 * entries to a host-supplied DrawerCallback. Binding fills in the user's name and profile picture
 * from SharedPrefs, loading the picture with Picasso from the stored URL, or from the bundled
 * profile drawable when no URL is stored. All ten menu entries share one DrawerListener, which
 * tells them apart by view id and calls the matching callback method. The bound image view is also
 * published through the static profilePic field so other code can reach it.
 */
package com.veldavel.ozonerider.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.HomeScreen;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.utils.RoundedImageView;
import com.squareup.picasso.Picasso;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MenuViewHolder> {
    /**
     * This field is static and is replaced on every bind. It always refers to the image view in
     * the drawer row bound most recently, across all instances, until HomeScreen.onDestroy
     * clears it.
     */
    public static RoundedImageView profilePic;
    /**
     * One listener instance serves every menu entry; it needs no per-entry state because it
     * dispatches on the clicked view's id.
     */
    DrawerListener drawerListener = new DrawerListener();
    // Fragment interaction
    private final DrawerCallback drawerCallback;
    /**
     * Kept as a field, unlike the other entries, and reassigned on each bind.
     */
    private LinearLayout help;
    private LinearLayout notifications;

    public NavigationDrawerAdapter(DrawerCallback drawerCallback) {
        this.drawerCallback = drawerCallback;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View myView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.nav_menu, parent, false);
        return new MenuViewHolder(myView);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        LinearLayout linearLayout = (LinearLayout) holder.itemView;
        TextView userNameTitle;
        LinearLayout homeLayout;
        LinearLayout rides;
        LinearLayout payments;
        LinearLayout profile;
        LinearLayout sos;
        LinearLayout referral;
        LinearLayout terms;
        LinearLayout about_us;
        LinearLayout logout;

        // Every lookup searches the one row inflated from nav_menu, so each id must exist in that
        // layout with the cast type, or the calls below fail.
        profilePic = (RoundedImageView) linearLayout.findViewById(R.id.profilePic);
        userNameTitle = (TextView) linearLayout.findViewById(R.id.userName);
        homeLayout = (LinearLayout) linearLayout.findViewById(R.id.home);
        rides = (LinearLayout) linearLayout.findViewById(R.id.rides);
        profile = (LinearLayout) linearLayout.findViewById(R.id.profile);
        sos = (LinearLayout) linearLayout.findViewById(R.id.sos);
        terms = (LinearLayout) linearLayout.findViewById(R.id.terms);
        logout = (LinearLayout) linearLayout.findViewById(R.id.logout);
        about_us = (LinearLayout) linearLayout.findViewById(R.id.about_us);
        referral = (LinearLayout) linearLayout.findViewById(R.id.referral);
        payments = (LinearLayout) linearLayout.findViewById(R.id.payments);
        help = (LinearLayout) linearLayout.findViewById(R.id.help);

        // Name and picture URL are read again on every bind, so rebinding the row picks up values
        // stored since the last bind.
        userNameTitle.setText(SharedPrefs.getInstance(linearLayout.getContext()).getUserName());
        String pic_url = SharedPrefs.getInstance(linearLayout.getContext()).getPictureUrl();
        // A missing or empty URL loads the bundled profile drawable; otherwise the URL is loaded
        // with that same drawable shown while it loads.
        if (pic_url == null || pic_url.isEmpty()) {
            Picasso.with(linearLayout.getContext()).load(R.drawable.profile).
                    placeholder(R.drawable.profile).into(profilePic);
        } else {
            Picasso.with(linearLayout.getContext()).load(pic_url).
                    placeholder(R.drawable.profile).into(profilePic);
        }
        profilePic.buildDrawingCache(true);
        // Listeners are set again on every bind, and all of them point at the shared
        // drawerListener.
        homeLayout.setOnClickListener(drawerListener);
        rides.setOnClickListener(drawerListener);
        sos.setOnClickListener(drawerListener);
        logout.setOnClickListener(drawerListener);
        about_us.setOnClickListener(drawerListener);
        profile.setOnClickListener(drawerListener);
        terms.setOnClickListener(drawerListener);
        referral.setOnClickListener(drawerListener);
        payments.setOnClickListener(drawerListener);
        help.setOnClickListener(drawerListener);
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, because the entire menu lives inside a single item.
        return 1;
    }

    /**
     * Implemented by the host screen; a click on each menu entry reaches exactly one of these
     * methods through DrawerListener.
     */
    public interface DrawerCallback {
        void gotoProfile();

        void showRideHistory();

        void showOffers();

        void showTerms();

        void showSosPage();

        void showReferralSection();

        void showPaymentSettings();

        void gotoHelp();

        void gotoHome(String offers);

        void gotoAboutUs();

        void confirmLogout();

    }

    // VIEW HOLDER
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public MenuViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * An inner, non-static class, so it can reach the enclosing adapter's drawerCallback.
     */
    class DrawerListener implements View.OnClickListener {

        @Override
        public void onClick(View click) {
            // Only the ten ids below trigger a call; a click on any other view that uses this
            // listener does nothing.
            switch (click.getId()) {
                case R.id.about_us:
                    drawerCallback.gotoAboutUs();
                    break;
                case R.id.help:
                    drawerCallback.gotoHelp();
                    break;
                case R.id.home:
                    // Passes HomeScreen.fragmentTag as it stands at click time, not at bind time.
                    drawerCallback.gotoHome(HomeScreen.fragmentTag);
                    break;
                case R.id.logout:
                    drawerCallback.confirmLogout();
                    break;
                case R.id.payments:
                    drawerCallback.showPaymentSettings();
                    break;
                case R.id.profile:
                    drawerCallback.gotoProfile();
                    break;
                case R.id.referral:
                    drawerCallback.showReferralSection();
                    break;
                case R.id.rides:
                    drawerCallback.showRideHistory();
                    break;
                case R.id.sos:
                    drawerCallback.showSosPage();
                    break;
                case R.id.terms:
                    drawerCallback.showTerms();
                    break;
            }
        }
    }
}
