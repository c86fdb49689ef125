// Stand-in for AOSP's setupwizardlib SetupWizardLayout, which no registry serves: a vertical layout with a header
// (the layout's android:text), a progress bar (hidden until shown), the children given in XML and a navigation bar
// at the bottom.
package com.android.setupwizardlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.setupwizardlib.view.NavigationBar;

public class SetupWizardLayout extends LinearLayout {
    private final ProgressBar progressBar;
    private final LinearLayout content;
    private final NavigationBar navigationBar;

    public SetupWizardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence header = a.getText(0);
        a.recycle();
        if (header != null) {
            TextView headerView = new TextView(context);
            headerView.setText(header);
            headerView.setTextSize(24);
            addView(headerView);
        }
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        navigationBar = new NavigationBar(context, null);
        addView(navigationBar);
        this.content = content;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (content != null) {
            content.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public NavigationBar getNavigationBar() { return navigationBar; }
    public void showProgressBar() { progressBar.setVisibility(VISIBLE); }
    public void hideProgressBar() { progressBar.setVisibility(GONE); }
}
