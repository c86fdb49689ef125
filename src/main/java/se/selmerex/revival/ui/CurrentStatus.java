/*
 * Shows a status screen of three list sections: general client state, optional owner details and
 * past deployments. onCreate reads enrollment, running, online and domain values from the bound
 * service, along with push, Knox, device admin and profile facts, into rows of a
 * GeneralStatusInfoListAdapter. It then parses the stored deployment XML into DeploymentStatusInfo
 * rows and stacks the adapters in a SectionedListAdapter. A callback registered with the service
 * in onCreate and removed in onDestroy calls updateUIComponents on status, session and
 * registration events; that method finds rows by their numeric id and rewrites their value text in
 * place.
 */
package se.selmerex.revival.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalServiceCallbackHandler;
import se.selmerex.revival.RevivalStatus;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.owner.OwnerInfo;
import se.selmerex.revival.plugin.deployment.DeploymentPlugin;
import se.selmerex.util.SamsungKnox;
import se.selmerex.util.SectionedListAdapter;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class CurrentStatus extends AppCompatActivity {
    /**
     * Shown as the domain when the service is missing or gives no message, and when the client is
     * not online during an update.
     */
    private static final String NOT_AVAILABLE = "n/a";

    /**
     * Row ids let updateUIComponents find a row again with getGeneralStatusInfoById, so each id is
     * distinct. Only the enrolled, running, session and domain ids are looked up; the others just
     * tag rows.
     */
    private static final int GENERAL_ENROLLED_ID          = 1;
    private static final int GENERAL_ENROLLMENT_DATE_ID   = 2;
    private static final int GENERAL_RUNNING_ID           = 3;
    private static final int GENERAL_SESSION_ID           = 4;
    private static final int GENERAL_DOMAIN_ID            = 5;
    private static final int GENERAL_PUSHENABLED_ID       = 6;
    private static final int GENERAL_KNOXENABLED_ID       = 7;
    private static final int GENERAL_ADMINENABLED_ID      = 8;
    private static final int GENERAL_POLICYCOMPLIANT_ID   = 9;
    private static final int GENERAL_MANAGEDPROFILE       = 10;
    private static final int GENERAL_MANAGEDACCOUNT       = 11;

    /**
     * Ids for the owner rows continue the numbering of the general ones, though they live in a
     * separate adapter.
     */
    private static final int OWNER_COMPANY = 12;
    private static final int OWNER_REALNAME = 13;
    private static final int OWNER_EMAIL = 14;

    /**
     * Localized yes and no texts, loaded at the start of onCreate. YesNoFromBoolean returns null
     * until then, so every row built later relies on this order.
     */
    private String yesText;
    private String noText;

    /**
     * The owner adapter stays null when OwnerInfo has no content, and the owner section is then
     * never added.
     */
    private GeneralStatusInfoListAdapter generalStatusAdapter = null;
    private GeneralStatusInfoListAdapter ownerStatusAdapter = null;

    /**
     * Forwards only status, session and registration events to updateUIComponents and drops all
     * other notifications. The same wrapped callback object is passed to registerCallback and
     * unregisterCallback, so the pair matches.
     */
    private RevivalServiceCallbackHandler callbackHandler = new RevivalServiceCallbackHandler() {
        @Override
        public void onRevivalNotify(int notifyInfo, int status, String message) {
            switch (notifyInfo) {
                case Engine.EVENT_STATUS:
                case Engine.EVENT_SESSION:
                case Engine.EVENT_REGISTRATION:
                    updateUIComponents();
                    break;
                default:
                    break; // ignore
            }
        }
    };

    /**
     * TargetApi covers the getUserProfiles call, which runs only behind the isLollipopOrLater
     * check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Defaults used when the service instance is null or a remote call fails: every flag shows
        // as no and the domain as n/a.
        boolean enrolled = false;
        boolean running = false;
        boolean session = false;
        String domain = NOT_AVAILABLE;
        super.onCreate(savedInstanceState);
        yesText = ResourceLocator.getString(this, "yes");
        noText = ResourceLocator.getString(this, "no");

        OwnerInfo ownerInfo = OwnerInfo.get(this);

        setContentView(ResourceLocator.layout.get(this, "listviewgeneral"));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(ResourceLocator.getString(this, "status"));
        actionBar.setDisplayHomeAsUpEnabled(true);

        IRevivalService revivalService = ControlCenter.getRevivalServiceInstance();

        if (revivalService != null) {
            try {
                // read parameter before building listadapter. some info is empty so we don't add them
                enrolled = revivalService.isRegisteredWithServer();
                RevivalStatus revivalStatus = revivalService.getStatus();
                // Status is a bit set, and running and online are tested separately. For example,
                // a status holding only the online bit shows running as no and session as yes.
                running = (revivalStatus.getStatus() & RevivalStatus.REVIVAL_RUNNING) > 0;
                session = (revivalStatus.getStatus() & RevivalStatus.REVIVAL_ONLINE) > 0;
                // Here the domain is taken from the message whatever the online bit is, while
                // updateUIComponents reads it only while online.
                CharSequence domainCharSequence = revivalStatus.getMessage();
                if (domainCharSequence != null) {
                    domain = domainCharSequence.toString();
                }

                // Registered only when the service exists. If any earlier call in this block
                // throws, the catch skips registration and the screen gets no live updates.
                revivalService.registerCallback(callbackHandler.getRevivalServiceCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        generalStatusAdapter = new GeneralStatusInfoListAdapter(this);

        generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_ENROLLED_ID, ResourceLocator.getString(this, "enrolled"), YesNoFromBoolean(enrolled)));
        // The enrollment date row exists only when enrolled, so it may be absent from the adapter.
        // The date uses a medium date style and a short time style in the engine locale.
        if (enrolled) {
            String enrollmentDate = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, Engine.getLocale(this)).format(new Date(Engine.getRegistrationDate(this)));
            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_ENROLLMENT_DATE_ID, ResourceLocator.getString(this, "enrollment_date"), enrollmentDate));
        }
        generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_RUNNING_ID, ResourceLocator.getString(this, "running"), YesNoFromBoolean(running)));
        generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_SESSION_ID, ResourceLocator.getString(this, "session"), YesNoFromBoolean(session)));
        generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_DOMAIN_ID, ResourceLocator.getString(this, "domain"), domain));

        // Push counts as enabled when GcmManager returns a non-empty registration id;
        // TextUtils.isEmpty treats null and empty alike.
        generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_PUSHENABLED_ID, ResourceLocator.getString(this, "push_enabled"),
                YesNoFromBoolean(!TextUtils.isEmpty(GcmManager.getRegistrationId(this)))));

        if (Compability.isSamsungDevice()) {
            // The Knox label is a fixed string rather than a resource, and the value appends the
            // SDK version in brackets after the yes or no text.
            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_KNOXENABLED_ID, "Samsung Knox",
                    YesNoFromBoolean(Compability.isSamsungKnoxAvailable(this)) + " (v" + SamsungKnox.getSdkVersion() + ")"));
        }

        if (Compability.isDeviceAdminAvailable()) {

            DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(this);
            String deviceAdminString = YesNoFromBoolean(deviceAdmin.isRevivalDeviceAdmin());
            // Device owner is checked first, so a device owner gets (D) even if the profile owner
            // test would also pass. An admin that is neither gets no suffix.
            if (deviceAdmin.isRevivalDeviceOwner()) {
                deviceAdminString += " (D)"; // short for Device Owner
            } else if (deviceAdmin.isRevivalProfileOwner()) {
                deviceAdminString += " (P)"; // short for Profile Owner
            }
            boolean managedProfile = false;
            // More than one user profile counts as a managed profile; for example, a personal plus
            // a work profile gives two and shows yes. Before Lollipop the flag stays false.
            if (Compability.isLollipopOrLater()) {
                UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
                managedProfile = userManager.getUserProfiles().size() > 1;
            }

            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_ADMINENABLED_ID, ResourceLocator.getString(this, "device_administrator"), deviceAdminString));

            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_MANAGEDPROFILE, ResourceLocator.getString(this, "managed_profile"),
                    YesNoFromBoolean(managedProfile)));

            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_MANAGEDACCOUNT, ResourceLocator.getString(this, "managed_account"),
                    YesNoFromBoolean(AndroidEMM.get(this).isManagedAccountProvisioned())));

            // Compliance needs both the engine admin check and a sufficient active password. With
            // && the password check is skipped when the first test is false.
            generalStatusAdapter.add(new GeneralStatusInfo(GENERAL_POLICYCOMPLIANT_ID, ResourceLocator.getString(this, "security_compliant"),
                    YesNoFromBoolean(Engine.isRevivalDeviceAdmin(this) && deviceAdmin.isActivePasswordSufficient())));
        }

        // Each owner field gets a row only when it is neither null nor empty, so the section holds
        // at most three rows.
        if (ownerInfo.hasContent()) {
            ownerStatusAdapter = new GeneralStatusInfoListAdapter(this);
            if (!TextUtils.isEmpty(ownerInfo.company)) {
                ownerStatusAdapter.add(new GeneralStatusInfo(OWNER_COMPANY, ResourceLocator.getString(this, "company"), ownerInfo.company));
            }
            if (!TextUtils.isEmpty(ownerInfo.realName)) {
                ownerStatusAdapter.add(new GeneralStatusInfo(OWNER_REALNAME, ResourceLocator.getString(this, "name"), ownerInfo.realName));
            }
            if (!TextUtils.isEmpty(ownerInfo.email)) {
                ownerStatusAdapter.add(new GeneralStatusInfo(OWNER_EMAIL, ResourceLocator.getString(this, "email"), ownerInfo.email));
            }
        }

        // The deployment section is filled synchronously from XML before the main adapter is
        // built. It is added even when the parse yields no rows.
        DeploymentStatusInfoListAdapter deploymentStatusAdapter = new DeploymentStatusInfoListAdapter(this);
        readDeploymentStatusInfo(deploymentStatusAdapter);

        // Sections appear in the order added: general, then owner when present, then deployments.
        SectionedListAdapter mainAdapter = new SectionedListAdapter(this);
        mainAdapter.addSection(ResourceLocator.getString(this, "general"), generalStatusAdapter);
        if (ownerInfo.hasContent()) {
            mainAdapter.addSection(ResourceLocator.getString(this, "owner"), ownerStatusAdapter);
        }
        mainAdapter.addSection(ResourceLocator.getString(this, "deployments"), deploymentStatusAdapter);

        ListView listView = (ListView) findViewById(ResourceLocator.id.get(this, "listviewgeneral"));

        listView.setAdapter(mainAdapter);
        // make the selection highlight transparent
        listView.setSelector(android.R.color.transparent);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed from the service instance current at destroy time; if that
        // instance is null by then, nothing is unregistered.
        IRevivalService revivalService = ControlCenter.getRevivalServiceInstance();
        if (revivalService != null) {
            try {
                revivalService.unregisterCallback(callbackHandler.getRevivalServiceCallback());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }


    /**
     * Rewrites the enrolled, running, session and domain rows from a fresh service status. Each
     * row is looked up by id and skipped when absent. setValue stores the text and writes it
     * straight into the bound TextView without notifying the adapter. A RemoteException leaves the
     * rows with the values written so far.
     */
    private void updateUIComponents() {
        IRevivalService revivalService = ControlCenter.getRevivalServiceInstance();
        if (revivalService != null) {
            try {

                String domain = NOT_AVAILABLE;

                RevivalStatus revivalStatus = revivalService.getStatus();
                int status = revivalStatus.getStatus();

                boolean set;

                GeneralStatusInfo generalStatusInfo = generalStatusAdapter.getGeneralStatusInfoById(GENERAL_ENROLLED_ID);
                if (generalStatusInfo != null) {
                    generalStatusInfo.setValue(YesNoFromBoolean(revivalService.isRegisteredWithServer()));
                }

                set = ((status & RevivalStatus.REVIVAL_RUNNING) > 0);
                generalStatusInfo = generalStatusAdapter.getGeneralStatusInfoById(GENERAL_RUNNING_ID);
                if (generalStatusInfo != null) {
                    generalStatusInfo.setValue(YesNoFromBoolean(set));
                }

                // Unlike onCreate, the domain is read only while the online bit is set, so going
                // offline turns the domain row back to n/a.
                set = ((status & RevivalStatus.REVIVAL_ONLINE) > 0);
                if (set) {
                    // get domain and update node if online
                    CharSequence domainCharSequence = revivalStatus.getMessage();
                    if (domainCharSequence != null) {
                        domain = domainCharSequence.toString();
                    }
                }

                generalStatusInfo = generalStatusAdapter.getGeneralStatusInfoById(GENERAL_SESSION_ID);
                if (generalStatusInfo != null) {
                    generalStatusInfo.setValue(YesNoFromBoolean(set));
                }

                generalStatusInfo = generalStatusAdapter.getGeneralStatusInfoById(GENERAL_DOMAIN_ID);
                if (generalStatusInfo != null) {
                    generalStatusInfo.setValue(domain);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the adapter with one DeploymentStatusInfo per non-empty deployment element of the XML
     * from DeploymentPlugin. Each row takes the deployment name as title and the package names
     * joined by commas as description. Its errors are the messages of packages whose status code
     * is error in any case, and its time is the converted deploymenttime. Any exception, such as a
     * deploymenttime that Long.parseLong rejects, ends the whole parse, and rows added before it
     * stay in the adapter.
     */
    private void readDeploymentStatusInfo(DeploymentStatusInfoListAdapter deploymentStatusAdapter) {

        try {
            InputStream inputStreamDeployment = DeploymentPlugin.loadDeploymentXml(this);
            Document doc = Xml.domDocumentFromInputStream(inputStreamDeployment);
            doc.normalize();

            Element receipt = doc.getDocumentElement();

            NodeList deploymentList = receipt.getElementsByTagName("deployment");

            int count = deploymentList.getLength();

            if (count > 0) {
                for (int p = 0; p < count; p++) { // for every deployment
                    Node nNode = deploymentList.item(p);

                    if (nNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    // Elements with no child nodes are skipped, so they add no row.
                    if (!nNode.hasChildNodes()) {  // if empty also wrong
                        continue;
                    }

                    Element eElement = (Element) nNode;
                    Element tempElement;

                    String value = "";
                    String title = "";
                    String description = "";
                    String errors = "";
                    // Zero marks a missing time, and the adapter then shows an empty date.
                    long deploymenttime = 0;

                    tempElement = Xml.findFirstElementByName("name", eElement);
                    if (tempElement != null) {
                        title = Xml.getElementTextValue(tempElement);
                    }

                    tempElement = Xml.findFirstElementByName("deploymenttime", eElement);
                    if (tempElement != null) {
                        value = Xml.getElementTextValue(tempElement);
                        if (!TextUtils.isEmpty(value)) {
                            deploymenttime = Util.windowsFileTimeToUnixTime(Long.parseLong(value));
                        }
                    }

                    // getElementsByTagName searches all descendants, so package elements nested at
                    // any depth are included.
                    NodeList packageList = eElement.getElementsByTagName("package");
                    int packages = packageList.getLength();

                    if (packages > 0) {
                        for (int r = 0; r < packages; r++) { // for every package (with errors)

                            Node packageNode = packageList.item(r);

                            if (packageNode.getNodeType() != Node.ELEMENT_NODE) {
                                continue;
                            }

                            if (!packageNode.hasChildNodes()) {  // if empty also wrong
                                continue;
                            }

                            // Reassigning eElement to the package does not disturb the loop,
                            // because the deployment's name, time and package list were already
                            // read from it.
                            eElement = (Element) packageNode;

                            tempElement = Xml.findFirstElementByName("name", eElement);
                            if (tempElement != null) {
                                value = Xml.getElementTextValue(tempElement);
                                if (!TextUtils.isEmpty(value)) {
                                    // The first name found starts the list and later names are
                                    // appended after a comma; for example, packages A, B and C
                                    // give "A, B, C".
                                    if (r == 0 && description.length() == 0) {
                                        description = value;
                                    } else {
                                        description += ", " + value;
                                    }
                                }
                            }

                            // A package counts as failed only when its status code reads error in
                            // any case. Its status message is then added to errors in the same
                            // comma-joined way, and packages without an error add nothing.
                            Element statusElement = Xml.findFirstElementByName("status", eElement);
                            if (statusElement != null) {
                                tempElement = Xml.findFirstElementByName("code", statusElement);
                                if (tempElement != null && Xml.getElementTextValue(tempElement).equalsIgnoreCase("error")) {
                                    tempElement = Xml.findFirstElementByName("message", statusElement);
                                    if (tempElement != null) {
                                        value = Xml.getElementTextValue(tempElement);
                                        if (!TextUtils.isEmpty(value)) {
                                            if (r == 0 && errors.length() == 0) {
                                                errors = value;
                                            } else {
                                                errors += ", " + value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    deploymentStatusAdapter.add(new DeploymentStatusInfo(title, description, errors, deploymenttime));

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class GeneralStatusInfoListAdapter extends ArrayAdapter<GeneralStatusInfo> {
        private Activity context;
        private int currentStatusGeneralRowId;

        GeneralStatusInfoListAdapter(Activity context) {
            super(context, ResourceLocator.layout.get(context, "currentstatusgeneralrow"));
            this.context = context;
            currentStatusGeneralRowId = ResourceLocator.layout.get(this.context, "currentstatusgeneralrow");
        }

        /**
         * Scans the adapter's items in order and returns null when no row with that id was added.
         * For example, GENERAL_ADMINENABLED_ID is missing on a device without device admin
         * support.
         */
        GeneralStatusInfo getGeneralStatusInfoById(int id) {
            for (int position = 0; position < getCount(); position++) {
                GeneralStatusInfo generalStatusInfoItem = getItem(position);
                if (generalStatusInfoItem != null && generalStatusInfoItem.getId() == id) {
                    return generalStatusInfoItem;
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GeneralStatusInfo status = getItem(position);
            View rowView = convertView;

            // A recycled convertView is reused as is; otherwise a new row is inflated without a
            // parent.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(currentStatusGeneralRowId, null, false);
            }

            // Binding writes both stored texts into the row and makes this item remember the row,
            // so later setValue calls reach the visible TextView.
            status.setView(rowView);

            return rowView;
        }
    }

    /**
     * One name and value row of the general or owner section. Until setView is called, setName and
     * setValue only store text. After that they also write it into the labelName and labelValue
     * TextViews of the bound row.
     */
    private class GeneralStatusInfo {
        private View view = null;
        private int id;
        private String name;
        private String value;
        private int labelName;
        private int labelValue;

        GeneralStatusInfo(int id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
            // View ids are resolved by name for each instance rather than once per adapter.
            labelName = ResourceLocator.id.get(CurrentStatus.this, "labelName");
            labelValue = ResourceLocator.id.get(CurrentStatus.this, "labelValue");
        }

        public int getId() {
            return this.id;
        }

        public void setView(View view) {
            this.view = view;
            setName(this.name);
            setValue(this.value);
        }

        public void setName(String name) {
            this.name = name;
            set(labelName, name);
        }

        public void setValue(String value) {
            this.value = value;
            set(labelValue, value);
        }

        /**
         * Does nothing when no view is bound or the row lacks the given TextView.
         */
        private void set(int resourceId, String s) {
            if (view != null) {
                TextView textView = (TextView) view.findViewById(resourceId);
                if (textView != null) {
                    textView.setText(s);
                }
            }
        }
    }

    /**
     * Holds the data for one deployment row, with fields set only in the constructor. An empty
     * error string means no failed package, and a timestamp of 0 means no time was given.
     */
    private class DeploymentStatusInfo {
        private String title;
        private String description;
        private String error;
        private long timestamp;

        DeploymentStatusInfo(String title, String description, String error, long timestamp) {
            this.title = title;
            this.description = description;
            this.error = error;
            this.timestamp = timestamp;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        public String getError() {
            return this.error;
        }

        public long getTimestamp() {
            return this.timestamp;
        }
    }

    private class DeploymentStatusInfoListAdapter extends ArrayAdapter<DeploymentStatusInfo> {
        private Activity context;
        private int deploymentRowId;

        private int titleId;
        private int descriptionId;
        private int errorId;
        private int timestampId;

        /**
         * Layout and view ids are resolved once here and reused for every row.
         */
        DeploymentStatusInfoListAdapter(Activity context) {
            super(context, ResourceLocator.layout.get(context, "currentstatusdeploymentrow"));
            this.context = context;
            deploymentRowId = ResourceLocator.layout.get(this.context, "currentstatusdeploymentrow");
            titleId = ResourceLocator.id.get(this.context, "title");
            descriptionId = ResourceLocator.id.get(this.context, "description");
            errorId = ResourceLocator.id.get(this.context, "error");
            timestampId = ResourceLocator.id.get(this.context, "timestamp");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeploymentStatusInfo status = getItem(position);
            View rowView = convertView;

            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(deploymentRowId, null, false);
            }

            ((TextView) rowView.findViewById(titleId)).setText(status.getTitle());
            ((TextView) rowView.findViewById(descriptionId)).setText(status.getDescription());

            String error = status.getError();
            TextView errorView = (TextView) rowView.findViewById(errorId);
            // The error line is hidden when there is no error text. Setting it back to visible
            // matters because a recycled row may have had it hidden.
            if (!TextUtils.isEmpty(error)) {
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }

            long deploymentTime = status.getTimestamp();
            String date = "";
            // Only positive times are formatted, with medium date and time styles in the engine
            // locale. A time of 0 leaves the date text empty.
            if (deploymentTime > 0) {

                date = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM, Engine.getLocale(CurrentStatus.this)).format(new Date(deploymentTime));
            }

            ((TextView) rowView.findViewById(timestampId)).setText(date);

            return rowView;
        }
    }

    /**
     * Maps a flag to the localized yes or no text loaded in onCreate.
     */
    private String YesNoFromBoolean(boolean b) {
        return b ? this.yesText : this.noText;
    }

}
