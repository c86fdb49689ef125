package se.selmerex.revival.ui.setup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class SetupWizardPage extends Fragment implements NavigationBar.NavigationBarListener {

    private NavigationBar navigationBar = null;
    /**
     * Stays RESULT_CANCELED until finish is called. SetupWizard.onPause compares it with
     * RESULT_OK.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    /**
     * True while provisioning runs outside the wizard, so SetupWizard.onPause does not treat that
     * pause as the user leaving the page.
     */
    private boolean ignoreResult = false;
    /**
     * Filled from the arguments in createWizardPageView. Before that, getOptions returns
     * SETUPWIZARD_OPTIONS_NONE.
     */
    private int options = SetupWizard.SETUPWIZARD_OPTIONS_NONE;


    /**
     * Enables the setup wizard to tell the activity when creating pages
     */
    interface SetupWizardPageCreatedListener {
        void onSetupWizardPageCreated(SetupWizardPage setupWizardPage);
    }

    /**
     * Pages handling the revival client status/error callbacks must override me
     * @param notifyType  notification type
     * @param errCode   error code (if any)
     * @param info   info string tossed along with this notification
     */
    void onRevivalNotify(int notifyType, int errCode, String info) {
    }

    /**
     * Indicates if the page allows the user to navigate back or not
     * @return  true if back navigation is allowed
     */
    boolean isBackButtonPressAllowed() {
        return true;
    }

    /**
     * @return  the wizard page tag
     */
    protected abstract String getWizardPageTag() ;

    /**
     * @return  the navigation bar
     */
    protected NavigationBar getNavigationBar() {
        return navigationBar;
    }

    /**
     * @return  the next button
     */
    protected Button getNextButton() {
        // Valid only after createWizardPageView has set navigationBar. An earlier call throws
        // NullPointerException.
        return getNavigationBar().getNextButton();
    }

    /**
     * @return  the setup wizard options
     */
    protected int getOptions() {
        return options;
    }

    protected IRevivalService getRevivalService() {
        IRevivalService ret = null;
        // Null when hosted by another activity, or before the host's client is ready.
        if (getActivity() instanceof SetupWizard) {
            SetupWizard activity = (SetupWizard) getActivity();
            ret = activity.getRevivalService();
        }
        return ret;
    }

    /**
     * Allows this page to flag that its result should not be trusted
     * @param ignore   ignore result
     */
    protected void setIgnoreResult(boolean ignore) {
        ignoreResult = ignore;
    }

    /**
     * @return  the ignore flag
     */
    protected boolean ignoreResult() {
        return ignoreResult;
    }

    /**
     * Finish the setup wizard
     * @param resultCode  the result code
     */
    protected void finish(int resultCode) {
        // Stored before finishing so the host's onPause, which runs after finish, can read it
        // through getResultCode.
        this.resultCode = resultCode;
        getActivity().setResult(resultCode);
        getActivity().finish();
    }

    /**
     * @return  the result code
     */
    protected int getResultCode() {
        return resultCode;
    }

    /**
     * @return  the back button
     */
    protected Button getBackButton() {
        return getNavigationBar().getBackButton();
    }

    /**
     * @param info  set the main page text
     */
    protected void setSetupWizardPageText(String info) {
        // Requires the page view to exist, since getView is not checked here.
        TextView tv = getView().findViewById(R.id.setup_page_text);
        if (tv != null) {
            tv.setText(info);
        }
    }

    /**
     * Show progress bar
     */
    protected void showProgressBar() {
        // Does nothing when the view or the layout is absent.
        View view = getView();
        if (view != null) {
            SetupWizardLayout layout = view.findViewById(R.id.setup_wizard_layout);
            if (layout != null) {
                layout.showProgressBar();
            }
        }
    }

    /**
     * Hide progress bar
     */
    protected void hideProgressBar() {
        View view = getView();
        if (view != null) {
            SetupWizardLayout layout = view.findViewById(R.id.setup_wizard_layout);
            if (layout != null) {
                layout.hideProgressBar();
            }
        }
    }

    /**
     * Navigate to the next wizard page
     * @param page   the page
     */
    protected void nextWizardPage(SetupWizardPage page) {
        // With SINGLEPAGE the activity finishes with RESULT_OK instead of showing the page. Only
        // this overload checks the option.
        if ((getOptions() & SetupWizard.SETUPWIZARD_OPTIONS_SINGLEPAGE) > 0) {
            finish(Activity.RESULT_OK);
        } else {
            nextWizardPage(page, false);
        }
    }

    /**
     * Navigate to the next wizard page
     * @param page  the page
     * @param allowStateLoss  allow state loss completely
     */
    protected void nextWizardPage(SetupWizardPage page, boolean allowStateLoss) {
        // Replaces without adding to the back stack, so Back never returns to the previous page.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.container, page, page.getWizardPageTag());

        if (allowStateLoss) {
            // Avoids IllegalStateException when committing after the activity state was saved. The
            // page change can then be lost on restore.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Hook up our standard view
     * @param layoutId  the layout id (for this wizard page standard - we always use android-setupwizardlib as view!)
     * @param inflater  the layout inflater
     * @param container  the container view group
     * @return  the setup wizard page view
     */
    protected View createWizardPageView(int layoutId, LayoutInflater inflater, ViewGroup container) {
        // The theme wrapper lets the setupwizardlib layout resolve SetupTheme attributes whatever
        // the activity's theme is.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SetupTheme);
        LayoutInflater themeInflater = inflater.cloneInContext(contextThemeWrapper);
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = themeInflater.inflate(layoutId, container, false);

        SetupWizardLayout swlayout = view.findViewById(R.id.setup_wizard_layout);
        // The layout must contain setup_wizard_layout with a navigation bar, or this throws
        // NullPointerException.
        navigationBar = swlayout.getNavigationBar();
        navigationBar.setNavigationBarListener(this);
        Button backButton = navigationBar.getBackButton();
        // Back shows no text and Next defaults to NEXT. Pages change these after this call
        // returns.
        backButton.setText("");
        Button nextButton = navigationBar.getNextButton();
        nextButton.setText("NEXT");

        Bundle arguments = getArguments();
        if (arguments != null) {
            options = arguments.getInt(SetupWizard.EXTRA_SETUPWIZARD_OPTIONS, SetupWizard.SETUPWIZARD_OPTIONS_NONE);
        }

        // The host is told every time a view is built, recreated pages included, so its current
        // page follows whichever page built a view last.
        if (getActivity() instanceof SetupWizardPageCreatedListener) {
            ((SetupWizardPageCreatedListener) getActivity()).onSetupWizardPageCreated(this);
        }

        return view;
    }
}
