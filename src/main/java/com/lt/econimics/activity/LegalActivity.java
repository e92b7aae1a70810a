/*
 * Shows the legal terms and reports the user's choice to the activity that started it. Agreeing
 * sets RESULT_OK before closing, while disagreeing closes with no result set, so the caller sees
 * the default cancelled code. Both buttons share one click handler, which tells them apart by
 * view.
 */
package com.lt.econimics.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lt.econimics.R;

/**
 * 法律条款Activity
 */
public class LegalActivity extends Activity implements OnClickListener {

    private Button mDisagreeBtn, mAggreeBtn;
    private TextView mHeadTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);

        mDisagreeBtn = (Button) findViewById(R.id.btn_legal_disagree);
        mAggreeBtn = (Button) findViewById(R.id.btn_legal_agree);
        mHeadTitleTv=(TextView) findViewById(R.id.tv_head_title);

        mDisagreeBtn.setOnClickListener(this);
        mAggreeBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header title is set on every resume, not only at creation.
        mHeadTitleTv.setText(R.string.legal_title);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mDisagreeBtn)) {
            finish();
        } else if (v.equals(mAggreeBtn)) {
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

}
