// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: an Exchange account.
package android.app.enterprise;

public class Account {
    public int mId;
    public String mDisplayName, mEmailAddress, mServerAddress, mEasUser;
}
