/*
 * Action that carries an optional Intent, set through the constructor or the protected field by
 * subclasses and returned by getIntent. The Intent may be null.
 */
package se.selmerex.revival.action;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public abstract class UserAction extends Action {

    protected Intent intent = null;

    public UserAction(String title, int category, int action, int flags, Drawable icon, Intent intent)
    {
        super(title, category, action, flags, icon);
        this.intent = intent;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

}
