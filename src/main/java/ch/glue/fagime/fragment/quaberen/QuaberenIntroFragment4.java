/*
 * Last Quaberen introduction slide, where the user can open the terms of service, accept them with
 * a switch and continue. The switch enables or disables the continue button, and both clicks are
 * passed to the hosting context through the Callback interface. Nothing is stored here; the host
 * decides what each click leads to.
 */
package ch.glue.fagime.fragment.quaberen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.util.Logger;

/**
 * The last Quaberen presentation slide.
 */
public class QuaberenIntroFragment4 extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = QuaberenIntroFragment4.class.getSimpleName();
    /**
     * Kept as a field so onCheckedChanged can enable it when the switch is toggled.
     */
    private Button letsGoButton;

    public static QuaberenIntroFragment4 newInstance() {
        return new QuaberenIntroFragment4();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quaberen_intro_4, container, false);
        view.findViewById(R.id.quaberen_intro_4_read_terms_of_service_view).setOnClickListener(this);
        letsGoButton = view.findViewById(R.id.quaberen_intro_4_lets_go_button);
        letsGoButton.setOnClickListener(this);
        Switch acceptSwitch = view.findViewById(R.id.quaberen_intro_4_accept_terms_of_service_switch);
        acceptSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Logger.d(TAG, "onClick()");
        Context context = getContext();
        // Clicks are silently ignored when the fragment is detached or its context does not
        // implement Callback.
        if (context instanceof Callback) {
            switch (v.getId()) {
                case R.id.quaberen_intro_4_lets_go_button:
                    ((Callback) context).onLetsGo();
                    break;
                case R.id.quaberen_intro_4_read_terms_of_service_view:
                    ((Callback) context).onReadQuaberenTermsOfService();
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.d(TAG, "onCheckedChanged(" + isChecked + ")");
        // The continue button is usable only while the accept switch is on.
        letsGoButton.setEnabled(isChecked);
    }

    /**
     * Must be implemented by the context hosting this fragment for its two clicks to have any
     * effect.
     */
    public interface Callback {

        void onReadQuaberenTermsOfService();

        void onLetsGo();
    }
}
