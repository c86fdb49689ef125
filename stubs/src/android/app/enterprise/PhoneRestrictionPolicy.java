// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: SMS and MMS
// restrictions, kept in memory.
package android.app.enterprise;

public class PhoneRestrictionPolicy extends Flags {
    public boolean isIncomingSmsAllowed() { return is("incomingSms"); }
    public boolean allowIncomingSms(boolean allow) { return put("incomingSms", allow); }
    public boolean allowOutgoingSms(boolean allow) { return put("outgoingSms", allow); }
    public boolean allowIncomingMms(boolean allow) { return put("incomingMms", allow); }
    public boolean allowOutgoingMms(boolean allow) { return put("outgoingMms", allow); }
}
