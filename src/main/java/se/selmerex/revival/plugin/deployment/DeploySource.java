/*
 * Base class for package and policy deploy sources. It keeps a type code fixed at construction, a
 * string id and name, a link back to the owning deployment, and a hook for the XML response to a
 * prepare step.
 */
package se.selmerex.revival.plugin.deployment;

import org.w3c.dom.Element;

public abstract class DeploySource extends DeployBase
{
	public static final int DEPLOY_SOURCE_UNKNOWN=0;
	public static final int DEPLOY_SOURCE_PACKAGE=1;
	public static final int DEPLOY_SOURCE_POLICY=2;

	public static final int DEPLOY_ERROR_ACTION_ABORT_SOURCE=1;
	public static final int DEPLOY_ERROR_ACTION_ABORT_DEPLOYMENT=2;
	public static final int DEPLOY_ERROR_ACTION_IGNORE=0;

	public int type=DEPLOY_SOURCE_UNKNOWN;

	public String id=null;	// Package or policy Id
	public String name=null;	// Package or policy name
	public int order=0;
	public int errorAction=DeploySource.DEPLOY_ERROR_ACTION_ABORT_SOURCE;

	public Deployment deployment=null;

	protected DeploySource( int type )
	{
		super();
		this.type=type;
	}

	public String deploySourceTypeToString() {
		return deploySourceTypeToString( type );
	}
	
	/**
	 * Maps the type code to the element name used in the deployment log, and returns an empty
	 * string for any unknown code.
	 */
	public static String deploySourceTypeToString( int type ) 
	{
		String str="";
		switch( type ) {
		case DEPLOY_SOURCE_PACKAGE:
			str="package";
			break;
		case DEPLOY_SOURCE_POLICY:
			str="policy";
			break;
		default:
			break;
		}
		return str;
	}

	public abstract void onPrepareResponse( Element xmlElement );
}
