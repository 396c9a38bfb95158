package com.zalvenix.wificam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalvenix.tf023.R;

/**
 * Text input for the photo editor's label: opens with the given text; OK returns it as result
 * 200, cancel and Back return nothing.
 */
public class AddTextActivity extends BaseActivity implements View.OnClickListener {

    private EditText textEdit;

    @Override
    protected void onInit() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
        pageName = "add_text_page";
        textEdit = (EditText) findViewById(R.id.et_add_text);
        textEdit.setText(getIntent().getStringExtra("addText"));
        findViewById(R.id.btn_add_text_cancel).setOnClickListener(this);
        findViewById(R.id.btn_add_text_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_text_ok) {
            // Only OK sets a result; cancel and Back leave the default result, so the caller gets
            // no text back.
            setResult(200, new Intent().putExtra("addText", textEdit.getText().toString()));
        }
        // Both buttons close the page, whichever was pressed.
        finish();
    }
}
