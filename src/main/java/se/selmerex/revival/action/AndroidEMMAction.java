/*
 * Abstract base for actions of the CATEGORY_ANDROIDEMM category, identified by the type codes
 * declared here, with every instance starting at PRIORITY_HIGH.
 */
package se.selmerex.revival.action;

public abstract class AndroidEMMAction extends Action {
    //
    // All available internal actions
    //
    public static final int ACTION_WORKPROFILE = 1;
    public static final int ACTION_MANAGEDACCOUNT = 2;


    protected AndroidEMMAction(String title, int action) {
        super(title, CATEGORY_ANDROIDEMM, action, 0, null);
        priority = PRIORITY_HIGH;
    }

}
