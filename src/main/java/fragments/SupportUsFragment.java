/*
 * A fragment with a single button that opens SupportUsActivity; onCreateView inflates the layout,
 * creates a Preferences instance and then attaches the button's click listener.
 */
package fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pririlia.alturadelriousa.R;
import com.pririlia.alturadelriousa.SupportUsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import preferences.Preferences;

public class SupportUsFragment extends Fragment {
    View view;
    /**
     * Formatted once with the pattern yyyy-MM-dd in the default locale and time zone when the
     * fragment is constructed, not when its view is shown.
     */
    String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    Preferences preferences;

    public static SupportUsFragment newInstance(String text) {
        return new SupportUsFragment();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_support_us, container, false);

        initializePreferences();

        initializeControls();

        return view;
    }


    private void initializePreferences() {
        preferences=new Preferences(getActivity().getApplicationContext());
    }


    /**
     * Initialize controls and UI elements
     */
    private void initializeControls(){
        Button btCallVideoReward=(Button) view.findViewById(R.id.btCallVideoReward);

        btCallVideoReward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getActivity() is read at click time, so the intent is built from the activity
                // that hosts the fragment at that moment.
                getActivity().startActivity( new Intent(getActivity(), SupportUsActivity.class));
            }
        });
    }
}
