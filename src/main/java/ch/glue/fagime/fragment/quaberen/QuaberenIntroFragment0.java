/*
 * Static first slide of the Quaberen introduction, showing only the views of its own layout with
 * no listeners or state.
 */
package ch.glue.fagime.fragment.quaberen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;

/**
 * The first Quaberen presentation slide.
 */
public class QuaberenIntroFragment0 extends Fragment {

    public static QuaberenIntroFragment0 newInstance() {
        return new QuaberenIntroFragment0();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached here; the container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_quaberen_intro_0, container, false);
    }
}
