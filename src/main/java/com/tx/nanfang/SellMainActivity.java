/*
 * Switches a screen between two sale types: the first radio button passes "ListCS" to setType and
 * the second passes "CreCS".
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;

public class SellMainActivity extends RSBaseActivity {

    private RadioButton sell_main_radio_button_0, sell_main_radio_button_1;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sell_main_radio_button_0 = (RadioButton) view.findViewById(R.id.sell_main_radio_button_0);
        sell_main_radio_button_1 = (RadioButton) view.findViewById(R.id.sell_main_radio_button_1);

        sell_main_radio_button_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("ListCS");
            }
        });
        sell_main_radio_button_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("CreCS");
            }
        });

        // Sets the first button's type once the view exists, so the screen has a type before any
        // tap.
        setType("ListCS");
    }

}
