/*
 * Shows an instruction screen whose checkbox records, under the preference key instruction,
 * whether to show it again. Each checkbox click writes false when checked and true when unchecked
 * and swaps the box image; the confirm button closes the screen.
 */
package com.syvovio.mmp.syncplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.gson.Gson;

import common.DrawableIds;
import common.LayoutIds;
import common.ViewIds;

public class InstructionActivity extends Activity {

    private Button confirmButton;
    private CheckBox dontShowCheckBox;

    /**
     * Gson encodes the string as JSON, so false is stored with its quotes, as "false", and a
     * reader must decode it the same way; apply writes asynchronously.
     */
    private void storeData(String key, String data) {
        Log.i("InstructionActivity", "storeDataToSp");
        SharedPreferences sp = getApplication().getSharedPreferences("MASTER_PLAYER_APP_SP_KEY", MODE_PRIVATE);
        Gson gson = new Gson();
        String dataString = gson.toJson(data);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, dataString);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_instruction);
        Log.i("InstructionActivity", "onCreate");
        dontShowCheckBox = (CheckBox) findViewById(ViewIds.cb_dont_show);
        confirmButton = (Button) findViewById(ViewIds.btn_confirm);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dontShowCheckBox.isSelected()) {
                    storeData("instruction", "false");
                }
                finish();
            }
        });

        dontShowCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click saves at once, so the choice holds even if the screen closes without
                // confirm.
                if (dontShowCheckBox.isChecked()) {
                    dontShowCheckBox.setBackgroundResource(DrawableIds.checkbox_checked);
                    storeData("instruction", "false");
                } else {
                    dontShowCheckBox.setBackgroundResource(DrawableIds.checkbox_unchecked);
                    storeData("instruction", "true");
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("InstructionActivity", "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("InstructionActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("InstructionActivity", "onStop");
    }

}
