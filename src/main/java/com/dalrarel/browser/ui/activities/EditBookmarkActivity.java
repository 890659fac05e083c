/*
 * Fills the form from the launching intent's extras. On OK it writes the trimmed title and URL
 * through BookmarksProviderWrapper.setAsBookmark with the stored row id and closes with RESULT_OK;
 * Cancel closes with RESULT_CANCELED.
 */
package com.dalrarel.browser.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrarel.browser.R;
import com.dalrarel.browser.providers.BookmarksProviderWrapper;

/**
 * Adds (EXTRA_ID_BOOKMARK_ID -1) or edits a bookmark, with the title and URL given; saving
 * answers RESULT_OK so the lists refresh.
 */
public class EditBookmarkActivity extends BaseActivity implements View.OnClickListener {
    private EditText mTitleEditText;
    private EditText mUrlEditText;
    /**
     * Row id handed to setAsBookmark; stays -1 when the intent carries no id or no extras at all.
     */
    private long mRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_bookmark_activity);
        setTitle(R.string.EditBookmarkActivity_Title);
        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
        findViewById(R.id.EditBookmarkActivity_BtnOk).setOnClickListener(this);
        findViewById(R.id.EditBookmarkActivity_BtnCancel).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing title or URL extra leaves its field empty, because getString gives null
            // and setText(null) shows no text.
            mTitleEditText.setText(extras.getString("EXTRA_ID_BOOKMARK_TITLE"));
            mUrlEditText.setText(extras.getString("EXTRA_ID_BOOKMARK_URL"));
            // The id is read as an int and widened into the long field; a missing key gives the -1
            // default.
            mRowId = extras.getInt("EXTRA_ID_BOOKMARK_ID", -1);
        } else {
            mRowId = -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.EditBookmarkActivity_BtnOk:
                // Trimmed so that a URL of only spaces counts as empty; the title is trimmed the
                // same way and may end up empty.
                String url = mUrlEditText.getText().toString().trim();
                // A bookmark needs an address; without one the screen stays open.
                if (url.length() > 0) {
                    BookmarksProviderWrapper.setAsBookmark(getContentResolver(), mRowId,
                            mTitleEditText.getText().toString().trim(), url, true);
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case R.id.EditBookmarkActivity_BtnCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
