/*
 * Turns a deployment message into an XML-described deployment with Package and Policy sources
 * sorted by their order, then runs them. prepare prepares the first source, and each later
 * postPrepare call prepares the next one through a shared iterator, so sources are prepared one
 * after another. deploy runs every source until one fails with the abort-deployment action.
 * postDeploy finishes the sources, can record the outcome in the stored deployment XML, and shows
 * the final message. The error code and description report this deployment's own error first, then
 * the first failing source.
 */
package se.selmerex.revival.plugin.deployment;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class Deployment extends DeployBase
{
	public String id=null;
	public String name=null;
	public String finalMessage=null;
	public boolean overwrite=true;
	public boolean log=false;
	public boolean atomicDeployment=false;
	public long serverTime=0;
	public long deployTime=0;

	public ArrayList<DeploySource> deploySources=null;
	public UUID deploymentSource=null;
	/**
	 * Null until prepare creates it. nextDeploySource and postPrepare both advance this one
	 * iterator.
	 */
	private Iterator<DeploySource> iterator=null;
	private DeploymentPlugin plugin=null;
	
	public Deployment( DeploymentPlugin plugin )
	{
		super();
		this.plugin=plugin;
		deploySources=new ArrayList<DeploySource>();
	}

	/**
	 * Returns null before prepare or once the sources run out. Because it consumes the same
	 * iterator as postPrepare, a source returned here will not be prepared by the next postPrepare
	 * call.
	 */
	public DeploySource nextDeploySource() 
	{
		if( iterator!=null && iterator.hasNext() ) {
			return iterator.next();
		}
        return null;
	}

	/**
	 * Throws RevivalException when the payload, the deployment element, its id, the sources or any
	 * source type or id is missing, or when a source id repeats. A non-numeric order throws
	 * NumberFormatException instead. Sources added before a failure stay in the list.
	 */
	public void parseMessage( IRevivalMessage message ) throws RevivalException
	{
		Element xmlElement;
		Element element;
		String str;
		NodeList nodeList;
		Node xmlNode;

		xmlElement=Xml.elementFromMessagePayload( message );
		if( null==xmlElement ) {
			throw new RevivalException( "Invalid payload", -1 );
		}
		xmlElement=Xml.findFirstElementByName( "deployment", xmlElement );
		if( null==xmlElement ) {
			throw new RevivalException( "Unexpected xml received", -1 );
		}
		deploymentSource=message.getSource();
		str=xmlElement.getAttribute( "id" );
		if( TextUtils.isEmpty(str) ) {
			throw new RevivalException( "Deployment id must not be empty", -1 );
		}
		id=str;
		name=xmlElement.getAttribute( "name" );
		overwrite=Util.booleanFromString( xmlElement.getAttribute("overwrite" ), true );
		log=Util.booleanFromString( xmlElement.getAttribute("log" ), false );

		// Read final message
		finalMessage=Xml.stringFromChildElement( "finalmessage", xmlElement );

		element=Xml.findFirstElementByName("sources", xmlElement );
		if( null==element ) {
			throw new RevivalException( "Deployment contains no deploy sources", -1 );
		}
		else {
			// getElementsByTagName finds deploysource elements at any depth below sources, in
			// document order.
			nodeList=element.getElementsByTagName("deploysource");
			int length=nodeList.getLength();
			if( 0==length ) {
				throw new RevivalException( "Deployment contains no deploy sources", -1 );
			}
			for( int i=0; i<length; ++i ) {
				xmlNode=nodeList.item(i);
				if( xmlNode.getNodeType()!=Node.ELEMENT_NODE ) {
					continue;
				}
				element=(Element)xmlNode;
				str=element.getAttribute("type");
				if( TextUtils.isEmpty(str) ) {
					throw new RevivalException( "Mandatory deploy source type missing",-1 );
				}
				DeploySource deploySource=null;
				if( str.equalsIgnoreCase("package") ) {
					deploySource=new Package();
				}
				else if( str.equalsIgnoreCase("policy") ) {
					deploySource=new Policy();
				}
				else {
					throw new RevivalException( "Deploy source type not supported", -1 );
				}
				deploySource.id=element.getAttribute("id");
				if( TextUtils.isEmpty(deploySource.id) ) {
					throw new RevivalException( "Mandatory deploy source id missing", -1 );
				}
				deploySource.name=element.getAttribute("name");
				// A missing order attribute leaves the order at 0, so such sources sort ahead of
				// any with a positive order.
				str=element.getAttribute("order");
				if( !TextUtils.isEmpty(str) ) {
					deploySource.setOrder( Integer.parseInt(str) );
				}
				// Ids are compared ignoring case, so "PKG1" followed by "pkg1" is rejected as a
				// duplicate.
				if( null!=findDeploySourceById( deploySource.id ) ) {
					throw new RevivalException( "A deploy source with the the same id already exists in deployment", -1 );					
				}
				addDeploySource( deploySource );

			}
			// Converts the message timestamp from Windows file time to Unix time. This runs only
			// after every source has parsed.
			serverTime=Util.windowsFileTimeToUnixTime( message.getTimeStamp() );
			// Collections.sort is stable, so orders 2, none and 1 become 0, 1, 2, and equal orders
			// keep their document order.
			sortDeploySources();
		}
	}

	public DeploySource findDeploySourceById( String id ) {
		if( null==deploySources || null==id ) {
			return null;
		}
		for( DeploySource deploySource : deploySources ) {
			if( deploySource.id.equalsIgnoreCase( id ) ) {
				return deploySource;
			}
		}
		return null;
	}

	public DeploySource findDeploySourceByReplyId( UUID id ) {
		if( null==deploySources || null==id ) {
			return null;
		}
		for( DeploySource deploySource : deploySources ) {
			if( deploySource.replyToId!=null && deploySource.replyToId.equals(id) ) {
				return deploySource;
			}
		}
		return null;
	}

	public IRevivalPluginHost getPluginHost() 
	{
		return plugin!=null?plugin.getPluginHost():null;
	}

	public IRevivalOutQueue getOutQueue() 
	{
		IRevivalPluginHost ph=this.getPluginHost();
		return ph!=null?ph.getOutQueue():null;
	}

    public Context getContext() 
    {
    	return plugin!=null?plugin.getPluginHost().getContext():null;
    }

	private void addDeploySource( DeploySource deploySource ) 
	{
		if( null==deploySource ) {
			return;
		}
        // Links the source back to this deployment through its deployment field before storing it.
        deploySource.deployment=this;
		deploySources.add( deploySource );
	}
	
    private void sortDeploySources() 
    {
    	final Comparator<DeploySource> myComp=new Comparator<DeploySource>() {
            @Override
            public int compare( DeploySource e1, DeploySource e2 ) {
    			return e1.getOrder()>e2.getOrder()?1:e1.getOrder()<e2.getOrder()?-1:0;
            }
        };
        Collections.sort( deploySources, myComp );
	}

	/**
	 * This deployment's own error wins. Otherwise the first nonzero source error is returned: with
	 * no own error and source errors 0, 5, 7 the result is 5.
	 */
	@Override
	public int getError() {
		int error=super.getError();
		if( 0!=error ) {
			return error;
		}
		error=0;
		for( DeploySource deploySource : deploySources ) {
			error=deploySource.getError();
			if( 0!=error ) {
				return error;
			}
		}
		return error;
	}

	/**
	 * Returns null while getError is 0. If this deployment has no description of its own, it takes
	 * the description of the first source with a nonzero error.
	 */
	@Override
	public String getErrorDescription() 
	{
		String errorDescription=null;
		if( 0!=getError() ) {
			errorDescription=super.getErrorDescription();
			if( TextUtils.isEmpty(errorDescription) ) {
				for( DeploySource deploySource : deploySources ) {
					if( 0!=deploySource.getError() ) {
						errorDescription=deploySource.getErrorDescription();
						break;
					}
				}
			}
		}
		return errorDescription;
	}

	/**
	 * Resets the iteration and prepares the first source. With no sources, nothing is prepared.
	 */
	@Override
	public void prepare() {
		iterator=deploySources.iterator();
		postPrepare();
	}

	@Override
	public void postPrepare() {
		// Overwritten on every call, so after preparation it holds the time of the last
		// postPrepare.
		deployTime=Calendar.getInstance().getTimeInMillis();
		if( iterator.hasNext() ) {
			iterator.next().prepare();
		}
	}

	@Override
	public void deploy() {
		
		// The ignore and abort-source actions both move on to the next source. Only
		// abort-deployment stops the loop, and the deployment is marked deployed either way.
		Iterator<DeploySource> iIt=deploySources.iterator();
		while( iIt.hasNext() ) {
			DeploySource dSource=iIt.next();
			dSource.deploy();
			if( 0!=dSource.getError() ) {
				if( DeploySource.DEPLOY_ERROR_ACTION_ABORT_DEPLOYMENT==dSource.getErrorAction() ) {
					break;
				}
			}
		}
		setDeployed();
		
	}

	@Override
	public void postDeploy() 
	{
		// Only this deployment's own error field is checked here, so source errors alone do not
		// skip the post-deploy work.
		if( 0!=error ) {
			return;
		}
		Iterator<DeploySource> iIt=deploySources.iterator();
		while( iIt.hasNext() ) {
			DeploySource dSource=iIt.next();
			dSource.postDeploy();
		}
		
		// The record holds the id, the name, the deploy time in Windows file time, and one element
		// per source named "package" or "policy".
		if( log ) {
			try {
				Document doc=Xml.domDocumentFromInputStream( loadDeploymentXml() );
				doc.normalize();
				Element rootElement=doc.getDocumentElement();
				Element deploymentsElement=Xml.findFirstElementByPath("revival/deployments", rootElement );
				if( null==deploymentsElement ) {
					throw new Exception();
				}
				Element e, e1;
				Node e2, e3;
				Node newDepElement=doc.createElement( "deployment" );
				newDepElement.appendChild( Xml.createElementAndTextNode(doc, "id", this.id) );
				newDepElement.appendChild( Xml.createElementAndTextNode(doc, "name", this.name) );
				newDepElement.appendChild( Xml.createElementAndTextNode( doc, "deploymenttime", String.valueOf( Util.unixTimeToWindowsFileTime(this.deployTime )) ) );
	
				for( DeploySource dSource : deploySources ) 
				{
					e1=doc.createElement( dSource.deploySourceTypeToString() );
					e1.appendChild( Xml.createElementAndTextNode( doc, "id", dSource.id ) );
					e1.appendChild( Xml.createElementAndTextNode( doc, "name", dSource.name ) );
					e=doc.createElement("status");
					int error=dSource.getError();
					// The status code is "Finished" or "Error". On an error the message gets the
					// code appended, as in "text (5)".
					e.appendChild( Xml.createElementAndTextNode( doc, "code", error==0?"Finished":"Error" ) );
					String description=dSource.getErrorDescription();
					if( null==description ) {
						description="";
					}
					if( 0!=error ) {
						description=description+" (" + String.valueOf(error) + ")";
					}				
					e.appendChild( Xml.createElementAndTextNode( doc, "message", description ) );
					e1.appendChild(e);
					if( dSource instanceof Package ) {
						Package pkg=(Package)dSource;
						Node pkgStepsElement=doc.createElement( "packagesteps" );
						Iterator<PackageStep> iStep=pkg.getPackageSteps().iterator();
						while( iStep.hasNext() ) {
							PackageStep step=iStep.next();
							String uninstallInfo=step.uninstallInfo;
							String action=step.action;
							e2=doc.createElement( "packagestep" );
							e3=Xml.createElementAndTextNode( doc, "action", action );
							e2.appendChild(e3);
							e3=Xml.createElementAndTextNode( doc, "uninstallInfo", uninstallInfo );
							e2.appendChild(e3);
							pkgStepsElement.appendChild(e2);
						}
						e1.appendChild(pkgStepsElement);
					}
					newDepElement.appendChild(e1);
				}
				// Replace or append
				e2=findDeploymentNodeById( deploymentsElement, id );
				if( null!=e2 ) {
					deploymentsElement.replaceChild(newDepElement, e2);
				}
				else {
					deploymentsElement.appendChild(newDepElement);
				}
				saveDeploymentXml( rootElement );
			}
			catch( Exception ee ) {
				ee.printStackTrace();
			}
		}

		// Runs whether or not logging succeeded, provided the early return above was not taken.
		if( !TextUtils.isEmpty(finalMessage) ) {
			plugin.showDeployMessage( finalMessage );
		}
		
	}

	/**
	 * Reads the stored deployment XML and searches it from the root. It returns null when nothing
	 * matches or when loading or parsing fails.
	 */
	public static Node findDeploymentNodeById( Context context, String deploymentId )
	{
		Node node=null;
		try {
			Document doc=Xml.domDocumentFromInputStream( DeploymentPlugin.loadDeploymentXml(context) );
			doc.normalize();
			Element rootElement=doc.getDocumentElement();
			node=findDeploymentNodeById( rootElement, deploymentId );
		}
		catch (Exception e ) {
			e.printStackTrace();
		}
		return node;
	}
	

	private InputStream loadDeploymentXml() throws RevivalException {
		return DeploymentPlugin.loadDeploymentXml(this.getContext());
	}

	/**
	 * An UnsupportedEncodingException is printed and the file is left unsaved.
	 */
	private void saveDeploymentXml( Element rootElement ) throws RevivalException {
		try {
			DeploymentPlugin.saveDeploymentXml( getContext(), Xml.inputStreamFromElement(rootElement) );
		}
		catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches deployment elements at any depth and compares the text of each one's first id
	 * element with the given id, ignoring case. Elements without an id are skipped.
	 */
	private static Node findDeploymentNodeById( Element deploymentsElement, String id ) 
	{
		NodeList nodeList=deploymentsElement.getElementsByTagName( "deployment" );
		Node node;
		Element element;
		String value;
		int length=nodeList.getLength();
		if( length>0 ) {
			for( int i=0; i<length; ++i ) {
				node=nodeList.item(i);
				if( node.getNodeType()!=Node.ELEMENT_NODE ) {
					continue;
				}
				element=Xml.findFirstElementByName("id", (Element)node);
				if( null==element ) {
					continue;
				}
				value=Xml.getElementTextValue(element);
				if( value.equalsIgnoreCase( id ) ) {
					return node;
				}
			}
		}
		return null;
	}

}
