/*
 * Receives deployment messages, routes each by its lower-cased verb, and keeps the list of
 * deployments that are in progress. A "deploy" message creates a Deployment, replies Ok and starts
 * preparing the deployment's first source. Replies to "getpackage" and "getpolicy" are matched to
 * their DeploySource, which parses the reply and then calls postPrepare. Each finished preparation
 * posts an internal "PrepareNext" message, and prepareNext handles it by walking package steps,
 * then deploy sources, then the whole deployment. start must run before any message arrives,
 * because it creates the deployments list that every handler reads.
 */
package se.selmerex.revival.plugin.deployment;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Element;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RemoteFileCopyResult;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalPlugin;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager;
import se.selmerex.revival.work.WorkManager;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class DeploymentPlugin extends RevivalPlugin {
    public static final String REVIVAL_DEPLOYMENT_FILENAME = "revival.deployment.xml";
    /**
     * Deployments in progress. Created by start and nulled by stop. prepareDeployment adds entries
     * and prepareNext removes them, and the list emptying is what ends the "deployment" work and
     * the foreground state.
     */
    private ArrayList<Deployment> deployments = null;

    public DeploymentPlugin() {}

    @Override
    public String getDescription() {return ResourceLocator.getString("deployment_description");}

    @Override
    public String getFriendlyName() {return "Deployment";}

    @Override
    public String getFriendlyNameLocalized() {return ResourceLocator.getString("deployment");}

    @Override
    public String getId() {return "3F211D53-71FA-42D6-AEAF-63D19A140C03";}

    @Override
    public String getVersion() {return "5.6.1";}

    @Override
    public boolean start() {
        // Gives the shared PlatformPackageManager the plugin host before any install, uninstall or
        // notify message can be routed to it.
        deployments = new ArrayList<Deployment>();
        PlatformPackageManager.getInstance().setPluginHost(getPluginHost());
        return true;
    }

    @Override
    public boolean stop() {
        // Work is ended here only if deployments were still running. When the list empties
        // normally, prepareNext has already ended the work.
        if(deployments != null) {
            if(deployments.size() > 0) {
                WorkManager.getInstance().endWork("deployment");
            }
            deployments.clear();
            deployments = null;
        }
        return true;
    }

    @Override
    public void onRevivalMessage(final IRevivalMessage message) {
        // Lower-casing makes the verbs case-insensitive, so the "PrepareNext" message that
        // Package.postPrepare posts reaches the "preparenext" branch.
        final String verb = message.getVerb().toLowerCase();

        if(verb.equals("deploy")) {
            prepareDeployment(message);
        } else if(verb.equals("preparenext")) {
            prepareNext(message);
        } else if(verb.equals("getpackage")) {
            prepareDeploySource(message, DeploySource.DEPLOY_SOURCE_PACKAGE);
        } else if(verb.equals("getpolicy")) {
            prepareDeploySource(message, DeploySource.DEPLOY_SOURCE_POLICY);
        } else if(verb.equals("downloadfile")) {
            processDownloadedFile(message);
        } else if(verb.equals("installpackage") || verb.equals("uninstallpackage") || verb.equals("notifypackage")) {
            try {
                PlatformPackageManager.getInstance().processMessage(message);
            } catch(RevivalException e) {
                // A failure from the package manager is answered to the original sender with the
                // same verb and correlated message id, and with no deployment id.
                final IRevivalMessage reply = getPluginHost().getOutQueue().createMessage();
                reply.setVerb(message.getVerb());
                reply.setDestination(message.getSource());
                reply.setReplyFromMessageId(message.getMessageId());
                postDeployErrorToSender(reply, e.getErrorCode(), e.getMessage(), null);
            }
        } else if(verb.equals("engineready")) {
            PlatformPackageManager.getInstance().announceSession();
        }
    }

    /**
     * Asks the user for attention through status bar. By calling setNotification
     */
    public void showDeployMessage(final String message) {
        // The notification title is the application name followed by the localized word for
        // deployment.
        UserInteract.setNotification(getPluginHost().getContext(), RevivalApplication.getName() + " " + ResourceLocator.getString("deployment"), message);
    }

    /**
     * Opens the deployment data file, or an empty deployment document if it doesn't exist
     */
    public static InputStream loadDeploymentXml(final Context context) throws RevivalException {
        // Only a missing file is caught. In that case an in-memory document with an empty
        // deployments element is returned, so callers can still parse a revival root.
        InputStream is = null;

        try {
            is = context.openFileInput(REVIVAL_DEPLOYMENT_FILENAME);
        } catch(FileNotFoundException e) {}

        if(is == null) {
            final byte[] baData = "<revival><deployments/></revival>".getBytes();

            try {
                is = new ByteArrayInputStream(baData);
            } catch(Exception e) {
                throw new RevivalException(e);
            }
        }

        return is;
    }

    /**
     * Saves the deployment XML file.
     * @throws RevivalException
     */
    static void saveDeploymentXml(final Context context, final InputStream is) throws RevivalException {
        try {
            // Copies the stream in 8 KB chunks. MODE_PRIVATE replaces the earlier file contents,
            // and both streams are closed on success, so the caller must not reuse is. Any failure
            // is rethrown as a RevivalException.
            byte[] bytes = new byte[8192];
            final FileOutputStream fos = context.openFileOutput(REVIVAL_DEPLOYMENT_FILENAME, Context.MODE_PRIVATE);
            int read;

            while((read = is.read(bytes)) != -1) {
                fos.write(bytes, 0, read);
            }

            fos.close();
            is.close();
        } catch(Exception e) {
            throw new RevivalException(e);
        }
    }

    private void prepareDeployment(final IRevivalMessage message) {
        final IRevivalOutQueue outQueue = getPluginHost().getOutQueue();
        // The reply is built up front so that the success path and the error path both answer the
        // sender with the original verb and message id.
        final IRevivalMessage reply = outQueue.createMessage();
        reply.setVerb(message.getVerb());
        reply.setDestination(message.getSource());
        reply.setReplyFromMessageId(message.getMessageId());
        Deployment deployment = new Deployment(this);

        try {
            // If parsing throws while deployment.id is still null, the error reply carries no
            // deployment element, because postDeployErrorToSender skips a null id.
            deployment.parseMessage(message);

            // A second deploy with an id that is already running is rejected with code -1. The
            // error reply still names that id.
            for(Deployment d : deployments) {
                if(d.id.equals(deployment.id)) {
                    throw new RevivalException("A deployment with the the same id is already in progress", -1);
                }
            }

            // The foreground state and the work are begun before the deployment joins the list.
            // prepareNext reverses both once the list is empty again.
            RevivalService.startForeground(getPluginHost().getContext(), String.format(ResourceLocator.getString("foreground_deploying"), RevivalApplication.getName(), deployment.name));
            WorkManager.getInstance().beginWork("deployment");
            deployments.add(deployment);
            // Result code 1 with "Ok" plus the id element, for example the result XML followed by
            // <deployment id="D1"/>.
            String payload = Util.buildXmlFromResult(1, "Ok") + appendDeploymentIdToXml(deployment.id);
            reply.setPayload(payload, -1, 0);
            outQueue.putMessage(reply);
            // deploySources must hold at least one entry here. The first source is reported with
            // no next source, so it shows Processing unless it is already deployed or has failed.
            reportDeploymentStatus(deployment, deployment.deploySources.get(0));
            // Starts the asynchronous chain. Each prepared item later comes back through
            // prepareNext.
            deployment.prepare();
        } catch(RevivalException e) {
            postDeployErrorToSender(reply, e.getErrorCode(), e.getMessage(), deployment.id);
        }
    }

    private void prepareNext(final IRevivalMessage message) {
        // Only internal messages whose payload is an object (format 3) are handled. Any other
        // PrepareNext is ignored.
        if(message.getInternalMessage() && message.getPayloadFormat() == 3) {
            DeployBase deployBase = (DeployBase) message.getPayload();

            if(deployBase != null) {
                // The item is marked prepared before the type-specific step, whatever that type
                // is.
                deployBase.setPrepared();

                if(deployBase instanceof Deployment) {
                    Deployment deployment = (Deployment) deployBase;

                    // Atomic deployments deploy every source only after all of them are prepared.
                    // Non-atomic ones deploy each source as soon as it is ready (see the
                    // DeploySource branch).
                    if(deployment.atomicDeployment) {
                        deployment.deploy();
                        reportDeploymentStatus(deployment);
                    }

                    deployment.postDeploy();
                    deployments.remove(deployment);

                    // When the last running deployment finishes, the engine is asked to query the
                    // host if there is no session. Then the work is ended and the foreground state
                    // is dropped.
                    if(deployments.size() == 0) {
                        // All ongoing deployments finished, let's see if there is a session
                        if(!Engine.hasSession()) {
                            final IRevivalOutQueue outQueue = getPluginHost().getOutQueue();
                            IRevivalMessage query = outQueue.createMessage();
                            query.setDestination(RevivalIdentifier.ENGINE);
                            query.setVerb("queryhost");
                            query.setWantReply(false);
                            query.setInternalMessage(true);
                            outQueue.putMessage(query);
                        }

                        WorkManager.getInstance().endWork("deployment");
                        RevivalService.stopForeground(getPluginHost().getContext(), 3000L);
                    }
                } else if(deployBase instanceof DeploySource) {
                    DeploySource deploySource = (DeploySource) deployBase;
                    Deployment deployment = deploySource.deployment;
                    // The next source is taken before the current one deploys, so the status
                    // report can show the current source's result and the next one as Processing.
                    DeploySource nextDeploySource = deployment.nextDeploySource();

                    if(!deployment.atomicDeployment) {
                        deploySource.deploy();
                        reportDeploymentStatus(deployment, deploySource, nextDeploySource);
                    }

                    if(nextDeploySource != null) {
                        nextDeploySource.prepare();
                    } else {
                        // With no source left, the payload is swapped for the Deployment itself
                        // and handled by a direct recursive call instead of a new queued message.
                        message.setPayload(deployment, 0, 3);
                        prepareNext(message);
                    }
                } else if(deployBase instanceof PackageStep) {
                    PackageStep packageStep = (PackageStep) deployBase;
                    // Shares the iterator that Package.postPrepare also advances, so each step is
                    // handed out only once. After the last step, the owning Package is
                    // re-dispatched as a DeploySource.
                    PackageStep nextPackageStep = packageStep.deployPackage.nextPackageStep();

                    if(nextPackageStep != null) {
                        nextPackageStep.prepare();
                    } else {
                        message.setPayload(packageStep.getPackage(), 0, 3);
                        prepareNext(message);
                    }
                }
            }
        }
    }

    private void prepareDeploySource(final IRevivalMessage message, final int deploySourceType) {
        DeploySource deploySource = null;

        if(message.isReplyMessage()) {
            try {
                final int messageState = message.getMessageResult();

                // Result 2 only logs a message. deploySource stays null, so finally does nothing
                // and the source waits for a retry. Result 3 fails the source through the catch
                // block.
                switch(messageState) {
                    case 2:
                        System.out.println("Deployment - Error downloading deploy source. Will try again\n");
                        break;
                    case 3:
                        throw new RevivalException("Failed to download deploy source");
                    default:
                        Element root = Xml.elementFromMessagePayload(message);

                        if(root != null) {
                            // The string form of the source type names the element that is looked
                            // up inside the reply payload.
                            String source = DeploySource.deploySourceTypeToString(deploySourceType);

                            if(!TextUtils.isEmpty(source)) {
                                root = Xml.findFirstElementByName(source, root);

                                if(root != null) {
                                    source = root.getAttribute("id");

                                    if(TextUtils.isEmpty(source)) {
                                        throw new RevivalException("Mandatory deploy source id not found");
                                    }

                                    String sourceName = root.getAttribute("name");

                                    if(sourceName == null) {
                                        sourceName = "Unknown";
                                    }

                                    // The reply carries only the source id, so every running
                                    // deployment is searched and the first match wins.
                                    for(Deployment d : deployments) {
                                        // Looks for the deploy source in all deployments
                                        deploySource = d.findDeploySourceById(source);

                                        if(deploySource != null) {
                                            // Break out fast
                                            break;
                                        }
                                    }

                                    if(deploySource == null) {
                                        throw new RevivalException("Deploy source " + sourceName + " not found");
                                    }

                                    // If onPrepareResponse throws, deploySource is already set, so
                                    // the catch skips its fallback while finally still calls
                                    // postPrepare.
                                    deploySource.onPrepareResponse(root);
                                } else {
                                    throw new RevivalException("Invalid deploy source type");
                                }
                            } else {
                                throw new RevivalException("Invalid deploy source type");
                            }
                        } else {
                            throw new RevivalException("Invalid payload", -1);
                        }
                        break;
                }
            } catch(RevivalException e) {
                // When the source could not be found by id (for example after result 3 or a bad
                // payload), it is matched by the id of the request it replied to. It is then
                // marked failed with -1 so the chain can continue. With no match, the reply is
                // dropped.
                if(deploySource == null) {
                    String description = e.getMessage();

                    for(Deployment d : deployments) {
                        deploySource = d.findDeploySourceByReplyId(message.getReplyFromMessageId());

                        if(deploySource != null) {
                            if(TextUtils.isEmpty(description)) {
                                description = "Unknown error while populating package";
                            }

                            deploySource.setPrepared(-1, description);
                            break;
                        }
                    }
                }
            } finally {
                // postPrepare runs whether the source succeeded or failed, so the PrepareNext
                // chain always advances for any source that was located.
                if(deploySource != null) {
                    deploySource.postPrepare();
                }
            }
        }
    }

    private void processDownloadedFile(final IRevivalMessage message) {
        if(message.isReplyMessage()) {
            PackageStep packageStep = null;

            // Looks for the package step in all deployments and deploy sources
            for(Deployment deployment : deployments) {
                // Only package sources own package steps, which is why the cast to Package on the
                // next line holds. The step is found by the id of its download request.
                for(DeploySource deploySource : deployment.deploySources) {
                    if(deploySource.type != DeploySource.DEPLOY_SOURCE_PACKAGE) {
                        continue;
                    }

                    packageStep = ((Package) deploySource).findPackageStepByReplyToId(message.getReplyFromMessageId());

                    if(packageStep != null) {
                        // Jump out fast
                        break;
                    }
                }

                if(packageStep != null) {
                    // Jump out fast
                    break;
                }
            }

            if(packageStep != null) {
                // Result 1 stores the downloaded local path, and result 3 marks the step failed.
                // Both then advance through postPrepare. Any other result leaves the step waiting.
                switch(message.getMessageResult()) {
                    case 1:
                        RemoteFileCopyResult result = (RemoteFileCopyResult) message.getPayload();
                        packageStep.localSourcePath = result.localFilePath;
                        packageStep.postPrepare();
                        break;
                    case 3:
                        packageStep.setPrepared(-1, "Failed to download file");
                        packageStep.postPrepare();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns an error to the sender (source) of a deployment.
     */
    private void postDeployErrorToSender(final IRevivalMessage replyMessage, final int errorCode, final String description, final String deploymentId) {
        // The payload is the result XML plus an optional deployment element. The description is
        // also written to the log at level 5 before the reply is queued.
        String payload = Util.buildXmlFromResult(errorCode, description);

        if(deploymentId != null) {
            payload += appendDeploymentIdToXml(deploymentId);
        }

        replyMessage.setPayload(payload, -1, 0);
        pluginHost.writeToLog(5, description);
        getPluginHost().getOutQueue().putMessage(replyMessage);
    }

    private String appendDeploymentIdToXml(final String deploymentId) {
        // For example, id "D1" gives <deployment id="D1"/>.
        String appendix = "<deployment id=\"";
        appendix += deploymentId;
        appendix += "\"/>";

        return appendix;
    }

    private boolean deploymentExists(final String id) {
        org.w3c.dom.Node elem = Deployment.findDeploymentNodeById(getPluginHost().getContext(), id);
        return (elem != null);
    }

    private void reportDeploymentStatus(final Deployment deployment) {
        reportDeploymentStatus(deployment, null, null);
    }

    private void reportDeploymentStatus(final Deployment deployment, final DeploySource deploySource) {
        reportDeploymentStatus(deployment, deploySource, null);
    }

    /**
     * Sends a "deploymentstatus" message with no reply wanted to the deployment's source. The
     * deployment shows Finished when no source is given, or when the current source is deployed or
     * failed and no next source exists. Example: a deployed source with a next one gives
     * deployment Processing, source Finished and next Processing.
     */
    private void reportDeploymentStatus(final Deployment deployment, final DeploySource deploySource, final DeploySource nextDeploySource) {
        final IRevivalOutQueue outQueue = getPluginHost().getOutQueue();
        final StringBuilder sb = new StringBuilder();
        final String[] status = {"Processing", "Finished", "Error"};

        // With a null deployment, nothing is built or sent.
        if(deployment != null) {
            sb.append("<deployment id=\"");
            sb.append(deployment.id);
            sb.append("\"><status code=\"");

            if((deploySource == null && nextDeploySource == null) || ((deploySource != null && (deploySource.isDeployed() || deploySource.getError() != 0)) && nextDeploySource == null)) {
                sb.append(status[1]); // finished
            } else {
                sb.append(status[0]); // processing
            }

            sb.append("\"/><sources>");

            if(deploySource != null) {
                sb.append("<deploysource type=\"");
                sb.append(deploySource.deploySourceTypeToString());
                sb.append("\" id=\"");
                sb.append(deploySource.id);
                sb.append("\"><status code=\"");
                final int error = deploySource.getError();

                // A failed source puts its description and code inside the status element, for
                // example "Timeout (-1)". A missing description is replaced by a placeholder.
                if(error != 0) {
                    sb.append(status[2]);
                    sb.append("\">");
                    String errorDescription = deploySource.getErrorDescription();

                    if(errorDescription == null) {
                        errorDescription = "No Description available";
                    }

                    sb.append(errorDescription);
                    sb.append(" (");
                    sb.append(error);
                    sb.append(")</status>");
                } else {
                    if(deploySource.isDeployed()) {
                        sb.append(status[1]);
                    } else {
                        sb.append(status[0]);
                    }

                    sb.append("\"/>");
                }

                sb.append("</deploysource>");
            }

            if(nextDeploySource != null) {
                sb.append("<deploysource type=\"");
                sb.append(nextDeploySource.deploySourceTypeToString());
                sb.append("\" id=\"");
                sb.append(nextDeploySource.id);
                sb.append("\"><status code=\"");
                sb.append(status[0]);
                sb.append("\"/></deploysource>");
            }

            sb.append("</sources></deployment>");
            final IRevivalMessage message = outQueue.createMessage();
            message.setVerb("deploymentstatus");
            message.setDestination(deployment.deploymentSource);
            message.setWantReply(false);
            message.setPayload(sb.toString(), -1, 0);
            outQueue.putMessage(message);
        }
    }
}
