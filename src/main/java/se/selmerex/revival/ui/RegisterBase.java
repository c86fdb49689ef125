package se.selmerex.revival.ui;

import androidx.appcompat.app.AppCompatActivity;

import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.enroll.EnrollmentInfo;

/**
 * What the enrollment form and the enrollment progress screen share: the enrollment extras and the service.
 */
public abstract class RegisterBase extends AppCompatActivity {
    protected EnrollmentInfo enrollmentInfo = null;
    protected boolean allowCancel = true;
    protected boolean allowChangeMethod = true;
    protected IRevivalService revivalService = null;
}
