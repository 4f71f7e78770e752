/*
 * Dialog that lets the user choose a one-way or round-trip outstation ride. On OK it passes the
 * chosen label to the host activity through OnFragmentInteraction.showRideLater. Cancel closes it
 * without any callback. The radio buttons' check listeners keep outstationType up to date while
 * the dialog is open.
 */
package com.veldavel.ozonerider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class OutstationPrompt extends DialogFragment {

    /**
     * Set only when the host activity implements the interface; otherwise it stays null.
     */
    OnFragmentInteraction mListener;
    String outstationType;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Round trip is the default. The setChecked call further down fires the round-trip
        // listener, which writes the same value.
        outstationType = getString(R.string.roundtrip);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_outstation_prompt, null);
        final Button ok = (Button) v.findViewById(R.id.ok);
        Button cancel = (Button) v.findViewById(R.id.cancel);
        RadioButton oneWay = (RadioButton) v.findViewById(R.id.oneway);
        RadioButton twoWay = (RadioButton) v.findViewById(R.id.roundtrip);
        oneWay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a button becoming checked updates the value; calls with false are ignored,
                // so the value follows whichever button was checked last.
                if (b) {
                    outstationType = getString(R.string.oneway);
                }
            }
        });
        twoWay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    outstationType = getString(R.string.roundtrip);
                }
            }
        });
        twoWay.setChecked(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the text of the oneway or roundtrip string resource itself, so the host
                // compares against those strings rather than a code.
                mListener.showRideLater(outstationType);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling the listener, so the host learns nothing about a
                // cancelled choice.
                getDialog().dismiss();
            }
        });
        b.setView(v); // add the custom layout to the builder
        return b.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface raises no error here.
        if (context instanceof OnFragmentInteraction) {
            mListener = (OnFragmentInteraction) context;
        }
    }

    public interface OnFragmentInteraction {
        public void showRideLater(String outstationType);
    }
}
