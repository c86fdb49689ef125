/*
 * Turns numeric result codes into user-facing text by looking up named string resources through
 * ResourceLocator. The nested Rest and Enroll classes handle their own codes and hand shared
 * success or failure codes to the top-level translate. Every translate returns the passed-in
 * message unchanged for a code it does not recognise. Codes overlap between the three scopes, so
 * the same number can mean different things depending on which translate is called.
 */
package se.selmerex.revival;

import android.content.Context;

public class SystemError {
    public static final int NO_ERROR = 1;
    public static final int BACK_OFF = -24;
    public static final int GENERAL_ERROR = -1;

    public static class Rest {
        /**
         * Success here is 0, not the top-level NO_ERROR of 1; translate converts it to the outer
         * code before delegating.
         */
        public static final int NO_ERROR = 0;
        /**
         * Shares the value -1 with SystemError.GENERAL_ERROR, so in Rest.translate a code of -1
         * always gets the keyword text and never the generic failure text.
         */
        public static final int KEYWORD_NOT_FOUND = -1;
        public static final int KEYWORD_NOT_SPECIFIED = -2;

        private Rest() {}

        /**
         * Only codes 0, -1 and -2 are rewritten; any other code returns message as given.
         */
        public static String translate(Context context, int code, String message) {
            switch (code) {
                case NO_ERROR:
                    message = SystemError.translate(context, SystemError.NO_ERROR, message);
                    break;
                case KEYWORD_NOT_FOUND:
                    message = ResourceLocator.getString(context, "keyword_not_found");
                    break;
                case KEYWORD_NOT_SPECIFIED:
                    message = ResourceLocator.getString(context, "keyword_not_specified");
                    break;
                default:
                    break;
                
            }
            return message;
        }
    }

    public static class Enroll {
        public static final int ILLEGAL_OPERATION = -4;
        public static final int NOT_SUPPORTED = -7;
        public static final int INVALID_MESSAGE = -201;
        public static final int MISSING_MANDATORY_DATA = -402;
        public static final int ILLEGAL_ACCESS = -302;
        public static final int AUTH_FAILED = -103;
        public static final int USER_ACCOUNT_LOCKED = -907;

        public static final int DOMAIN_NOT_FOUND = -1006;
        public static final int DOMAIN_LOADING = -1007;
        public static final int DOMAIN_ERROR = -1008;

        private Enroll() {}

        public static String translate(Context context, int code, String message) {
            switch (code) {
                // NO_ERROR here resolves to the outer constant 1, since Enroll declares none; both
                // 1 and -1 are passed through with their own code.
                case NO_ERROR:
                case GENERAL_ERROR:
                    message = SystemError.translate(context, code, message);
                    break;
                case ILLEGAL_OPERATION:
                    message = ResourceLocator.getString(context, "enroll_illegal_operation");
                    break;
                case NOT_SUPPORTED:
                    message = ResourceLocator.getString(context, "enroll_not_supported");
                    break;
                case INVALID_MESSAGE:
                // Malformed or incomplete requests get the generic failure text rather than a
                // specific one.
                case MISSING_MANDATORY_DATA:
                    message = SystemError.translate(context, GENERAL_ERROR, message);
                    break;
                case ILLEGAL_ACCESS:
                // Access and authentication failures show the same text.
                case AUTH_FAILED:
                    message = ResourceLocator.getString(context, "enroll_auth_failed");
                    break;
                case USER_ACCOUNT_LOCKED:
                    message = ResourceLocator.getString(context, "enroll_account_locked");
                    break;
                case DOMAIN_NOT_FOUND:
                    message = ResourceLocator.getString(context, "enroll_domain_not_found");
                    break;
                case DOMAIN_LOADING:
                    message = ResourceLocator.getString(context, "enroll_domain_loading");
                    break;
                case DOMAIN_ERROR:
                    message = ResourceLocator.getString(context, "enroll_domain_error");
                    break;
                default:
                    break;

            }
            return message;
        }
    }

    private SystemError() {}

    /**
     * Returns a resource string for success (1) or general error (-1). BACK_OFF (-24) and any
     * other code return userPresentableText unchanged; for example, translate(ctx, -24, "retry")
     * yields "retry".
     */
    public static String translate(Context context, int code, String userPresentableText) {
        switch (code) {
            case NO_ERROR:
                userPresentableText = ResourceLocator.getString(context, "operation_succeeded");
                break;
            case BACK_OFF:
                break;
            case GENERAL_ERROR:
                userPresentableText = ResourceLocator.getString(context, "operation_failed");
                break;
            default:
                break;

        }
        return userPresentableText;
    }
}
