/*
 * Holds the state and helpers shared by a deployment and its sources: a reply-to id, prepared and
 * deployed flags, an error code with its description, an error action, a sort order and a list of
 * parameters keyed by name. Subclasses implement the four lifecycle methods prepare, postPrepare,
 * deploy and postDeploy. The base class only records their outcome, through setPrepared, setError
 * and setDeployed. Parameters come from the parameters child of an XML element, and each child
 * element supplies one name and one text value.
 */
package se.selmerex.revival.plugin.deployment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.util.Xml;

public abstract class DeployBase
{
	protected UUID replyToId=null;

	/**
	 * The launch types are distinct single bits, so several can be combined with a bitwise or.
	 */
	public static final int LAUNCH_TYPE_NONE=0x00000000;
	public static final int LAUNCH_TYPE_DIRECT=0x00000001;
	public static final int LAUNCH_TYPE_NOTIFY=0x00000002;
	public static final int LAUNCH_TYPE_SILENT=0x00000004;
	public static final int DEFAULT_INSTALL_TIMEOUT=180;

	protected String errorDescription=null;	
	protected boolean isPrepared=false;
	protected boolean isDeployed=false;
	protected int errorAction=DeploySource.DEPLOY_ERROR_ACTION_ABORT_SOURCE;
	protected int error=0;
	protected int order=0;

	/**
	 * Stays null until the first new parameter is added, so every lookup has to allow for a
	 * missing list.
	 */
	protected ArrayList<DeployParameter> parameters=null;

	
	/**
	 * Each name appears only once: adding a name that already exists, compared case-sensitively,
	 * just replaces its value.
	 */
	public void addParameter( String name, String value ) 
	{
		DeployParameter para;
		para=findParameterByName( name );
		if( null!=para ) {
			para.setValue( value );
			return;
		}
		ensureParametersExist();
		para=new DeployParameter( name, value );
		parameters.add( para );
	}

	public DeployParameter findParameterByName( String name )
	{
		if( null==parameters ) {
			return null;
		}
		for( DeployParameter para : parameters ) {
			if( name.equals( para.getName() ) ) {
				return para;
			}
		}
		return null;
	}

	public abstract void prepare();
	public abstract void postPrepare();
	public abstract void deploy();
	public abstract void postDeploy();

	public UUID getReplyToId() {
		return replyToId;
	}

	public void setReplyToId( UUID id ) {
		replyToId=id;
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	public void setPrepared() {
		isPrepared=true;
	}

	public void setPrepared( int error, String description ) {
		setPrepared();
		setError( error, description );
	}

	/**
	 * A null description keeps the previous one, so setError(0, null) clears the code but leaves
	 * the old text in place.
	 */
	public void setError( int error, String description ) {
		this.error=error;
		if( description!=null ) {
			this.errorDescription=description;
		}
	}
	
	public int getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public boolean isDeployed() 
	{
		return isDeployed;
	}

	public void setDeployed() 
	{
		isDeployed=true;
	}

	public int getOrder() 
	{
		return order;
	}

	public void setOrder( int order ) 
	{
		this.order=order;
	}


	public int getErrorAction() 
	{
		return errorAction;
	}

	public void setErrorAction( int errorAction ) 
	{
		this.errorAction=errorAction;
	}

	/**
	 * Matching ignores case: "ABORTDEP" gives abort-deployment and "Ignore" gives ignore, while
	 * null or any other text falls back to abort-source.
	 */
	protected int deployErrorActionFromString( String value ) 
	{
		int errAction=DeploySource.DEPLOY_ERROR_ACTION_ABORT_SOURCE;

		if( null==value ) {
			return errAction;
		}
		if( value.equalsIgnoreCase( "ignore" ) ) {
			errAction=DeploySource.DEPLOY_ERROR_ACTION_IGNORE;
		}
		else if( value.equalsIgnoreCase( "abortdep" ) ) {
			errAction=DeploySource.DEPLOY_ERROR_ACTION_ABORT_DEPLOYMENT;
		}
		return errAction;
	}

	/**
	 * Only the element children of the first parameters element become parameters, with the tag
	 * name as the parameter name. The returned count is the total number of child nodes, text
	 * nodes included, and it is 0 when either element is absent.
	 */
	protected int addParametersFromXmlNode( Element xmlElement )
	{
		if( null==xmlElement ) {
			return 0;
		}
		Element paraXmlElement=Xml.findFirstElementByName("parameters", xmlElement );
		if( null==paraXmlElement ) {
			return 0;
		}
		NodeList nodes=paraXmlElement.getChildNodes();
		int nodesLength=nodes.getLength();
		for( int i=0; i<nodesLength; ++i ) {
			Node node=nodes.item(i );
			if( node.getNodeType()==Node.ELEMENT_NODE ) {
				Element element=(Element)node;
				String name=element.getNodeName();
				String value=Xml.getElementValue(element);
				addParameter( name, value );
			}
		}
		return nodesLength;
	}

	private void ensureParametersExist() 
	{
		if( parameters!=null ) {
			return;
		}
		parameters=new ArrayList<DeployParameter>();
	}


}
