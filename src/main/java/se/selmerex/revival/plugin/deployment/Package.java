/*
 * A package deploy source. It requests its contents with "GetPackage", builds ordered package
 * steps from the reply, and prepares and deploys those steps in sequence. After onPrepareResponse,
 * postPrepare prepares the first step. Later steps come from the plugin's prepareNext through
 * nextPackageStep, which shares the same iterator. When no step is left, postPrepare posts an
 * internal "PrepareNext" carrying the package itself. Error queries combine the package's own
 * error with the first failing step's error.
 */
package se.selmerex.revival.plugin.deployment;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class Package extends DeploySource {
    private ArrayList<PackageStep> packageSteps = null;
    /**
     * Created only after a successful parse. Shared by postPrepare and nextPackageStep so that
     * each step is handed out once, in sorted order.
     */
    private Iterator<PackageStep> iterator = null;
    /**
     * Holds items shared by this package's steps. It is emptied in postDeploy after every step has
     * finished.
     */
    private PackageCache packageCache = null;

    public Package() {
        super(DeploySource.DEPLOY_SOURCE_PACKAGE);
        packageSteps = new ArrayList<PackageStep>();
        packageCache = new PackageCache();
    }

    /**
     * Returns null before onPrepareResponse creates the iterator, and once every step has been
     * handed out.
     */
    public PackageStep nextPackageStep() {
        return (iterator != null && iterator.hasNext()) ? iterator.next() : null;
    }

    /**
     * @return the packageSteps
     */
    public ArrayList<PackageStep> getPackageSteps() {
        return packageSteps;
    }

    public void addPackageStep(final PackageStep packageStep) {
        if(packageStep != null) {
            // Sets the step's back-reference to this package before storing it. A null step is
            // ignored.
            packageStep.setPackage(this);
            packageSteps.add(packageStep);
        }
    }

    public PackageStep findPackageStepById(final String id) {
        PackageStep result = null;

        for(PackageStep ps : packageSteps) {
            // id must not be null, since equals is called on it. The same holds for replyToId
            // below.
            if(id.equals(ps.id)) {
                result = ps;
                break;
            }
        }

        return result;
    }

    public PackageStep findPackageStepByReplyToId(final UUID replyToId) {
        PackageStep result = null;

        for(PackageStep ps : packageSteps) {
            if(replyToId.equals(ps.replyToId)) {
                result = ps;
                break;
            }
        }

        return result;
    }

    public PackageCache getCache() {
        return packageCache;
    }

    @Override
    public int getError() {
        // The package's own error takes precedence. Otherwise the first nonzero step error in list
        // order is returned, or 0.
        int error = super.getError();

        if(error == 0) {
            for(PackageStep ps : packageSteps) {
                error = ps.getError();

                if(error != 0) {
                    break;
                }
            }
        }
        return error;
    }

    @Override
    public String getErrorDescription() {
        String description = null;

        // Returns null when there is no error. The package's own description is preferred, for
        // example an empty own description with step 2 failing gives step 2's description.
        if(getError() != 0) {
            description = super.getErrorDescription();

            if(TextUtils.isEmpty(description)) {
                for(PackageStep ps : packageSteps) {
                    if(ps.getError() != 0) {
                        description = ps.getErrorDescription();
                        break;
                    }
                }
            }
        }

        return description;
    }

    @Override
    public void prepare() {
        if(deployment != null) {
            final IRevivalOutQueue outQueue = deployment.getOutQueue();

            if(outQueue != null) {
                final IRevivalMessage message = outQueue.createMessage();
                message.setVerb("GetPackage");
                message.setDestination(deployment.deploymentSource);
                message.setWantReply(true);
                // For example, id "P1" sends <package id="P1"/>. The request's message id is
                // recorded so the plugin can find this source by reply id if the reply can't be
                // matched by source id.
                String payload = "<package id=\"" + id + "\"/>";
                message.setPayload(payload, -1, 0);
                setReplyToId(message.getMessageId());
                outQueue.putMessage(message);
            }
        }
    }

    @Override
    public void postPrepare() {
        // No step left, or none parsed because the iterator is still null after an error, so the
        // package reports itself as prepared through an internal object message (format 3).
        if(iterator == null || !iterator.hasNext()) {
            final IRevivalOutQueue outQueue = deployment.getOutQueue();

            if(outQueue != null) {
                final IRevivalMessage message = outQueue.createMessage();
                message.setVerb("PrepareNext");
                message.setDestination(message.getSource());
                message.setInternalMessage(true);
                message.setWantReply(false);
                message.setPayload(this, 0, 3);
                outQueue.putMessage(message);
            }
        } else {
            // Consumes the next step from the shared iterator and starts its preparation.
            iterator.next().prepare();
        }
    }

    @Override
    public void deploy() {
        // Steps run in sorted order. The loop stops after the first failing step unless that
        // step's error action is ignore. The package is marked deployed either way, and getError
        // reports any failure.
        for(PackageStep ps : packageSteps) {
            ps.deploy();

            if(ps.getError() != 0 && ps.getErrorAction() != DeploySource.DEPLOY_ERROR_ACTION_IGNORE) {
                break;
            }
        }

        setDeployed();
    }

    @Override
    public void postDeploy() {
        for(PackageStep ps : packageSteps) {
            ps.postDeploy();
        }

        packageCache.removeAll();
    }

    /**
     * Fills in the package contents from its XML representation.
     * @param root The XML contents from the message
     */
    @Override
    @SuppressLint("SdCardPath")
    public void onPrepareResponse(final Element root) {
        if(root != null) {
            setErrorAction(deployErrorActionFromString(root.getAttribute("onerror")));
            final NodeList childNodes = root.getElementsByTagName("packagestep");
            final int count = childNodes.getLength();

            // A package with no steps fails with -1. The iterator stays null, so postPrepare
            // reports the package at once.
            if(count == 0) {
                setPrepared(-1, "No package steps found in package");
            } else {
                for(int i = 0; i < count; i++) {
                    Node node = childNodes.item(i);

                    if(node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        final PackageStep packageStep = PackageStep.createInstance(deployment.getContext());
                        String temp = elem.getAttribute("order");

                        if(!TextUtils.isEmpty(temp)) {
                            // A missing order keeps the step's default. A non-numeric value makes
                            // Integer.parseInt throw NumberFormatException.
                            packageStep.order = Integer.parseInt(temp);
                        }

                        temp = elem.getAttribute("onerror");

                        if(!TextUtils.isEmpty(temp)) {
                            packageStep.errorAction = deployErrorActionFromString(temp);
                        } else {
                            // Steps without an onerror attribute abort the source when they fail.
                            packageStep.errorAction = DeploySource.DEPLOY_ERROR_ACTION_ABORT_SOURCE;
                        }

                        temp = Xml.stringFromChildElement("action", elem);

                        // Elements without an action are skipped and never added as steps.
                        if(!TextUtils.isEmpty(temp)) {
                            packageStep.action = temp.toLowerCase();
                            packageStep.remotePath = Xml.stringFromChildElement("remotefilepath", elem);
                            temp = Xml.stringFromChildElement("localfilepath", elem);

                            // Path examples: local "/sdcard/app.apk" becomes "<external>/app.apk".
                            // With no usable local path, remote "a/b/app.apk" becomes
                            // "<external>/app.apk". A local path "dir/x" without /sdcard and with
                            // no remote path becomes "<external>/dir/x".
                            if(!TextUtils.isEmpty(temp) && temp.contains("/sdcard")) {
                                temp = temp.replace("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                            } else if(!TextUtils.isEmpty(packageStep.remotePath)) {
                                final String[] tokens = Util.getTokens(packageStep.remotePath, "/");
                                final String fileName = tokens[tokens.length - 1];
                                temp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
                            } else if(!TextUtils.isEmpty(temp)) {
                                temp = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + temp;
                            }

                            // Any resolved path outside external storage discards every step
                            // parsed so far and fails the whole package. The iterator is then left
                            // null.
                            if(!TextUtils.isEmpty(temp) && !isInsideExternalStorage(temp)) {
                                packageSteps.clear();
                                setPrepared(-1, "Invalid local file path in package step");
                                return;
                            }

                            packageStep.localPath = temp;
                            packageStep.addParametersFromXmlNode(elem);
                            addPackageStep(packageStep);
                        }
                    }
                }

                sortPackageSteps();
                // The iterator is created only after sorting, so steps are prepared in their order
                // values.
                iterator = packageSteps.iterator();
            }
        }
    }

    private static boolean isInsideExternalStorage(final String path) {
        try {
            final String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            final String target = new File(path).getCanonicalPath();
            // Canonical paths resolve "..", so "<external>/../data" lands outside and is rejected.
            // The trailing separator stops a sibling such as "/storage/emulated0x" from matching
            // "/storage/emulated0". An IOException counts as outside.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch(IOException e) {
            return false;
        }
    }

    private void sortPackageSteps() {
        Collections.sort(packageSteps, new Comparator<PackageStep>() {
            @Override
            public int compare(PackageStep object1, PackageStep object2) {
                // Sorts ascending by order. Collections.sort is stable, so steps with equal order
                // keep their XML order.
                return object1.getOrder() > object2.getOrder() ? 1 : (object1.getOrder() < object2.getOrder() ? -1 : 0);
            }
        });
    }
}
