// Stand-in for AOSP's setupwizardlib NavigationBar, which no registry serves: a row with a back and a next button
// that report clicks to the listener.
package com.android.setupwizardlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class NavigationBar extends LinearLayout implements View.OnClickListener {
    public interface NavigationBarListener {
        void onNavigateBack();

        void onNavigateNext();
    }

    private final Button backButton;
    private final Button nextButton;
    private NavigationBarListener listener;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The buttons get no label here, while the setupwizardlib bar shows back and next
        // captions.
        backButton = addButton(context);
        nextButton = addButton(context);
    }

    private Button addButton(Context context) {
        Button button = new Button(context);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public Button getBackButton() { return backButton; }
    public Button getNextButton() { return nextButton; }
    public void setNavigationBarListener(NavigationBarListener listener) { this.listener = listener; }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        if (view == backButton) {
            listener.onNavigateBack();
        } else {
            listener.onNavigateNext();
        }
    }
}
