/*
 * Shows the signed-in user's profile and lets users of the "custom" type upload a new picture.
 * onCreateView binds the views and calls fetch, which enqueues a profile request; its callback
 * hides the progress bar and hands the body to loadProfile, which fills the text fields, this
 * screen's picture, the navigation drawer picture and the collapsing toolbar. The camera icon
 * opens a system image chooser once the listener confirms storage permission, and uploadFile sends
 * a chosen image as an "avatar" multipart part, then fetches again on success. The host activity
 * is the listener, and callbacks stop early once onDetach has cleared it.
 */
package com.veldavel.ozonerider;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.veldavel.ozonerider.adapters.NavigationDrawerAdapter;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.RestService;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment showing the user's profile.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileFragment#getInstance} method to
 * obtain an instance of this fragment.
 */
public class ProfileFragment extends Fragment {

    /**
     * Request code sent with the chooser. Because the host activity starts the chooser, the result
     * is delivered to that activity's onActivityResult and not to this fragment's.
     */
    private static final int FILE_SELECT_CODE = 125;
    private OnFragmentInteractionListener mListener;

    /**
     * Returns the instance cached in the static field and creates one only when the field is null.
     * onDestroy clears the field, so a call after destruction builds a fresh fragment.
     */
    public static ProfileFragment getInstance() {
        if (instance == null) {
            instance = new ProfileFragment();
        }
        return instance;
    }

    static ProfileFragment instance;

    private TextView name, email, phone, type;
    CollapsingToolbarLayout collapsingToolbarLayout;

    private ProgressBar progress;
    ImageView profilePic;
    ImageView cameraIamge;


    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        name = (TextView) view.findViewById(R.id.name);
        email = (TextView) view.findViewById(R.id.email);
        phone = (TextView) view.findViewById(R.id.phone);
        type = (TextView) view.findViewById(R.id.type);
        cameraIamge = (ImageView) view.findViewById(R.id.imageUpload);
        profilePic = (ImageView) view.findViewById(R.id.image);
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        progress = (ProgressBar) view.findViewById(R.id.progress);

        // Runs on every view creation, after the progress bar is bound, because the callbacks hide
        // it. The casts below require the host to be a HomeScreen.
        fetch();


        ((HomeScreen)getActivity()).setTitle("Profile");
        ((HomeScreen)getActivity()).getSupportActionBar().setTitle("Profile");
        return view;
    }

    void fetch() {
        // The task only enqueues the Retrofit call, and enqueue is itself asynchronous, so
        // doInBackground returns 0 at once and that value is never read. Retrofit on Android
        // delivers the callbacks on the main thread, which is why they can touch views directly.
        AsyncTask<String, Double, Integer> asyncTask = new AsyncTask<String, Double, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {

                RestService restService = RestClient.getRestService(getContext());
                Call<Profile> call = restService.getProfileDetails();
                call.enqueue(new Callback<Profile>() {
                    @Override
                    public void onResponse(final Call<Profile> call, final Response<Profile> response) {
                        // mListener is null after onDetach. Returning here keeps a late response
                        // from touching views or the context of a detached fragment.
                        if (mListener == null) return;
                        progress.setVisibility(View.GONE);
                        // A null body or a profile with a null type makes loadProfile throw. The
                        // exception is logged and shown as a toast instead of crashing the screen.
                        try {
                            if (response.isSuccessful()) {
                                loadProfile(response.body());
                            } else {
                                Toast.makeText(getContext(), "Failed to get profile details", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("loadprofile", " " + e.getLocalizedMessage());
                            Toast.makeText(getActivity(), "Sorry, there was a problem loading your profile.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(final Call<Profile> call, final Throwable throwable) {
                        // The stack trace is printed before the attach check, so failures are
                        // logged even after detach.
                        throwable.printStackTrace();
                        if (mListener == null) return;
                        progress.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "Failed to get profile details", Toast.LENGTH_SHORT).show();
                    }
                });

                return 0;
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, null);
    }

    /**
     * A null phone is shown as an empty string, and the other fields are set as they arrive. For a
     * type such as "Custom", compared case-insensitively, the type label becomes the app name, the
     * camera icon becomes clickable and the image URL is stored in shared prefs. Any other type
     * hides the icon with INVISIBLE, which keeps its layout space.
     */
    void loadProfile(Profile profile) {
        name.setText(profile.getName());
        phone.setText(profile.getPhone() != null ? profile.getPhone() : "");
        email.setText(profile.getEmail());
        type.setText(profile.getType());

        if (profile.getType().equalsIgnoreCase("custom")) {
            type.setText(R.string.app_name);
            cameraIamge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The chooser opens only when ensurePermission returns true. Otherwise nothing
                    // happens on this click, and the user has to tap again.
                    if (mListener.ensurePermission("android.permission.READ_EXTERNAL_STORAGE", 11))
                        showFileChooser();
                }
            });
            SharedPrefs.getInstance(getActivity().getApplicationContext()).setPictureUrl(profile.getImageUrl());
        } else {
            cameraIamge.setVisibility(View.INVISIBLE);
        }

        // The URL is read back from prefs and not from the profile. A non-custom profile therefore
        // shows whatever URL an earlier custom load stored, if any.
        String profilePicUrl = SharedPrefs.getInstance(getActivity()).getPictureUrl();

        // When no URL is stored (null or empty), the bundled profile drawable is loaded instead.
        if (profilePicUrl == null || profilePicUrl.isEmpty()) {
            Picasso.with(getContext())
                    .load(R.drawable.profile)
                    .placeholder(R.drawable.profile).into(profilePic);
        } else {
            Picasso.with(getContext())
                    .load(profilePicUrl)
                    .placeholder(R.drawable.profile)
                    .into(profilePic);
        }

        // The drawer picture goes through a static view held by the adapter. Any exception is
        // swallowed, so the toolbar lines below still run.
        try {
            Picasso.with(getContext())
                    .load(profilePicUrl)
                    .placeholder(R.drawable.profile)
                    .into(NavigationDrawerAdapter.profilePic);
        } catch (Exception e) {
        }
        // The toolbar title uses black text when expanded and white when collapsed.
        collapsingToolbarLayout.setTitle(profile.getName());
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(getActivity(), R.color.colorBlack));
        collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
    }

    /**
     * Forwards the Uri only while a listener is attached. While detached, the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws at once. The host's
        // background is made opaque here and made transparent again in onDetach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (mListener != null)
            mListener.setTransparentBackground(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null)
            mListener.setTransparentBackground(true);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache so getInstance never returns a destroyed fragment.
        instance = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void showDialog(String message, Context context);

        void closeDialog();

        /**
         * This fragment opens the file chooser only when this returns true.
         */
        boolean ensurePermission(String permission, int request);

        void gotoProfile();

        void setTransparentBackground(boolean isTranslucent);
    }

    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads a file to the server.
     *
     * @param fileUri The uri of a file on this device to be uploaded.
     */
    public void uploadFile(final Uri fileUri) {
        // The dialog is shown before the file is resolved; the two upload callbacks and the
        // unreadable-file branch close it.
        mListener.showDialog("Uploading image...", getContext());
        // The service is obtained before the Uri is resolved. If the Uri cannot be read, the later
        // branch closes the dialog.
        RestService service = RestClient.getRestService(getContext());

        // Use the provided utility method to parse the Uri as a File object.
        File file = FileUtils.getFile(getContext(), fileUri);
        // FileUtils.getFile yields null when the Uri cannot be mapped to a file, and that case
        // goes to the else branch below.
        if(file != null) {
            // Create a request body with the file
            RequestBody fileReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            // Create MultipartBody.Part using file request-body,file name and part name
            MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", file.getName(), fileReqBody);
            // Create request body with text description
            RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), "fileUpload");
            // Only the "avatar" part is passed to upload.
            Call<ResponseBody> call = service.upload(part);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // After detach, getContext and mListener are unusable, so the callback returns
                    // before using them.
                    if (mListener == null) return;
                    mListener.closeDialog();
                    if (response.isSuccessful()) {
                        Toast.makeText(getContext(), "Profile pic updated", Toast.LENGTH_SHORT).show();
                        Log.v("Upload", "success");
                        // Fetching again stores and shows the new picture URL and refreshes the
                        // drawer picture.
                        fetch();
                    } else {
                        Toast.makeText(getContext(), "Profile pic upload failed! " + response.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (mListener == null) return;
                    mListener.closeDialog();
                    Log.e("Upload error:", t.getMessage());
                    Toast.makeText(getContext(), "Profile pic upload failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            mListener.closeDialog();
            Toast.makeText(getContext(), "Could not read selected file", Toast.LENGTH_SHORT).show();
        }
    }
}
