package se.selmerex.revival.enroll;

parcelable EnrollmentInfo;
