package se.selmerex.revival;

parcelable RevivalStatus;
