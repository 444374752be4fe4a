/*
 * Switches a screen between two rental types: the first radio button passes "ListCZ" to setType
 * and the second passes "CreCZ".
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;

public class RentalMainActivity extends RSBaseActivity {

    private RadioButton sell_main_radio_button_0, sell_main_radio_button_1;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sell_main_radio_button_0 = (RadioButton) view.findViewById(R.id.sell_main_radio_button_0);
        sell_main_radio_button_1 = (RadioButton) view.findViewById(R.id.sell_main_radio_button_1);

        sell_main_radio_button_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("ListCZ");
            }
        });
        sell_main_radio_button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("CreCZ");
            }
        });

        // Sets the first button's type once the view exists, so the screen has a type before any
        // tap.
        setType("ListCZ");
    }

}
