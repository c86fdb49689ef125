/*
 * Defines the shared base for pending actions. Each action carries an id, category, type, status,
 * priority, title, version, flags, icon, package id and created/modified times. Subclasses supply
 * verification, duplicate detection, execution and the removal and cleanup hooks. The constructor
 * sets only title, category, type, flags and icon. The stored id, status, priority, timestamps and
 * package id are written afterwards by ActionFactory when an action is rebuilt from stored values.
 * Icon bytes fall back to the subclass's default icon.
 */
package se.selmerex.revival.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import se.selmerex.util.Util;

public abstract class Action {

    /**
     * ActionManager passes ACTION_ANY and CATEGORY_ANY (both 255) when it wants pending actions
     * with no type or category filter.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_ANY = 255;

    public static final int CATEGORY_SYSTEM = 1;
    public static final int CATEGORY_APPS = 2;
    public static final int CATEGORY_SECURITY = 3;
    public static final int CATEGORY_OTHER = 4;
    public static final int CATEGORY_ANDROIDEMM = 5; // work profile and managed account
    public static final int CATEGORY_ANY = 255;

    /**
     * Every new object starts as STATUS_NONE; a stored status is applied only through
     * ActionFactory.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_ARCHIVED = 2;

    /**
     * New objects default to PRIORITY_NORMAL until ActionFactory overwrites it with the stored
     * priority.
     */
    public static final int PRIORITY_CRITICAL = 1;
    public static final int PRIORITY_HIGH = 3;
    public static final int PRIORITY_NORMAL = 5;

    public static final int ACTION_FLAG_NONE = 0x0000;

    protected int id;
    protected int category;
    protected int status;
    protected int action;
    protected int priority;
    protected String title;
    protected String version;
    protected int flags;
    protected Drawable icon;

    protected String packageId;
    /**
     * Neither timestamp is assigned in this class, so both stay 0 unless ActionFactory sets them.
     */
    protected long created;
    protected long modified;

    /**
     * Creates an instance of the Action class.
     *
     * @param title       The action title.
     * @param category    The action category.
     * @param action      The action type.
     * @param flags       The action flags.
     * @param icon        The action icon.
     */
    protected Action(String title, int category, int action, int flags, Drawable icon) {
        this.priority = PRIORITY_NORMAL;
        // The id stays -1 until ActionFactory assigns the stored id.
        this.id = -1;
        this.packageId = null;

        this.title = title;
        this.category = category;
        this.action = action;
        this.flags = flags;
        this.icon = icon;
        this.status = STATUS_NONE;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public int getCategory() {
        return category;
    }

    public int getAction() { return action; }

    public int getStatus() { return status; }

    public int getPriority() { return priority; }

    public int getFlags() {
        return flags;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The base has no intent and returns null unless a subclass overrides this.
     */
    public Intent getIntent() {
        return null;
    }

    public String getText() {
        return "";
    }

    public String getPackageId() {
        return packageId;
    }

    /**
     * The base carries no extra payload and returns null unless a subclass overrides this.
     */
    public byte[] getData() {
        return null;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    /**
     * The action's own icon is converted first. Only when that conversion returns null is
     * getDefaultIcon converted instead, so the result is null only if both conversions yield
     * nothing.
     */
    public byte[] getIconAsByteArray(Context context) {
        byte[] b = Util.getDrawableAsByteArray(getIcon());
        if(b == null) {
            b = Util.getDrawableAsByteArray(getDefaultIcon(context));
        }
        return b;
    }

    public abstract Drawable getDefaultIcon(Context context);
    public abstract String getDescription();
    /**
     * When verifyAction is false, ActionManager refuses to add the action, and a stored copy found
     * while listing is removed.
     */
    public abstract boolean verifyAction(Context context);
    /**
     * ActionManager.addAction calls isDuplicate on stored pending actions of the same category; a
     * match causes a replace instead of an insert.
     */
    public abstract boolean isDuplicate(Action action);

    public abstract void performAction(Context context);
    /**
     * ActionManager calls onRemove only after the store removal succeeds; onCleanup is called
     * through ActionManager.cleanupActions.
     */
    public abstract void onRemove();
    public abstract void onCleanup();
}
