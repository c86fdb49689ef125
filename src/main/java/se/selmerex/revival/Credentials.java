/*
 * Carries three strings between components as a Parcelable. writeToParcel writes userName,
 * password and domain, and the private Parcel constructor reads them back in that same order, so
 * reordering either side mixes up the fields. The fields start as empty strings, but the public
 * constructor and setters store whatever they are given, null included.
 */
package se.selmerex.revival;

import android.os.Parcel;
import android.os.Parcelable;

// User name, password (or PIN) and domain used to enroll with the server
public class Credentials implements Parcelable {
  private String userName = "";
  private String password = "";
  private String domain = "";

  public Credentials() { }

  public Credentials(String userName,String password,String domain) {
    this.userName = userName;
    this.password = password;
    this.domain = domain;
    return;
  }

  private Credentials(Parcel in) {
    this(in.readString(),in.readString(),in.readString());
  }

  // Accessors
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  // Parcelable methods
  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out,int flags) {
    out.writeString(userName);
    out.writeString(password);
    out.writeString(domain);
    return;
  }

  /**
   * Android's unparceling looks up this static field by name; it must stay public static final.
   */
  public static final Creator<Credentials> CREATOR = new Creator<Credentials>() {
    @Override
    public Credentials createFromParcel(Parcel in) {
      return new Credentials(in);
    }

    @Override
    public Credentials[] newArray(int size) {
      return new Credentials[size];
    }
  };
}
